// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
