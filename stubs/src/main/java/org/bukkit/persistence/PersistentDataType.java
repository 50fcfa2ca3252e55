// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;

    Class<C> getComplexType();
}
