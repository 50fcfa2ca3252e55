package net.beltaza.lifesteal;

import java.util.Map;

import net.beltaza.lifesteal.lib.SKModule;
import net.beltaza.lifesteal.lib.config.ConfigFile;
import net.beltaza.lifesteal.lib.platform.Startup;
import net.beltaza.lifesteal.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * onEnable and onDisable are final, so settings are always loaded before start() runs, and stop()
 * is the only shutdown hook.
 */
public abstract class LifestealBase extends SKModule {

    /** Abschnitte der settings.yml, die beim Laden als Eigentum des Kaeufers gelten. */
    private static final String[] BUYER_OWNED = {"heart-item"};

    private ConfigFile config;

    /** Hier beginnt das eigentliche Plugin. Ab hier darf geworfen werden. */
    protected abstract void start() throws Exception;

    /** Raeumt auf. Kann nach einem Fehler in start() halb gebaut sein. */
    protected void stop() {
        // Standard: nichts zu tun
    }

    @Override
    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml");

        // Loaded before start(), so start() can already read settings.yml.
        loadSettings();

        try {
            start();
            Startup.melde(this);
        } catch (Exception e) {
            /* Mitten im Aufbau geworfen: Fehler melden und das Plugin abschalten. */
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            e.printStackTrace();
            // Runs for any exception from start(), including one thrown after part of the plugin
            // was built.
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    /* ---------------------------------------------------------- config */

    protected final void loadSettings() {
        config.load(true, BUYER_OWNED);
    }

    protected ConfigFile config() {
        return config;
    }

    protected String prefix() {
        // A missing prefix becomes an empty string rather than null.
        String prefix = config.yaml().getString("prefix", "");
        return prefix == null ? "" : prefix;
    }

    /** Looks up a message and sends it - empty text sends nothing. */
    protected void message(CommandSender sender, String key, Map<String, String> values) {
        String text = config.yaml().getString("messages." + key, "");
        // A missing or empty message key switches that message off instead of sending a blank
        // line.
        if (text == null || text.isEmpty()) return;

        // The prefix is joined before the values are applied, so the prefix can use the same
        // placeholders.
        sender.sendMessage(Text.chat(Text.apply(prefix() + text, values)));
    }

    protected void message(CommandSender sender, String key) {
        message(sender, key, Map.of());
    }
}
