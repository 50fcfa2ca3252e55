// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** Values by dotted path. A missing path, or a value of another type, gives the default. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isConfigurationSection(String path);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    /** The list's plain values as text, or an empty list. */
    List<String> getStringList(String path);
}
