// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/** A player clicks, with the item in hand (the live stack) or null. */
public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final ItemStack item;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, ItemStack item) {
        super(player);
        this.action = action;
        this.item = item;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
