// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.permissions;

public interface Permissible {
    /** Whether the node is set on this object itself. */
    boolean isPermissionSet(String node);

    boolean hasPermission(String node);
}
