// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/** Static access to the one running server. */
public final class Bukkit {
    /**
     * Setting a second server replaces the first here, unlike Bukkit, which throws once a server
     * is set.
     */
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}
