/*
 * Logs one info line with the plugin's name and declared version after a successful enable.
 */
package net.beltaza.lifesteal.lib.platform;

import org.bukkit.plugin.Plugin;

/** Meldet einen gelungenen Start. */
public final class Startup {

    private Startup() {
    }

    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " enabled.");
    }
}
