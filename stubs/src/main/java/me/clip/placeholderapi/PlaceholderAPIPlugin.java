// Stand-in for PlaceholderAPI: only what SKLifesteal calls.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

/** The PlaceholderAPI plugin; the stand-in server always loads it. Disabling drops all expansions. */
public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}
