// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

public enum Statistic {
    /** Ticks played, despite the name. */
    PLAY_ONE_MINUTE
}
