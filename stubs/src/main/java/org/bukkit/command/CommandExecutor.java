// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
