/*
 * Turns player kills into heart transfers: onKill runs the cheap refusals, asks the store for a
 * ticket, then transfer writes both counts, confirms or releases the ticket and, when the victim
 * drops below the minimum, hands over to eliminate. The configuration fields below are shared
 * state, rewritten by applySettings at start and on reload and read by every handler. Join,
 * respawn, item redemption and admin changes all read the stored count, clamp it to the current
 * range and push it onto the body through Hearts.apply. A repeating timer drops stale entries and
 * saves the store.
 */
package net.beltaza.lifesteal;

import java.net.InetSocketAddress;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.beltaza.lifesteal.lib.item.Items;
import net.beltaza.lifesteal.lib.platform.Players;
import net.beltaza.lifesteal.lib.platform.Scheduler;
import net.beltaza.lifesteal.lib.storage.Storage;
import net.beltaza.lifesteal.lib.storage.StorageFactory;
import net.beltaza.lifesteal.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Lifesteal: a player kill moves hearts from the victim to the killer.
 * The heart counts and the elimination mark live in the store and are
 * re-applied to the player on join and respawn; a victim who drops
 * below the minimum is eliminated by ban, spectator mode or kick.
 */
public final class LifestealPlugin extends LifestealBase {
    /**
     * Built in start from the "storage" section and handed to the store; this class never touches
     * it after that.
     */
    private Storage storage;

    /**
     * KICK is the only mode that stores no elimination mark, and SPECTATOR is the only mode that
     * enforces the mark again on join and respawn.
     */
    private enum Elimination { BAN, SPECTATOR, KICK }

