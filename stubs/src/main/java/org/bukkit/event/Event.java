// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.event;

public abstract class Event {
}
