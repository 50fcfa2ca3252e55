// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.entity;

/** An item lying in the world. */
public interface Item {
}
