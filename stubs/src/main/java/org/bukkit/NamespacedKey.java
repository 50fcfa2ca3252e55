// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** A key in a namespace, such as minecraft:max_health or sklifesteal:heart. */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key.toLowerCase(Locale.ROOT);
    }

    /** A key in the plugin's own namespace, its lower-case name. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
