package net.beltaza.lifesteal.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Baut den Speicher aus dem storage-Abschnitt der Einstellungen. */
public final class StorageFactory {

    private StorageFactory() {
    }

    /** A YAML file in the plugin's data folder, named by {@code file} (data.yml when the section is missing). */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String file = section == null ? "data.yml" : section.getString("file", "data.yml");
        return new YamlStorage(new File(plugin.getDataFolder(), file));
    }
}
