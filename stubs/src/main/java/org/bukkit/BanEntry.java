// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

import java.util.Date;

/** A ban: its reason and when it ends (null: never). */
public interface BanEntry<T> {
    String getReason();

    Date getExpiration();
}
