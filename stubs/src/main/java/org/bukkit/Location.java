// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

/** A place in a world. */
public class Location {
    public Location(World world, double x, double y, double z) {
    }
}