    /**
     * A single worker thread, handed to the store, so the tasks it receives run one at a time in
     * submission order.
     */
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "SKLifesteal-Save"));

    private LifestealStore store;
    private Hearts hearts;
    private HeartItem heartItem;
    private Sounds sounds;
    /**
     * Cancelled and set to null in stop, so a second stop does not cancel it twice.
     */
    private Scheduler.Task saveTask;

    // Parsed from the config at enable and again on reload.
    private boolean enabled;
    private String usePermission = "";
    private String stealPermission = "";
    private String adminPermission = "";
    private String mutePermission = "";
    /**
     * Checked on the victim with a default of false; a holder cannot lose hearts to a kill.
     */
    private String exemptPermission = "";
    private boolean worldWhitelist;
    /**
     * Holds trimmed, lower-cased world names; when it is empty, every world allows stealing
     * whatever the mode.
     */
    private Set<String> worldList = Set.of();

    /**
     * After applySettings, minimumHearts <= startHearts <= maximumHearts, and maximumHearts is at
     * least 1.
     */
    private int startHearts;
    private int minimumHearts;
    private int maximumHearts;
    private int heartsPerKill;
    private boolean victimLosesWhenKillerIsFull;

    private Elimination elimination = Elimination.BAN;
    private long banMinutes;
    private String banCommand = "";
    private String banReason = "";
    private GameMode spectatorReturn = GameMode.SURVIVAL;

    /**
     * Zero when cooldown.enabled is false; the value is only passed on to the store through
     * limits().
     */
    private long cooldownMillis;
    private long pairCooldownMillis;
    private int pairLimitPerDay;
    private int stealsPerDay;
    private int minimumPlaytimeMinutes;
    private boolean blockSameAddress;

    private boolean broadcastSteal;
    private boolean broadcastElimination;
    private boolean tellVictim;
    private boolean logToConsole;

    /**
     * Passed to the store inside limits() together with the daily limits.
     */
    private ZoneId zone = ZoneId.systemDefault();
    /**
     * Zero when data.forget-after-days is zero or negative; passed to store.forget at start and on
     * each save tick.
     */
    private long forgetAfterMillis;

    @Override
    protected void start() throws Exception {
        // Checked first: without a max-health attribute the exception aborts start before the
        // store, listener or command exist.
        hearts = new Hearts(getLogger());
        if (!hearts.available()) {
            throw new IllegalStateException("no max-health attribute on this server");
        }

        // Must run before the store is built, because the forget call below reads
        // forgetAfterMillis and startHearts.
        applySettings();

        storage = StorageFactory.baue(this,
                config().yaml().getConfigurationSection("storage"));
        store = new LifestealStore(this, storage, writer);
        store.load();
        // Runs right after load, so stale entries are dropped before any handler can read them.
        store.forget(System.currentTimeMillis(), forgetAfterMillis, startHearts);

        getServer().getPluginManager().registerEvents(new LifestealListener(this), this);

        LifestealCommand command = new LifestealCommand(this);
        // getCommand returns null when plugin.yml does not declare the command; the check keeps
        // setExecutor from failing.
        if (getCommand("lifesteal") != null) {
            getCommand("lifesteal").setExecutor(command);
            getCommand("lifesteal").setTabCompleter(command);
        } else {
            getLogger().warning("Command /lifesteal is missing from plugin.yml.");
        }

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (LifestealPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: "
                        + "%sklifesteal_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // Players already online (e.g. after a reload) get their hearts applied as on join.
        for (Player player : getServer().getOnlinePlayers()) {
            // Each join handler runs on that player's own scheduler, the same path a real join
            // takes.
            Scheduler.atEntity(this, player, () -> onJoin(player));
        }

        // Seconds are raised to at least 30 and then turned into ticks at 20 per second: 300 gives
        // 6000 ticks, and 10 is raised to 30, giving 600.
        long interval = Math.max(30,
                config().yaml().getInt("data.save-interval-seconds", 300)) * 20L;
        // forget runs before saveAll, so the entries it drops are not written again.
        saveTask = Scheduler.timer(this, () -> {
            store.forget(System.currentTimeMillis(), forgetAfterMillis, startHearts);
            store.saveAll();
        }, interval, interval);

        getLogger().info("Lifesteal " + (enabled ? "armed" : "disabled") + " - "
                + store.size() + " player(s) with a heart count"
                + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    @Override
    protected void stop() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        if (store != null) {
            store.shutdown();
        }
        // Removes every listener registered for this plugin, including the LifestealListener from
        // start.
        HandlerList.unregisterAll(this);
    }

    /**
     * Only the settings are re-read; the store, the storage section and the save interval chosen
     * in start stay as they are until a restart.
     */
    public void reload() {
        loadSettings();
        applySettings();
    }

    private void applySettings() {
        ConfigurationSection cfg = config().yaml();

        enabled = cfg.getBoolean("enabled", true);

        usePermission = trimmed(cfg.getString("permissions.use", "sklifesteal.use"));
        stealPermission = trimmed(cfg.getString("permissions.steal", "sklifesteal.steal"));
        adminPermission = trimmed(cfg.getString("permissions.admin", "sklifesteal.admin"));
        mutePermission = trimmed(cfg.getString("permissions.mute", "sklifesteal.mute"));
        exemptPermission = trimmed(cfg.getString("permissions.exempt", "sklifesteal.exempt"));

        // Any mode other than "whitelist", in any case, behaves as a blacklist.
        worldWhitelist = "whitelist".equalsIgnoreCase(
                trimmed(cfg.getString("worlds.mode", "blacklist")));
        // Blank entries are skipped, and the set removes names that only differ in case or
        // surrounding spaces.
        Set<String> worlds = new HashSet<>();
        for (String world : cfg.getStringList("worlds.list")) {
            if (world != null && !world.isBlank()) {
                worlds.add(world.trim().toLowerCase(Locale.ROOT));
            }
        }
        worldList = Set.copyOf(worlds);

        maximumHearts = Math.max(1, cfg.getInt("hearts.maximum", 20));
        // The minimum may not exceed the maximum; the default sits between the two.
        minimumHearts = clampInt(cfg.getInt("hearts.minimum", 1), 0, maximumHearts);
        // Example: minimum 5, maximum 3, default 10 gives minimum 3 and start 3; a negative
        // minimum is raised to 0 without a warning.
        startHearts = clampInt(cfg.getInt("hearts.default", 10),
                minimumHearts, maximumHearts);
        heartsPerKill = Math.max(1, cfg.getInt("hearts.per-kill", 1));
        victimLosesWhenKillerIsFull = cfg.getBoolean("hearts.victim-loses-when-killer-is-full", true);

        // Compares the raw config values, so the warning fires exactly when the clamp above
        // lowered the minimum.
        if (cfg.getInt("hearts.minimum", 1) > cfg.getInt("hearts.maximum", 20)) {
            getLogger().warning("hearts.minimum is above hearts.maximum in "
                    + config().realPath() + " - the minimum was lowered to " + minimumHearts + ".");
        }

        elimination = readElimination(cfg.getString("elimination.mode", "ban"));
        // Zero means no expiry: banPlayer then passes a null date and an empty duration.
        banMinutes = Math.max(0, cfg.getLong("elimination.ban.minutes", 1440));
        banCommand = trimmed(cfg.getString("elimination.ban.command", ""));
        banReason = trimmed(cfg.getString("elimination.ban.reason", "You ran out of hearts."));
        spectatorReturn = readGameMode(
                cfg.getString("elimination.spectator.return-gamemode", "SURVIVAL"));

        // Minutes may be fractional, and the cast truncates: 1.5 gives 90,000 ms.
        cooldownMillis = cfg.getBoolean("cooldown.enabled", true)
                ? (long) (Math.max(0, cfg.getDouble("cooldown.minutes", 1)) * 60_000L) : 0;
        // The default of 720 minutes gives 43,200,000 ms.
        pairCooldownMillis = (long) (Math.max(0,
                cfg.getDouble("abuse.pair-cooldown-minutes", 720)) * 60_000L);
        pairLimitPerDay = Math.max(0, cfg.getInt("abuse.pair-limit-per-day", 1));
        // Zero means no daily limit; statusValues then shows "-" for limit and remaining.
        stealsPerDay = Math.max(0, cfg.getInt("abuse.steals-per-day", 0));
        minimumPlaytimeMinutes = Math.max(0, cfg.getInt("abuse.minimum-victim-playtime-minutes", 30));
        blockSameAddress = cfg.getBoolean("abuse.block-same-address", true);

        broadcastSteal = cfg.getBoolean("announce.broadcast-steal", false);
        broadcastElimination = cfg.getBoolean("announce.broadcast-elimination", true);
        tellVictim = cfg.getBoolean("announce.tell-victim", true);
        logToConsole = cfg.getBoolean("announce.log-to-console", true);

        zone = readZone(cfg.getString("data.timezone", ""));
        // The default of 60 days gives 5,184,000,000 ms.
        forgetAfterMillis = Math.max(0, cfg.getLong("data.forget-after-days", 60)) * 86_400_000L;

        sounds = new Sounds(cfg.getConfigurationSection("sounds"));
        // Created once and only reloaded afterwards, so the object returned by heartItem() stays
        // the same across reloads.
        if (heartItem == null) {
            heartItem = new HeartItem(this);
        }
        // A false result only logs; giveHearts then returns 0 as long as the item reports itself
        // not ready.
        if (!heartItem.reload(cfg.getConfigurationSection("heart-item"))) {
            getLogger().warning("The heart item could not be built from "
                    + config().realPath() + " - /lifesteal give will refuse until it is fixed.");
        }
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Callers always pass min <= max; if min were larger, min would win.
     */
    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Input is trimmed and upper-cased, so " Spectator " selects SPECTATOR; null becomes "", which
     * valueOf rejects, so it falls back to BAN.
     */
    private Elimination readElimination(String raw) {
        String chosen = trimmed(raw).toUpperCase(Locale.ROOT);
        try {
            return Elimination.valueOf(chosen);
        } catch (IllegalArgumentException e) {
            getLogger().warning("elimination.mode '" + raw
                    + "' is not ban, spectator or kick - using ban.");
            return Elimination.BAN;
        }
    }

    /**
     * Same parsing as readElimination, against Bukkit's GameMode names, with SURVIVAL as the
     * fallback.
     */
    private GameMode readGameMode(String raw) {
        String chosen = trimmed(raw).toUpperCase(Locale.ROOT);
        try {
            return GameMode.valueOf(chosen);
        } catch (IllegalArgumentException e) {
            getLogger().warning("elimination.spectator.return-gamemode '" + raw
                    + "' is not a game mode - using SURVIVAL.");
            return GameMode.SURVIVAL;
        }
    }

    /**
     * A null or blank value quietly means the system zone; only a value ZoneId.of rejects is
     * logged.
     */
    private ZoneId readZone(String raw) {
        if (raw == null || raw.isBlank()) {
            return ZoneId.systemDefault();
        }
        try {
            return ZoneId.of(raw.trim());
        } catch (DateTimeException e) {
            getLogger().warning("data.timezone '" + raw
                    + "' is not a known zone - using " + ZoneId.systemDefault() + ".");
            return ZoneId.systemDefault();
        }
    }

    // ---- the kill ----------------------------------------------------

    /**
     * Handles a player killing another player: checks the world, the
     * permissions and the abuse rules, then moves the hearts.
     */
    public void onKill(Player victim, Player killer) {
        // A null killer means the death was not a player kill; a null store means start never
        // finished.
        if (!enabled || killer == null || store == null) {
            return;
        }
        // A player killing themself takes nothing.
        if (killer.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        // The victim's world decides, not the killer's.
        if (!worldAllowed(victim.getWorld().getName())) {
            return;
        }

        if (!Perms.permits(killer, stealPermission)) {
            return;
        }

        if (Perms.has(victim, exemptPermission, false)) {
            return;
        }

        // Collects placeholders for whichever refusal message is sent below; each refusal adds its
        // own extra key.
        Map<String, String> vars = new HashMap<>(4);
        vars.put("victim", victim.getName());
        vars.put("killer", killer.getName());

        // The cheap refusals first, the ones that touch the store last.
        if (minimumPlaytimeMinutes > 0 && playtimeMinutes(victim) < minimumPlaytimeMinutes) {
            vars.put("minutes", String.valueOf(minimumPlaytimeMinutes));
            refuse(killer, "refused-playtime", vars);
            return;
        }
        if (blockSameAddress && sameAddress(killer, victim)) {
            refuse(killer, "refused-address", vars);
            return;
        }

        long now = System.currentTimeMillis();
        // The ticket either refuses with a reason and a wait, or holds a reservation that transfer
        // later confirms or releases.
        LifestealStore.Ticket ticket = store.reserve(killer.getUniqueId(), killer.getName(),
                victim.getUniqueId(), now, limits());
        if (!ticket.ok()) {
            vars.put("seconds", String.valueOf(ticket.waitSeconds()));
            vars.put("time", describe(ticket.waitMillis()));
            // The limit placeholder shows the pair limit for PAIR_LIMIT and the daily steal limit
            // for every other refusal.
            vars.put("limit", String.valueOf(ticket.why() == LifestealStore.Refusal.PAIR_LIMIT ? pairLimitPerDay : stealsPerDay));
            String key = switch (ticket.why()) {
                case COOLDOWN -> "refused-cooldown";
                case PAIR_COOLDOWN -> "refused-pair";
                case PAIR_LIMIT -> "refused-pair-limit";
                case DAILY_LIMIT -> "refused-daily";
                // Any other reason maps to "", which refuse treats as silent.
                default -> "";
            };
            refuse(killer, key, vars);
            return;
        }

        transfer(ticket, killer, victim);
    }

    private void transfer(LifestealStore.Ticket ticket, Player killer, Player victim) {
        UUID killerId = killer.getUniqueId();
        UUID victimId = victim.getUniqueId();

        // Both counts come from storedHearts, so they are already within the current range and
        // room is never negative.
        int killerHearts = storedHearts(killerId);
        int victimHearts = storedHearts(victimId);

        int room = maximumHearts - killerHearts;
        // Example: maximum 20, killer 19, 3 per kill gives room 1 and gained 1; a killer at 20
        // gains 0.
        int gained = Math.min(heartsPerKill, room);
        if (gained <= 0 && !victimLosesWhenKillerIsFull) {
            // Releasing gives the reservation back, so a refused full-killer kill does not use up
            // cooldowns or limits.
            store.release(ticket);
            refuse(killer, "refused-full", Map.of(
                    "victim", victim.getName(),
                    "hearts", String.valueOf(killerHearts),
                    "maximum", String.valueOf(maximumHearts)));
            return;
        }

        // The victim always loses the full heartsPerKill, even when the killer gains less or
        // nothing.
        int taken = heartsPerKill;
        int after = victimHearts - taken;
        // Example: minimum 1, one heart per kill: a victim at 2 drops to 1 and stays, while a
        // victim at 1 drops to 0 and is eliminated.
        boolean eliminated = after < minimumHearts;

        int killerAfter = killerHearts + gained;
        // Written even when gained is 0, which stores the same count again.
        store.setHearts(killerId, killer.getName(), killerAfter);

        // An eliminated victim's hearts are reset in eliminate() instead.
        if (!eliminated) {
            store.setHearts(victimId, victim.getName(), after);
        }
        // Confirmed only after both counts are written.
        store.confirm(ticket);

        Map<String, String> vars = new HashMap<>(10);
        vars.put("killer", killer.getName());
        vars.put("player", killer.getName());
        vars.put("victim", victim.getName());
        vars.put("world", victim.getWorld().getName());
        vars.put("hearts", String.valueOf(killerAfter));
        vars.put("gained", String.valueOf(gained));
        vars.put("lost", String.valueOf(taken));
        // Shows 0 for an eliminated victim, although the store then holds startHearts.
        vars.put("victim-hearts", String.valueOf(eliminated ? 0 : after));
        vars.put("maximum", String.valueOf(maximumHearts));

        // The killer's body and messages are updated on the killer's scheduler; the victim's
        // updates below run directly on the calling thread.
        Scheduler.atEntity(this, killer, () -> {
            hearts.apply(killer, killerAfter);
            if (gained > 0) {
                message(killer, "stolen", vars);
                sounds.play(killer, "stolen");
            } else {
                message(killer, "stolen-full", vars);
            }
        });

        if (eliminated) {
            eliminate(victim, vars);
        } else {
            hearts.apply(victim, after);
            if (tellVictim) {
                message(victim, "lost", vars);
                sounds.play(victim, "lost");
            }
        }

        if (broadcastSteal) {
            // The killer always receives the steal broadcast, even with the mute permission.
            broadcast("broadcast-steal", vars, killer);
        }
        if (logToConsole) {
            getLogger().info(killer.getName() + " took " + taken + " heart(s) from "
                    + victim.getName() + (eliminated ? " - eliminated." : "."));
        }
    }

    /**
     * Resets the victim to the starting hearts and runs the configured
     * elimination.
     */
    private void eliminate(Player victim, Map<String, String> vars) {
        UUID id = victim.getUniqueId();
        // Resetting to startHearts means the player comes back at the starting count rather than
        // below the minimum.
        store.setHearts(id, victim.getName(), startHearts);
        if (elimination != Elimination.KICK) {
            // The mark is stored so it is still there on the next join.
            store.setEliminated(id, System.currentTimeMillis());
        }
        hearts.apply(victim, startHearts);

        if (broadcastElimination) {
            // Passing null means no player is exempt from the mute permission for this broadcast.
            broadcast("broadcast-eliminated", vars, null);
        }
        if (logToConsole) {
            getLogger().info(victim.getName() + " ran out of hearts (" + elimination + ").");
        }

        switch (elimination) {
            case BAN -> {
                // BAN both bans and kicks; the ban is scheduled globally, and the kick follows two
                // ticks later through disconnect.
                banPlayer(victim, vars);
                disconnect(victim, "ban-screen", vars);
            }
            case SPECTATOR -> message(victim, "eliminated-spectator", vars);
            case KICK -> disconnect(victim, "kick-screen", vars);
        }
    }

    private void banPlayer(Player victim, Map<String, String> vars) {
        // A copy, so minutes, duration and reason do not end up in the caller's map, which
        // transfer reuses for the steal broadcast.
        Map<String, String> punish = new HashMap<>(vars);
        punish.put("minutes", String.valueOf(banMinutes));
        // Empty for a ban without expiry; example 90 minutes gives describe(5,400,000) = "1h 30m".
        punish.put("duration", banMinutes > 0
                ? describe(banMinutes * 60_000L) : "");
        punish.put("reason", banReason);

        if (!banCommand.isEmpty()) {
            // One leading slash is removed, because dispatchCommand takes the command without it;
            // placeholders are filled before dispatch.
            String command = Text.apply(
                    banCommand.startsWith("/") ? banCommand.substring(1) : banCommand,
                    punish);
            // A configured command replaces the built-in ban and runs as the console.
            Scheduler.global(this, () -> {
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                } catch (RuntimeException e) {
                    getLogger().warning("elimination.ban.command '" + command
                            + "' failed: " + e);
                }
            });
            // Returning here skips the built-in ban below.
            return;
        }

        // The expiry is computed now, not when the scheduled task runs; null asks Bukkit for a ban
        // without expiry.
        Date expiry = banMinutes > 0
                ? new Date(System.currentTimeMillis() + banMinutes * 60_000L) : null;
        // The reason gets its placeholders filled and then passes through Text.strip.
        String reason = Text.strip(Text.apply(banReason, punish));
        Scheduler.global(this, () -> {
            try {
                // The plugin's name is recorded as the ban source.
                victim.ban(reason, expiry, getName());
            } catch (RuntimeException e) {
                getLogger().warning("Could not ban " + victim.getName() + ": " + e);
            }
        });
    }

    private void disconnect(Player player, String key, Map<String, String> vars) {
        // The screen may be configured as a list, joined with line breaks, or as a single string.
        List<String> lines =
                config().yaml().getStringList("messages." + key);
        String raw = lines.isEmpty()
                ? config().yaml().getString("messages." + key, "")
                : String.join("\n", lines);
        // With no screen text configured, the player is not disconnected here at all.
        if (raw == null || raw.isEmpty()) {
            return;
        }
        String screen = Text.chat(Text.apply(raw, vars));
        // Kick two ticks later, on the player's own scheduler.
        Scheduler.later(this, () -> Scheduler.atEntity(this, player, () -> {
            // The player may have left during the two-tick delay.
            if (player.isOnline()) {
                player.kickPlayer(screen);
            }
        }), 2L);
    }

    // ---- joins and deaths: getting the hearts back on the body --------

    /**
     * Applies the stored hearts to a joining player and restores or
     * clears the elimination mark.
     */
    public void onJoin(Player player) {
        if (store == null) {
            return;
        }
        UUID id = player.getUniqueId();
        // Read raw so the clamped value can be compared with what is stored.
        int stored = store.hearts(id);
        // UNSET means no stored count; such a player starts at the starting hearts.
        int hearts = stored == LifestealStore.UNSET
                ? startHearts
                : clampInt(stored, minimumHearts, maximumHearts);
        // An unknown player (UNSET) also differs from the starting hearts, so a first join stores
        // them. A stored count outside a changed range is rewritten clamped.
        if (stored != hearts) {
            store.setHearts(id, player.getName(), hearts);
        } else {
            // When the stored value is already right, the count is left as it is and only remember
            // is called with the current name.
            store.remember(id, player.getName());
        }
        this.hearts.apply(player, hearts);

        // A mark is stored as a time; zero or less means none.
        if (store.eliminated(id) <= 0) {
            return;
        }
        if (elimination == Elimination.SPECTATOR) {
            // The mark survives the session: back into spectator mode.
            player.setGameMode(GameMode.SPECTATOR);
            message(player, "still-eliminated",
                    Map.of("player", player.getName()));
        } else {
            // Outside spectator mode the mark is cleared once the player is back.
            store.setEliminated(id, 0);
        }
    }

    /** Re-applies the stored hearts after a respawn. */
    public void onRespawn(Player player) {
        if (store == null) {
            return;
        }
        // Clamped on read only; the store is not rewritten here.
        int hearts = storedHearts(player.getUniqueId());
        this.hearts.apply(player, hearts);
        if (elimination == Elimination.SPECTATOR
                && store.eliminated(player.getUniqueId()) > 0) {
            // An eliminated player stays a spectator after respawning.
            player.setGameMode(GameMode.SPECTATOR);
            message(player, "eliminated-spectator",
                    Map.of("player", player.getName()));
        }
    }

    /**
     * Redeems heart items: adds {@code amount} hearts, or refuses when
     * that would go above the maximum.
     */
    public boolean redeemHeart(Player player, int amount) {
        UUID id = player.getUniqueId();
        int hearts = storedHearts(id);
        Map<String, String> vars = Map.of(
                "player", player.getName(),
                "hearts", String.valueOf(hearts),
                "gained", String.valueOf(amount),
                "maximum", String.valueOf(maximumHearts));
        // Example: 18 hearts plus 3 with maximum 20 gives 21, so the whole redemption is refused
        // rather than partly applied.
        if (hearts + amount > maximumHearts) {
            message(player, "heart-too-many", vars);
            sounds.play(player, "denied");
            // False tells the caller that nothing was added.
            return false;
        }
        int after = hearts + amount;
        store.setHearts(id, player.getName(), after);
        this.hearts.apply(player, after);
        message(player, "heart-used", Map.of(
                "player", player.getName(),
                "hearts", String.valueOf(after),
                "gained", String.valueOf(amount),
                "maximum", String.valueOf(maximumHearts)));
        sounds.play(player, "heart");
        return true;
    }

    // ---- predicates --------------------------------------------------

    private boolean worldAllowed(String world) {
        if (worldList.isEmpty()) {
            return true;
        }
        boolean listed = worldList.contains(world.toLowerCase(Locale.ROOT));
        // Whitelist with the world listed, or blacklist with it unlisted, allows; for instance
        // blacklist mode and a listed world gives false == true, which is false.
        return worldWhitelist == listed;
    }

    /** Full minutes played, or {@code Integer.MAX_VALUE} when the server will not say. */
    private static int playtimeMinutes(Player player) {
        try {
            // PLAY_ONE_MINUTE counts ticks, 1200 to a minute at 20 per second; integer division
            // floors, so 35,999 ticks counts as 29 minutes.
            return player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 1200;
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static boolean sameAddress(Player a, Player b) {
        String first = address(a);
        String second = address(b);
        // An empty address never matches, so players whose address cannot be read never block each
        // other.
        return !first.isEmpty() && first.equals(second);
    }

    private static String address(Player player) {
        InetSocketAddress socket = player.getAddress();
        if (socket == null || socket.getAddress() == null) {
            return "";
        }
        return socket.getAddress().getHostAddress();
    }

    // ---- feedback ----------------------------------------------------

    private void refuse(Player killer, String key, Map<String, String> vars) {
        // An empty key or an empty message refuses without any message or sound.
        if (key.isEmpty() || silentMessage(key)) {
            return;
        }
        // Message and denied sound both go out on the killer's scheduler.
        Scheduler.atEntity(this, killer, () -> {
            message(killer, key, vars);
            sounds.play(killer, "denied");
        });
    }

    private boolean silentMessage(String key) {
        String raw = config().yaml().getString("messages." + key, "");
        return raw == null || raw.isEmpty();
    }

    public void broadcast(String key, Map<String, String> vars, Player always) {
        String raw = config().yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // The prefix is joined before placeholders are filled, so the prefix can also use them.
        String text = Text.chat(Text.apply(prefix() + raw, vars));
        // Players with the mute permission are skipped, except the given player.
        Players.each(this, player -> {
            if (player.equals(always) || mutePermission.isEmpty()
                    || !player.hasPermission(mutePermission)) {
                player.sendMessage(text);
            }
        });
    }

    @Override
    public void message(CommandSender target, String key, Map<String, String> vars) {
        // Only passes through to the base class.
        super.message(target, key, vars);
    }

    @Override
    public void message(CommandSender target, String key) {
        super.message(target, key);
    }

    /**
     * Time left in a readable form such as {@code 12m 4s}, rounded up
     * to the next second.
     */
    public static String describe(long millis) {
        // Rounds up to whole seconds and clamps negatives to 0: 1 ms gives "1s", 0 gives "0s",
        // 724,001 ms gives 725 seconds, "12m 5s".
        long seconds = Math.max(0, (millis + 999) / 1000);
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3_600;
        long minutes = seconds % 3_600 / 60;
        long rest = seconds % 60;

        StringBuilder out = new StringBuilder();
        if (days > 0) out.append(days).append("d ");
        if (hours > 0) out.append(hours).append("h ");
        if (minutes > 0) out.append(minutes).append("m ");
        // Seconds are left out when they are zero and a larger unit is shown: 3,600,000 ms gives
        // "1h".
        if (out.length() == 0 || rest > 0) out.append(rest).append('s');
        return out.toString().trim();
    }

    // ---- accessors for the command, the listener, the papi hook ------

    public LifestealStore store() { return store; }
    public HeartItem heartItem() { return heartItem; }
    public Sounds sounds() { return sounds; }

    public LifestealStore.Limits limits() {
        // Built fresh on each call, so the store always sees the settings as of the last reload.
        return new LifestealStore.Limits(cooldownMillis, pairCooldownMillis,
                pairLimitPerDay, stealsPerDay, zone);
    }

    public int storedHearts(UUID id) {
        int hearts = store.hearts(id);
        // UNSET means no stored count. Other values are clamped to the current range, so a lowered
        // maximum takes effect without rewriting the store.
        return hearts == LifestealStore.UNSET
                ? startHearts
                : clampInt(hearts, minimumHearts, maximumHearts);
    }

    /**
     * Stores the hearts and, when the player is online, applies them to
     * the player as well.
     */
    public void setHearts(UUID id, String name, Player online, int hearts) {
        // Any requested value ends up within the range: with a maximum of 20, 50 stores 20 and -3
        // stores the minimum.
        int clamped = clampInt(hearts, minimumHearts, maximumHearts);
        store.setHearts(id, name, clamped);

        // Setting hearts lifts an elimination.
        boolean eliminated = store.eliminated(id) > 0 && clamped >= minimumHearts;
        if (eliminated) {
            store.setEliminated(id, 0);
        }

        if (online == null) {
            return;
        }
        Scheduler.atEntity(this, online, () -> {
            this.hearts.apply(online, clamped);
            // Only a player still in spectator mode is switched, to the configured return game
            // mode.
            if (eliminated && online.getGameMode() == GameMode.SPECTATOR) {
                online.setGameMode(spectatorReturn);
            }
            message(online, "hearts-changed", Map.of(
                    "player", online.getName(),
                    "hearts", String.valueOf(clamped),
                    "maximum", String.valueOf(maximumHearts)));
        });
    }

    /** Gives heart items to the player; returns how many were given. */
    public int giveHearts(Player to, int amount) {
        if (heartItem == null || !heartItem.ready() || amount <= 0) {
            return 0;
        }
        int left = amount;
        while (left > 0) {
            // Each stack may hold less than requested; its actual amount is subtracted, and the
            // loop repeats until everything is given.
            ItemStack stack = heartItem.make(left);
            if (stack == null) {
                // A null stack stops early and reports how many items were given before it.
                return amount - left;
            }
            Items.give(to, stack);
            left -= stack.getAmount();
        }
        return amount;
    }

    public boolean lifestealEnabled() { return enabled; }
    public int heartsPerKill() { return heartsPerKill; }
    public int maximumHearts() { return maximumHearts; }
    public int minimumHearts() { return minimumHearts; }
    public int startHearts() { return startHearts; }
    public int stealsPerDay() { return stealsPerDay; }
    public String usePermission() { return usePermission; }
    public String adminPermission() { return adminPermission; }

    /** Placeholder values for a player's hearts, steals and cooldown. */
    public Map<String, String> statusValues(UUID id, String name) {
        LifestealStore.Status status = store.status(id, System.currentTimeMillis(), limits());
        // Same UNSET handling and clamping as storedHearts, applied to the status snapshot.
        int hearts = status.hearts() == LifestealStore.UNSET
                ? startHearts
                : clampInt(status.hearts(), minimumHearts, maximumHearts);

        Map<String, String> vars = new HashMap<>(12);
        vars.put("player", name);
        vars.put("hearts", String.valueOf(hearts));
        // Health is hearts times Hearts.PER_HEART, cut to an int.
        vars.put("health", String.valueOf((int) (hearts * Hearts.PER_HEART)));
        vars.put("minimum", String.valueOf(minimumHearts));
        vars.put("maximum", String.valueOf(maximumHearts));
        vars.put("per-kill", String.valueOf(heartsPerKill));
        vars.put("today", String.valueOf(status.today()));
        vars.put("total", String.valueOf(status.total()));
        vars.put("limit", stealsPerDay > 0 ? String.valueOf(stealsPerDay) : "-");
        // Never negative, even when today's steals exceed the limit.
        vars.put("remaining", stealsPerDay > 0
                ? String.valueOf(Math.max(0, stealsPerDay - status.today())) : "-");
        // Rounded up the same way as describe, so 1 ms left shows as 1 second.
        vars.put("seconds", String.valueOf((status.cooldownMillis() + 999) / 1000));
        vars.put("time", describe(status.cooldownMillis()));
        vars.put("state", status.eliminated() ? "eliminated" : "alive");
        return vars;
    }
}
