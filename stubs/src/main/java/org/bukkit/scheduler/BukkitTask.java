// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
