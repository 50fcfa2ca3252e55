// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    /** The loaded plugin of that name, or null. */
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
