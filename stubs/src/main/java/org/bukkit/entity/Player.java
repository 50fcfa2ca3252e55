// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** An online player. */
public interface Player extends OfflinePlayer, CommandSender {
    World getWorld();

    Location getLocation();

    /** The address the player connected from, or null. */
    InetSocketAddress getAddress();

    int getStatistic(Statistic statistic);

    AttributeInstance getAttribute(Attribute attribute);

    double getHealth();

    void setHealth(double health);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    /** The player who killed this one last, or null. */
    Player getKiller();

    PlayerInventory getInventory();

    boolean canSee(Player other);

    void playSound(Location location, String sound, float volume, float pitch);

    void kickPlayer(String message);

    /** Folia: the scheduler that follows this player. */
    EntityScheduler getScheduler();
}
