// Stand-in for the Bukkit/Paper server: not Minecraft, only a host for plugins. It loads
// plugins/*.jar, runs one main thread that ticks 20 times a second, and takes console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandinServer implements Server, PluginManager, BukkitScheduler, GlobalRegionScheduler {

    /** A task due at a tick; it repeats when its period is above zero. */
    private static final class Job implements BukkitTask {
        final Plugin plugin;
        final Runnable task;
        final long period;
        long due;
        boolean cancelled;

        Job(Plugin plugin, Runnable task, long due, long period) {
            this.plugin = plugin;
            this.task = task;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final File folder;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, StandinPlayer.Ban> bans = new HashMap<>();
    private final List<Job> jobs = new ArrayList<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        // This and hasPermission below always answer true; Bukkit's console is an operator, so it
        // is still denied nodes whose default is false, and it reports only nodes actually set.
        @Override
        public boolean isPermissionSet(String node) {
            return true;
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };
    private long tick;
    private volatile boolean running = true;

    /** A server on this folder; its plugins/ holds the plugin jars. PlaceholderAPI is always there. */
    public StandinServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        add(new PlaceholderAPIPlugin(), new PluginDescriptionFile("PlaceholderAPI", "stand-in", PlaceholderAPIPlugin.class.getName()));
    }

    /** java -jar standin-server.jar [server folder]: loads, enables, then reads console lines until stop. */
    public static void main(String[] args) throws InterruptedException {
        StandinServer server = new StandinServer(new File(args.length > 0 ? args[0] : "."));
        File[] jars = Objects.requireNonNullElse(new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar")), new File[0]);
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar)) {
                server.load(file.getInputStream(file.getEntry("plugin.yml")),
                        new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandinServer.class.getClassLoader()));
            } catch (Exception e) {
                server.print("Could not load " + jar + ": " + e);
            }
        }
        server.enablePlugins();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception ignored) {
                // The end of the input stops the server, as below.
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        // One console line per tick, on this main thread.
        while (server.running) {
            String line = lines.poll();
            if (line != null) server.line(line);
            if (server.running) server.tick(1);
            Thread.sleep(50);
        }
    }

    /** Loads a plugin from its plugin.yml and the class loader that holds its classes. */
    public JavaPlugin load(InputStream pluginYml, ClassLoader loader) throws ReflectiveOperationException {
        PluginDescriptionFile description = new PluginDescriptionFile(pluginYml);
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        add(plugin, description);
        return plugin;
    }

    private void add(JavaPlugin plugin, PluginDescriptionFile description) {
        String name = description.getName();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ")
                        + record.getMessage() + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, description, new File(folder, "plugins/" + name), logger);
        plugins.put(name, plugin);
    }

    public void enablePlugins() {
        // Plugins are enabled in the order they were added, PlaceholderAPI first and then, from
        // main, the jars sorted by file name; Bukkit instead orders them by their depend and
        // softdepend entries.
        for (JavaPlugin plugin : plugins.values()) {
            print("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
        }
    }

    /** Disables every plugin, the last loaded first. */
    public void stop() {
        List<JavaPlugin> order = new ArrayList<>(plugins.values());
        Collections.reverse(order);
        order.forEach(this::disablePlugin);
        running = false;
    }

    /** Everything printed so far, colour codes removed. */
    public List<String> output() {
        return output;
    }

    void print(String line) {
        String plain = line.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
        output.add(plain);
        System.out.println(plain);
    }

    /** A player seen during this run, online or not, or null. */
    public StandinPlayer player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    private StandinPlayer online(String name) {
        StandinPlayer player = player(name);
        if (player == null || !player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /* ---------------------------------------------------------- console */

    /** Runs one console line. */
    public void line(String line) {
        String[] word = line.trim().split("\\s+");
        String[] head = line.stripLeading().split(" +", 3);
        String rest = head.length > 2 ? head[2] : "";
        try {
            switch (word[0]) {
                case "" -> { }
                case "join" -> join(word[1], word.length > 2 ? word[2] : "", word.length > 3 ? Integer.parseInt(word[3]) : 0,
                        word.length > 4 ? word[4] : "world");
                case "quit" -> {
                    online(word[1]).quit();
                    print(word[1] + " left");
                }
                case "kill" -> die(online(word[2]), online(word[1]));
                case "die" -> die(online(word[1]), null);
                case "respawn" -> {
                    StandinPlayer player = online(word[1]);
                    callEvent(new PlayerRespawnEvent(player));
                    player.respawned();
                }
                case "as" -> dispatchCommand(online(word[1]), rest);
                case "tab" -> print(String.join(" ", complete(online(word[1]), rest)));
                case "use" -> {
                    StandinPlayer player = online(word[1]);
                    callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.inventory().mainHand()));
                    player.inventory().clean();
                }
                case "op" -> online(word[1]).setOp(true);
                case "perm" -> online(word[1]).setPermission(word[2], Boolean.parseBoolean(word[3]));
                case "papi" -> print(PlaceholderAPI.setPlaceholders(player(word[1]), rest));
                case "show" -> print(player(word[1]).describe());
                case "stop" -> stop();
                default -> dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException e) {
            print("Cannot run '" + line + "': " + e);
        }
    }

    private void join(String name, String address, int minutesPlayed, String worldName) {
        StandinPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandinPlayer(this, name));
        if (player.isOnline()) throw new IllegalArgumentException(name + " is already online");
        StandinPlayer.Ban ban = banOf(name);
        if (ban != null) {
            print(name + " may not join: " + ban.reason());
            return;
        }
        player.connect(address.isEmpty() ? null : new InetSocketAddress(address, 25565), minutesPlayed, world(worldName));
        print(name + " joined");
        callEvent(new PlayerJoinEvent(player));
    }

    private void die(StandinPlayer victim, Player killer) {
        victim.die(killer);
        print(victim.getName() + (killer == null ? " died" : " was slain by " + killer.getName()));
        callEvent(new PlayerDeathEvent(victim));
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, key -> new World() {
            @Override
            public String getName() {
                return key;
            }

            @Override
            public Item dropItemNaturally(Location location, ItemStack item) {
                // Only printed: no item entity is spawned and the returned Item carries nothing.
                print("Dropped " + item.getAmount() + " x " + item.getType() + " in " + key);
                return new Item() { };
            }
        });
    }

    void ban(String name, StandinPlayer.Ban ban, String source) {
        bans.put(name.toLowerCase(Locale.ROOT), ban);
        print(name + " banned by " + source + (ban.expires() == null ? "" : " until " + ban.expires()) + ": " + ban.reason());
    }

    /** The ban on this name that has not run out, or null. */
    StandinPlayer.Ban banOf(String name) {
        StandinPlayer.Ban ban = bans.get(name.toLowerCase(Locale.ROOT));
        return ban == null || ban.expires() != null && ban.expires().before(new Date()) ? null : ban;
    }

    /** What the plugins' plugin.yml files declare as the default of a permission, or null. */
    String permissionDefault(String node) {
        for (JavaPlugin plugin : plugins.values()) {
            String def = plugin.getDescription().getPermissionDefault(node);
            if (def != null) return def;
        }
        return null;
    }

    /* ---------------------------------------------------------- commands */

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] word = commandLine.split(" ", -1);
        PluginCommand command = command(word[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        // The executor is called straight away, with no check of the command's permission, which
        // Bukkit's PluginCommand makes first; an exception from it is not wrapped in a
        // CommandException but reaches the caller, where line prints it.
        if (!command.getExecutor().onCommand(sender, command, word[0], Arrays.copyOfRange(word, 1, word.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", word[0]));
        }
        return true;
    }

    /** The completions of the command line's last word. */
    private List<String> complete(CommandSender sender, String commandLine) {
        String[] word = commandLine.split(" ", -1);
        PluginCommand command = command(word[0]);
        // With no tab completer the answer is empty; Bukkit would try the executor if it is also a
        // TabCompleter and else list online player names.
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, word[0], Arrays.copyOfRange(word, 1, word.length));
    }

    private PluginCommand command(String label) {
        // Only the plugin.yml command name is matched, case-insensitively through getCommand;
        // aliases and plugin-name prefixes, which Bukkit's command map also accepts, are not.
        for (JavaPlugin plugin : plugins.values()) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label) : null;
            if (command != null && command.getExecutor() != null) return command;
        }
        return null;
    }

    /* ---------------------------------------------------------- plugins and events */

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and the EventHandler priority and ignoreCancelled
        // settings are not read; Bukkit also finds the class's own non-public handlers, orders
        // calls by priority and refuses a plugin that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                HandlerList.handlers().add(new HandlerList.Handler(plugin, listener, method));
            }
        }
    }

    /** Hands the event to every handler that takes its type. */
    public void callEvent(Event event) {
        for (HandlerList.Handler handler : HandlerList.handlers()) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                print("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        print("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false);
        HandlerList.unregisterAll(plugin);
        synchronized (jobs) {
            jobs.removeIf(job -> job.plugin == plugin);
        }
    }

    /* ---------------------------------------------------------- players */

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot list of the players online now, not a live view as Bukkit returns.
        return players.values().stream().filter(StandinPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayerExact(String name) {
        StandinPlayer player = player(name);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /* ---------------------------------------------------------- scheduling */

    /** Advances the main thread by that many ticks, running the tasks that fall due. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick++;
            List<Job> due;
            synchronized (jobs) {
                due = jobs.stream().filter(job -> job.due <= tick).toList();
            }
            for (Job job : due) {
                if (job.cancelled) continue;
                try {
                    job.task.run();
                } catch (RuntimeException e) {
                    print("A task of " + job.plugin.getName() + " failed: " + e);
                    e.printStackTrace();
                }
                job.due += job.period;
            }
            synchronized (jobs) {
                jobs.removeIf(job -> job.cancelled || job.period <= 0 && job.due <= tick);
            }
        }
    }

    private Job schedule(Plugin plugin, Runnable task, long delay, long period) {
        Job job = new Job(plugin, task, tick + Math.max(1, delay), period);
        synchronized (jobs) {
            jobs.add(job);
        }
        return job;
    }

    /** A Folia task on this main thread. */
    ScheduledTask folia(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        Job[] job = new Job[1];
        ScheduledTask handle = () -> {
            job[0].cancel();
            // Reports cancelled by caller every time, even for a task that already ran or was
            // cancelled, where Folia returns other states.
            return ScheduledTask.CancelledState.CANCELLED_BY_CALLER;
        };
        job[0] = schedule(plugin, () -> task.accept(handle), delay, period);
        return handle;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes 1 and repeats every tick; Bukkit's scheduler runs a task with
        // a negative period only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return folia(plugin, task, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        // A delay below 1 is raised to 1 here; Folia's global region scheduler throws
        // IllegalArgumentException for it.
        return folia(plugin, task, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // Delays and periods below 1 are raised to 1 instead of throwing IllegalArgumentException
        // as Folia does.
        return folia(plugin, task, initialDelayTicks, Math.max(1, periodTicks));
    }
}
