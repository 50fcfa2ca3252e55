// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

/** A ban of a T, such as a player's profile. */
public interface BanEntry<T> {
}
