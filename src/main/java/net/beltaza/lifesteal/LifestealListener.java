package net.beltaza.lifesteal;

import net.beltaza.lifesteal.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

/** Reicht Tode, Joins, Respawns und Herz-Items an das Plugin weiter. */
public final class LifestealListener implements Listener {

    private final LifestealPlugin plugin;

    public LifestealListener(LifestealPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        plugin.onKill(victim, victim.getKiller());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Scheduler.atEntity(plugin, player, () -> plugin.onJoin(player));
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Scheduled, so the hearts land on the respawned player and not on the dead one.
        Scheduler.atEntity(plugin, player, () -> plugin.onRespawn(player));
    }

    @EventHandler
    public void onUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        int worth = plugin.heartItem().worthOf(item);
        if (worth <= 0) return;

        event.setCancelled(true);
        // One item is used up only when the hearts were granted.
        if (plugin.redeemHeart(event.getPlayer(), worth)) {
            item.setAmount(item.getAmount() - 1);
        }
    }
}
