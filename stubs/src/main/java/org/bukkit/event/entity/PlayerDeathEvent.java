// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player player;

    public PlayerDeathEvent(Player player) {
        this.player = player;
    }

    /** The player who died. */
    public Player getEntity() {
        return player;
    }
}
