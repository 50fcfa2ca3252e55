// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

/** A place in a world. */
public class Location {
    private final World world;

    public Location(World world, double x, double y, double z) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
