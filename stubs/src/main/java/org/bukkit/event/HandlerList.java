// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

/** The registered event handlers. This server keeps one list for every event. */
public final class HandlerList {

    /** One @EventHandler method of a registered listener. */
    public record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    public static List<Handler> handlers() {
        return HANDLERS;
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(handler -> handler.plugin() == plugin);
    }
}
