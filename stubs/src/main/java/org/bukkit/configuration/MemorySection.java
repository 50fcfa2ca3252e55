// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: a map whose nested maps are sections. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Copies a parsed YAML map, turning nested maps into sections. */
    protected void fill(Map<?, ?> source) {
        source.forEach((key, value) -> {
            if (value instanceof Map<?, ?> map) {
                MemorySection child = new MemorySection();
                child.fill(map);
                values.put(String.valueOf(key), child);
            } else {
                values.put(String.valueOf(key), value);
            }
        });
    }

    /** This section as plain nested maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key, value instanceof MemorySection child ? child.toMap() : value));
        return out;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection child) {
                child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        Object head = values.get(path.substring(0, dot));
        return head instanceof MemorySection child ? child.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        // When the value is null and the parent section is missing, this still creates and stores
        // empty parent sections. Bukkit returns first in that case and leaves the tree unchanged.
        MemorySection child = values.get(head) instanceof MemorySection section ? section : new MemorySection();
        values.put(head, child);
        child.set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // A list or a nested section gives def here. Bukkit returns the value's toString for any
        // value that is not null.
        return value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean flag ? flag : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) out.add(String.valueOf(item));
            }
        }
        return out;
    }
}
