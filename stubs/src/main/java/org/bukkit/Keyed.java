// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

/** Something with a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
