// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
