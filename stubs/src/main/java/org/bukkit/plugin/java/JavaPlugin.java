// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** The base of a plugin's main class. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the server once, before the plugin is enabled. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        description.getCommands().forEach((name, command) -> commands.put(name.toLowerCase(Locale.ROOT),
                new PluginCommand(name, command == null ? "" : String.valueOf(command.getOrDefault("usage", "")))));
    }

    /** Called by the server: enabling runs onEnable, disabling onDisable. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    /** A command of this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** A file from the plugin's jar, or null. */
    public InputStream getResource(String name) {
        URL url = getClass().getClassLoader().getResource(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a file from the plugin's jar into its data folder. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
