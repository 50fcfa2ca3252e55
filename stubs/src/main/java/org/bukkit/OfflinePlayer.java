// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

import java.util.Date;
import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    /** Bans the player by profile; a null expiry never ends. */
    <E extends BanEntry<?>> E ban(String reason, Date expires, String source);
}
