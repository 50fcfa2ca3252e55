package net.beltaza.lifesteal.lib;

import org.bukkit.plugin.java.JavaPlugin;

/** Grundlage der Plugins dieses Hauses. */
public abstract class SKModule extends JavaPlugin {

    /** Schaltet dieses Plugin ueber den Plugin-Manager ab. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
