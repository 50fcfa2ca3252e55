/*
 * Serves PlaceholderAPI placeholders under the identifier "sklifesteal". Server-wide parameters
 * are answered straight from the plugin settings without a player. Per-player parameters come from
 * the store's status at the current time under the plugin's limits. The expansion is created only
 * through the static register method.
 */
package net.beltaza.lifesteal;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * %sklifesteal_hearts% und Geschwister.
 */
final class LifestealPlaceholders extends PlaceholderExpansion {

    private final LifestealPlugin plugin;

    /**
     * Private so that register is the only way to create and hook in the expansion.
     */
    private LifestealPlaceholders(LifestealPlugin plugin) {
        this.plugin = plugin;
    }

    /** Hakt die Expansion ein. */
    static boolean register(LifestealPlugin plugin) {
        return new LifestealPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "sklifesteal";
    }

    @Override
    public String getAuthor() {
        return "Example Works";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Registrierung ueberlebt /papi reload
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing makes both switches match parameters case-insensitively.
        String value = params.toLowerCase(Locale.ROOT);

        /* Server-weite Werte haben keinen Spieler dahinter. */
        switch (value) {
            case "enabled" -> {
                return String.valueOf(plugin.lifestealEnabled());
            }
            case "minimum" -> {
                return String.valueOf(plugin.minimumHearts());
            }
            case "maximum" -> {
                return String.valueOf(plugin.maximumHearts());
            }
            case "per_kill" -> {
                return String.valueOf(plugin.heartsPerKill());
            }
            case "start" -> {
                return String.valueOf(plugin.startHearts());
            }
            case "limit" -> {
                return String.valueOf(plugin.stealsPerDay());
            }
            case "players" -> {
                return String.valueOf(plugin.store().size());
            }
        }

        // Any parameter not answered above, including unknown ones, yields "" rather than null
        // when there is no player.
        if (player == null) return "";

        UUID uuid = player.getUniqueId();
        LifestealStore.Status status = plugin.store().status(uuid, System.currentTimeMillis(), plugin.limits());

        // UNSET means nothing is stored, so the start hearts are shown. Otherwise the value is
        // clamped: a stored 25 with a maximum of 20 shows 20.
        int hearts = status.hearts() == LifestealStore.UNSET
                ? plugin.startHearts()
                : Math.max(plugin.minimumHearts(), Math.min(plugin.maximumHearts(), status.hearts()));

        return switch (value) {
            case "hearts" -> String.valueOf(hearts);
            // Hearts times 2, truncated; for example, 10 hearts gives 20.
            case "health" -> String.valueOf((int) (hearts * Hearts.PER_HEART));
            case "today" -> String.valueOf(status.today());
            case "total" -> String.valueOf(status.total());
            // Rounds milliseconds up to whole seconds: 0 gives 0, 1 and 1000 give 1, and 1001
            // gives 2.
            case "cooldown" -> String.valueOf((status.cooldownMillis() + 999L) / 1000L);
            // A zero or negative cooldown shows the configured no-cooldown text instead of a
            // formatted duration.
            case "cooldown_text" -> status.cooldownMillis() <= 0L
                    ? ohneWartezeit()
                    : LifestealPlugin.describe(status.cooldownMillis());
            case "eliminated" -> String.valueOf(status.eliminated());
            case "alive" -> String.valueOf(!status.eliminated());
            // Null tells PlaceholderAPI the parameter is not handled by this expansion.
            default -> null;
        };
    }

    /* ---------------------------------------------------------- helpers */

    private String ohneWartezeit() {
        // A missing key yields "", so the placeholder renders as empty text.
        String text = plugin.config().yaml().getString("placeholders.no-cooldown", "");
        return text == null ? "" : text;
    }
}
