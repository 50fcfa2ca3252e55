// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Plugin data stored on an item. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value under the key, or null when it is missing or of another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
