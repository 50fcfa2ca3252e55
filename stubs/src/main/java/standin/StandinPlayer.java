// Stand-in for the Bukkit/Paper server: a player, online or not, kept for the server's run.
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.BanEntry;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public final class StandinPlayer implements Player {

    /** A ban, as Player.ban records it. */
    record Ban(String reason, Date expires) implements BanEntry<Object> {
    }

    private final StandinServer server;
    private final String name;
    private final UUID id;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final StandinInventory inventory = new StandinInventory();
    private final AttributeInstance maxHealth = new AttributeInstance() {
        private double base = 20.0;

        @Override
        public double getBaseValue() {
            return base;
        }

        @Override
        public void setBaseValue(double value) {
            base = value;
        }
    };

    private boolean online;
    private boolean op;
    private InetSocketAddress address;
    private int ticksPlayed;
    private World world;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20.0;
    private Player killer;

    StandinPlayer(StandinServer server, String name) {
        this.server = server;
        this.name = name;
        // The UUID an offline-mode server gives this name.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void connect(InetSocketAddress from, int minutesPlayed, World in) {
        online = true;
        address = from;
        ticksPlayed = minutesPlayed * 1200;
        world = in;
    }

    void quit() {
        online = false;
    }

    void die(Player by) {
        killer = by;
        health = 0;
    }

    /** A respawned player is a new body: full health at the default maximum of 20. */
    void respawned() {
        killer = null;
        maxHealth.setBaseValue(20.0);
        health = 20.0;
    }

    void setOp(boolean value) {
        op = value;
    }

    void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    StandinInventory inventory() {
        return inventory;
    }

    String describe() {
        Ban ban = server.banOf(name);
        return name + ": " + (online ? "online" : "offline") + ", " + gameMode + ", health " + health + "/"
                + maxHealth.getBaseValue() + ", inventory " + inventory.describe()
                + ", ban " + (ban == null ? "none" : ban.reason() + (ban.expires() == null ? "" : " until " + ban.expires()));
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends BanEntry<?>> E ban(String reason, Date expires, String source) {
        Ban ban = new Ban(reason, expires);
        server.ban(name, ban, source);
        return (E) ban;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /** Set nodes first, then the plugin.yml defaults, then op for undeclared nodes. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase(Locale.ROOT));
        if (set != null) return set;
        String def = server.permissionDefault(node);
        if (def == null) return op;
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    @Override
    public boolean isPermissionSet(String node) {
        return permissions.containsKey(node.toLowerCase(Locale.ROOT));
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        // Always x 0, y 64, z 0 in the player's world, whereas a server reports where the player
        // really stands.
        return new Location(world, 0, 64, 0);
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        // The statistic is ignored: each one gives the ticks set at connect, where Bukkit counts
        // each statistic apart.
        return ticksPlayed;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute.getKey().equals(Attribute.MAX_HEALTH.getKey()) ? maxHealth : null;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth.getBaseValue()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getBaseValue() + ", not " + value);
        }
        health = value;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public boolean canSee(Player other) {
        // Always true, as nothing here hides one player from another the way Bukkit's hidePlayer
        // does.
        return true;
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[" + name + "] sound " + sound + " " + volume + " " + pitch);
    }

    @Override
    public void kickPlayer(String message) {
        // Only marks the player offline; Bukkit also fires PlayerKickEvent and PlayerQuitEvent.
        online = false;
        server.print("[" + name + "] kicked: " + message);
    }

    /**
     * Paper's run returns null for an entity already removed, while this one always schedules and
     * picks between the task and the retired callback only when the task comes due.
     */
    @Override
    public EntityScheduler getScheduler() {
        // Runs while the player is online; otherwise the retired task runs instead.
        return (plugin, task, retired) -> server.folia(plugin, scheduled -> {
            if (online) task.accept(scheduled);
            else if (retired != null) retired.run();
        }, 1, 0);
    }
}
