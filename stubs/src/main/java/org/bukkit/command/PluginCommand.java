// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.command;

/** A command declared in a plugin's plugin.yml. */
public final class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
