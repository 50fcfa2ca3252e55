// Stand-in for PlaceholderAPI: only what SKLifesteal calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** Answers %identifier_params% placeholders. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value, or null for an unknown placeholder. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when another expansion holds the identifier. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
