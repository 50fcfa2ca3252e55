// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plugin's plugin.yml: name, version, main class, commands and permissions. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        this.yaml = new Yaml().load(in);
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.yaml = Map.of("name", name, "version", version, "main", main);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yaml.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : Map.of();
    }

    /** The default of a declared permission (true, false, op, not op), or null when it is not declared. */
    public String getPermissionDefault(String node) {
        if (!(yaml.get("permissions") instanceof Map<?, ?> permissions)) return null;
        for (Map.Entry<?, ?> entry : permissions.entrySet()) {
            if (String.valueOf(entry.getKey()).equalsIgnoreCase(node)) {
                Object def = entry.getValue() instanceof Map<?, ?> permission ? permission.get("default") : null;
                return def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }
}
