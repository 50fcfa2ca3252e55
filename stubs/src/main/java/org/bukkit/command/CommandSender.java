// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();
}
