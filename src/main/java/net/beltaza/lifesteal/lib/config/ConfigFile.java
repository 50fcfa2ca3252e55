package net.beltaza.lifesteal.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Eine YAML-Datei im Plugin-Ordner, beim ersten Laden aus dem Jar kopiert.
 */
public final class ConfigFile {

    private final JavaPlugin plugin;
    private final String name;
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /**
     * Liest die Datei. With {@code fillMissing}, keys the jar's copy has and the file lacks are
     * added and the file is saved - except inside the buyer-owned sections, which stay as the
     * owner wrote them. A file that is not valid YAML is reported and the settings stay as they were.
     */
    public void load(boolean fillMissing, String... buyerOwned) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }

        YamlConfiguration loaded = new YamlConfiguration();
        try {
            loaded.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().severe(realPath() + " could not be read: " + e.getMessage());
            return;
        }
        yaml = loaded;

        if (fillMissing && fill(loaded, buyerOwned)) {
            try {
                loaded.save(file);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not add the missing keys to " + realPath() + ": " + e.getMessage());
            }
        }
    }

    /** Fuegt fehlende Schluessel aus dem Jar ein. Gibt true zurueck, wenn einer dazukam. */
    private boolean fill(YamlConfiguration target, String[] buyerOwned) {
        InputStream in = plugin.getResource(name);
        if (in == null) return false;

        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        boolean added = false;
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key) || target.contains(key) || owned(key, buyerOwned)) continue;
            target.set(key, defaults.get(key));
            added = true;
        }
        return added;
    }

    private static boolean owned(String key, String[] buyerOwned) {
        for (String section : buyerOwned) {
            if (key.equals(section) || key.startsWith(section + ".")) return true;
        }
        return false;
    }

    /** Die geladene Konfiguration. */
    public YamlConfiguration yaml() {
        return yaml;
    }

    /** Der Pfad der Datei im Plugin-Ordner, fuer Logzeilen. */
    public String realPath() {
        return name;
    }
}
