// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
