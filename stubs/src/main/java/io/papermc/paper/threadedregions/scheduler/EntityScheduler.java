// Stand-in for the Folia region schedulers of the Paper API: only what SKLifesteal calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks where an entity is; {@code retired} runs instead when the entity is gone. */
public interface EntityScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
