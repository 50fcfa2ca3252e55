// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread, counted in ticks (20 a second). */
public interface BukkitScheduler {
    /** On the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
