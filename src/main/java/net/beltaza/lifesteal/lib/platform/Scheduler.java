package net.beltaza.lifesteal.lib.platform;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Plant Aufgaben auf Paper wie auf Folia: on Folia through the entity and global region
 * schedulers, elsewhere through the Bukkit scheduler on the main thread.
 */
public final class Scheduler {

    /** Eine geplante Aufgabe, die sich abbrechen laesst. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = isFolia();

    private Scheduler() {
    }

    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the task on the player's own scheduler (the next tick off Folia). */
    public static void atEntity(Plugin plugin, Player player, Runnable task) {
        if (FOLIA) {
            player.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    /** Runs the task on the global scheduler (the next tick off Folia). */
    public static void global(Plugin plugin, Runnable task) {
        if (FOLIA) {
            plugin.getServer().getGlobalRegionScheduler().run(plugin, scheduled -> task.run());
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    public static void later(Plugin plugin, Runnable task, long ticks) {
        if (FOLIA) {
            plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1, ticks));
        } else {
            plugin.getServer().getScheduler().runTaskLater(plugin, task, ticks);
        }
    }

    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            return plugin.getServer().getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, scheduled -> task.run(), Math.max(1, delay), Math.max(1, period))::cancel;
        }
        return plugin.getServer().getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
    }
}
