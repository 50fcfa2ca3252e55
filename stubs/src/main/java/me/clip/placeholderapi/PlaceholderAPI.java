// Stand-in for PlaceholderAPI: only what SKLifesteal calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** The registry of expansions, and the placeholder replacement through them. */
public final class PlaceholderAPI {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    static void unregisterAll() {
        EXPANSIONS.clear();
    }

    /** Replaces each %identifier_params% its expansion answers; the rest stays as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return PLACEHOLDER.matcher(text).replaceAll(match -> {
            PlaceholderExpansion expansion = EXPANSIONS.get(match.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, match.group(2));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }
}
