// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration read from and written to YAML through SnakeYAML. */
public class YamlConfiguration extends MemorySection {

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml().load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("the top level is not a map", null);
        }
        if (root != null) fill((Map<?, ?>) root);
    }

    /** Reads a configuration; one that cannot be read comes back empty. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            config.loadFromString(in.lines().collect(Collectors.joining("\n")));
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration: " + e.getMessage());
        }
        return config;
    }

    /**
     * Comments in the loaded text are not kept, since loading read only the values. Bukkit's
     * YamlConfiguration writes kept comments back on save.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap()), StandardCharsets.UTF_8);
    }
}
