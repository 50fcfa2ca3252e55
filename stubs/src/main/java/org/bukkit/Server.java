// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** Folia's global region scheduler. */
    GlobalRegionScheduler getGlobalRegionScheduler();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);
}
