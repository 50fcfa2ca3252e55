/*
 * Handles the /lifesteal command by dispatching on the first argument to one handler per
 * subcommand. Each handler checks its permission through Perms first, then validates its arguments
 * and replies only through plugin.message keys. Player names are resolved against online players
 * first and the store second, except for give, which needs the target online. Tab completion
 * builds candidates for the current argument position and filters them by the typed prefix.
 */
package net.beltaza.lifesteal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.lifesteal.lib.platform.Players;
import net.beltaza.lifesteal.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class LifestealCommand implements CommandExecutor, TabCompleter {

    private final LifestealPlugin plugin;

    public LifestealCommand(LifestealPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /lifesteal behaves like the status subcommand.
        if (args.length == 0) {
            status(sender);
            return true;
        }

        // Subcommands match case-insensitively. Missing arguments become "" so the handlers can
        // answer with their usage message, and give defaults its amount to "1".
        String sub = args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "status", "me" -> status(sender);
            case "check", "info" -> check(sender, args.length > 1 ? args[1] : "");
            case "give" -> give(sender, args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "1");
            case "set" -> set(sender, args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "");
            case "reload" -> reload(sender);
            case "help", "?" -> help(sender);
            default -> plugin.message(sender, "unknown-subcommand", Map.of("input", args[0]));
        }

        // Always true, so Bukkit never prints the command's usage line from plugin.yml; every case
        // answers with its own message.
        return true;
    }

    /* ---------------------------------------------------------- subcommands */

    /** /lifesteal - the own state, no permission needed beyond use. */
    private void status(CommandSender sender) {
        // Non-players get players-only before any permission check, because only a player has an
        // own state.
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only");
            return;
        }

        if (!allowed(sender, plugin.usePermission())) return;

        show(sender, plugin.statusValues(player.getUniqueId(), player.getName()));
    }

    /** /lifesteal check <player> - the state of another. */
    private void check(CommandSender sender, String name) {
        // Permission is checked before arguments, so an unauthorised sender sees no-permission
        // even with the name missing.
        if (!allowed(sender, plugin.adminPermission())) return;

        if (name.isEmpty()) {
            plugin.message(sender, "usage-check");
            return;
        }

        UUID uuid = resolve(name);
        if (uuid == null) {
            plugin.message(sender, "unknown-player", Map.of("player", name));
            return;
        }

        show(sender, plugin.statusValues(uuid, displayName(uuid, name)));
    }

    private void show(CommandSender sender, Map<String, String> values) {
        plugin.message(sender, "status-header", values);
        plugin.message(sender, "status-hearts", values);
        plugin.message(sender, "status-today", values);
        plugin.message(sender, "status-total", values);

        // The ready line is chosen only when "seconds" is exactly "0". A missing key or any other
        // text selects the cooldown line.
        boolean ready = "0".equals(values.get("seconds"));
        plugin.message(sender, ready ? "status-ready" : "status-cooldown", values);
    }

    /** /lifesteal give <player> [amount] - hands out heart items. */
    private void give(CommandSender sender, String name, String amountText) {
        if (!allowed(sender, plugin.adminPermission())) return;

        if (name.isEmpty()) {
            plugin.message(sender, "usage-give");
            return;
        }

        // Unparsable text falls back to 1, so only zero or negative numbers reach bad-number; for
        // example, "-3" is rejected while "x" gives one item.
        int amount = number(amountText, 1);
        if (amount <= 0) {
            plugin.message(sender, "bad-number", Map.of("input", amountText));
            return;
        }

        // Unlike check and set, give never consults the store; the name must exactly match a
        // player who is online.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            plugin.message(sender, "player-offline", Map.of("player", name));
            return;
        }

        // The null test runs first so that ready() is never called on a missing item.
        if (plugin.heartItem() == null || !plugin.heartItem().ready()) {
            plugin.message(sender, "item-unavailable");
            return;
        }

        // Built once and shared by the scheduled task and the sender's confirmation. "hearts" is
        // the worth of a single item, not amount times worth.
        Map<String, String> values = Map.of(
                "player", target.getName(),
                "amount", String.valueOf(amount),
                "hearts", String.valueOf(plugin.heartItem().worth()));

        /* Das Geben laeuft auf dem Scheduler des Zielspielers; die Bestaetigung
           an den Absender geht sofort raus. */
        Scheduler.atEntity(plugin, target, () -> {
            plugin.giveHearts(target, amount);
            plugin.message(target, "heart-received", values);
            plugin.sounds().play(target, "heart");
        });

        plugin.message(sender, "give-done", values);
    }

    /** /lifesteal set <player> <hearts> */
    private void set(CommandSender sender, String name, String amountText) {
        if (!allowed(sender, plugin.adminPermission())) return;

        if (name.isEmpty() || amountText.isEmpty()) {
            plugin.message(sender, "usage-set");
            return;
        }

        // A fallback of -1 makes unparsable text fail the same check as negative input; 0 is
        // accepted.
        int hearts = number(amountText, -1);
        if (hearts < 0) {
            plugin.message(sender, "bad-number", Map.of("input", amountText));
            return;
        }

        UUID uuid = resolve(name);
        if (uuid == null) {
            plugin.message(sender, "unknown-player", Map.of("player", name));
            return;
        }

        // Null when the player is offline; setHearts then gets only the UUID and name to work
        // with.
        Player online = Bukkit.getPlayer(uuid);
        String shown = displayName(uuid, name);

        plugin.setHearts(uuid, shown, online, hearts);

        // The stored value is read back after setHearts rather than echoing the input, and the
        // configured minimum and maximum are shown beside it.
        plugin.message(sender, "set-done", Map.of(
                "player", shown,
                "hearts", String.valueOf(plugin.storedHearts(uuid)),
                "minimum", String.valueOf(plugin.minimumHearts()),
                "maximum", String.valueOf(plugin.maximumHearts())));
    }

    /** /lifesteal reload */
    private void reload(CommandSender sender) {
        if (!allowed(sender, plugin.adminPermission())) return;

        plugin.reload();
        plugin.message(sender, "reloaded");
    }

    /**
     * usage-status is shown to everyone with no permission check; the admin usages appear only for
     * holders of the admin permission.
     */
    private void help(CommandSender sender) {
        plugin.message(sender, "usage-status");

        if (Perms.permits(sender, plugin.adminPermission())) {
            plugin.message(sender, "usage-check");
            plugin.message(sender, "usage-give");
            plugin.message(sender, "usage-set");
            plugin.message(sender, "usage-reload");
        }
    }

    /* ---------------------------------------------------------- helpers */

    private static int number(String text, int fallback) {
        // Trimming lets " 5 " parse as 5. Null or malformed text yields the fallback.
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    /** Online-Spieler zuerst, sonst aus dem Store. */
    private UUID resolve(String name) {
        // An exact online name wins. Otherwise the store is asked, and null means neither source
        // knows the name.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();

        return plugin.store().find(name);
    }

    /** Der gespeicherte Name, sonst die Eingabe. */
    private String displayName(UUID uuid, String fallback) {
        String name = plugin.store().nameOf(uuid);
        // nameOf is expected to return a non-null string; an empty one means no stored name, so
        // the typed input is shown instead.
        return name.isEmpty() ? fallback : name;
    }

    /** Wer keinen Zugriff hat, bekommt die fehlende Permission genannt. */
    private boolean allowed(CommandSender sender, String permission) {
        // The refusal names the missing permission node through the "permission" value.
        if (Perms.permits(sender, permission)) return true;

        plugin.message(sender, "no-permission", Map.of("permission", permission));
        return false;
    }

    /* ---------------------------------------------------------- tab completion */

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = new ArrayList<>();
        // Evaluated once and reused for every argument position below.
        boolean admin = Perms.permits(sender, plugin.adminPermission());

        /* Admin subcommands and their arguments are only offered to admins. */
        if (args.length == 1) {
            options.add("status");

            if (admin) {
                options.add("check");
                options.add("give");
                options.add("set");
                options.add("reload");
            }
        } else if (args.length == 2 && admin) {
            String sub = args[0].toLowerCase(Locale.ROOT);

            // The info alias gets name completion too, although only the primary subcommand names
            // are offered at the first position.
            if (sub.equals("check") || sub.equals("info") || sub.equals("give") || sub.equals("set"))
                options.addAll(Players.visibleNames(sender));
        } else if (args.length == 3 && admin) {
            String sub = args[0].toLowerCase(Locale.ROOT);

            if (sub.equals("give")) options.add("1");

            if (sub.equals("set")) {
                // Start, maximum and minimum are offered in that order; equal settings produce
                // duplicate entries.
                options.add(String.valueOf(plugin.startHearts()));
                options.add(String.valueOf(plugin.maximumHearts()));
                options.add(String.valueOf(plugin.minimumHearts()));
            }
        }

        if (options.isEmpty()) return Collections.emptyList();

        // The last argument is the prefix being typed, and matching ignores case. An empty prefix
        // keeps every option; typing "re" as an admin leaves only "reload".
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();

        for (String option : options)
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) matches.add(option);

        return matches;
    }
}
