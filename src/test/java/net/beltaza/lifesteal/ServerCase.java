package net.beltaza.lifesteal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.StandinServer;

/** Runs the plugin in the stand-in server, in a temporary folder, loaded from its plugin.yml. */
abstract class ServerCase {

    /** Lets a kill through the playtime, address and pair checks. */
    static final String[] EASY = {"abuse.minimum-victim-playtime-minutes=0", "abuse.block-same-address=false",
            "abuse.pair-cooldown-minutes=0", "abuse.pair-limit-per-day=0"};

    @TempDir
    File folder;
    StandinServer server;
    LifestealPlugin plugin;

    File file(String name) {
        return new File(folder, "plugins/SKLifesteal/" + name);
    }

    /** Changes settings.yml (the jar's copy at first): path=YAML value, an empty value removes. */
    void settings(String... changes) throws Exception {
        YamlConfiguration yaml = file("settings.yml").exists()
                ? YamlConfiguration.loadConfiguration(new FileReader(file("settings.yml"), StandardCharsets.UTF_8))
                : YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getResourceAsStream("/settings.yml"), StandardCharsets.UTF_8));
        for (String change : changes) {
            String[] pair = change.split("=", 2);
            yaml.set(pair[0], pair[1].isEmpty() ? null : new Yaml().load(pair[1]));
        }
        yaml.save(file("settings.yml"));
    }

    /** EASY and more changes. */
    static String[] easy(String... more) {
        return Stream.concat(Stream.of(EASY), Stream.of(more)).toArray(String[]::new);
    }

    /** (Re)starts the server with the plugin after the settings changes. */
    void start(String... changes) throws Exception {
        stop();
        if (changes.length > 0) settings(changes);
        load();
        server.enablePlugins();
    }

    /** A new server with the plugin loaded from its plugin.yml, not yet enabled. */
    void load() throws Exception {
        server = new StandinServer(folder);
        plugin = (LifestealPlugin) server.load(getClass().getResourceAsStream("/plugin.yml"), getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** Console lines, each followed by the ticks its scheduled work needs. */
    void run(String... lines) {
        for (String line : lines) {
            server.line(line);
            server.tick(5);
        }
    }

    boolean said(String line) {
        return server.output().contains(line);
    }

    void assertTold(String player, String message) {
        assertTrue(said("[" + player + "] [Lifesteal] " + message), () -> player + " was not told: " + message + "\n" + server.output());
    }

    void assertSaid(String line) {
        assertTrue(said(line), () -> "not said: " + line + "\n" + server.output());
    }

    double maxHealth(String name) {
        return server.player(name).getAttribute(Attribute.MAX_HEALTH).getBaseValue();
    }

    /** The last line printed, e.g. the answer to show, papi or tab. */
    String last() {
        return server.output().get(server.output().size() - 1);
    }
}
