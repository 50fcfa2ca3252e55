package net.beltaza.lifesteal.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Hilfen rund um die Spieler, die gerade online sind. */
public final class Players {

    private Players() {
    }

    /** Runs the action for every online player, on Folia each on their own scheduler. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (Scheduler.folia()) {
                Scheduler.atEntity(plugin, player, () -> action.accept(player));
            } else {
                action.accept(player);
            }
        }
    }

    /** Die Namen der Spieler, die der Absender sehen kann - fuer die Konsole alle. */
    public static List<String> visibleNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            if (!(sender instanceof Player viewer) || viewer.canSee(player)) {
                names.add(player.getName());
            }
        }
        return names;
    }
}
