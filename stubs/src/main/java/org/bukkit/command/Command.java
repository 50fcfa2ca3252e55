// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
