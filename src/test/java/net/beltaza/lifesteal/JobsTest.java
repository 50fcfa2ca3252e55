/*
 * Drives each player-facing job of the plugin end to end, issuing server and player actions as
 * text lines and checking chat, console output, maximum health and stored data. Throughout,
 * maximum health is twice the heart count, so 10 hearts read as 20.0. Several tests restart the
 * plugin with changed settings to show that settings, reloads and stored data take effect.
 */
package net.beltaza.lifesteal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

/** One test for each job in JOBS.md, driven as a server owner and players drive it. */
class JobsTest extends ServerCase {

    @Test
    void startCopiesSettingsAndGivesOnlinePlayersTheirHearts() throws Exception {
        start();
        assertSaid("[SKLifesteal] Lifesteal armed - 0 player(s) with a heart count.");
        // The copy must match the jar's settings.yml byte for byte, so a first start that finds no
        // missing keys must not save the file again.
        assertArrayEquals(getClass().getResourceAsStream("/settings.yml").readAllBytes(), Files.readAllBytes(file("settings.yml").toPath()));

        // The second round has Alice online before the plugin enables, so her hearts must come
        // from the start itself and not from a join event.
        stop();
        settings("hearts.default=7");
        load();
        server.line("join Alice");
        server.enablePlugins();
        run("");
        // 7 default hearts x 2 = 14.0.
        assertEquals(14.0, maxHealth("Alice"));
        run("as Alice lifesteal");
        assertTold("Alice", "Hearts: 7/20");
    }

    @Test
    void startFailureDisablesThePlugin() throws Exception {
        Files.createDirectories(file("").toPath());
        // An unclosed flow sequence is not valid YAML, so reading the stored data fails and the
        // start must be abandoned.
        Files.writeString(file("data.yml").toPath(), "lifesteal-players: [unclosed");
        start();

        assertSaid("[SKLifesteal] SEVERE: Startup failed - check plugins/SKLifesteal/settings.yml");
        assertFalse(plugin.isEnabled());
    }

    @Test
    void joinAppliesStoredHeartsAndStoresTheFirst() throws Exception {
        start();
        run("join Alice");
        // The first join gives and stores the default of 10 hearts, shown as 20.0 health.
        assertEquals(20.0, maxHealth("Alice"));
        assertEquals(10, plugin.store().hearts(server.player("Alice").getUniqueId()));

        run("lifesteal set Alice 6", "quit Alice", "join Alice");
        // The 6 stored hearts outlast the quit and come back on the next join as 12.0.
        assertEquals(12.0, maxHealth("Alice"));
    }

    @Test
    void killStealsAHeart() throws Exception {
        start(EASY);
        run("join Alice", "join Bob", "kill Alice Bob");

        // Alice 10 + 1 = 11 hearts (22.0), Bob 10 - 1 = 9 (18.0).
        assertEquals(22.0, maxHealth("Alice"));
        assertEquals(18.0, maxHealth("Bob"));
        assertTold("Alice", "You took 1 heart(s) from Bob and have 11/20.");
        assertTold("Bob", "Alice took 1 heart(s) - you have 9 left.");
        assertSaid("[Alice] sound entity.player.levelup 1.0 1.0");
        assertSaid("[SKLifesteal] Alice took 1 heart(s) from Bob.");
    }

    @Test
    void eliminationBansWithExpiryAndResetsHearts() throws Exception {
        start(EASY);
        run("join Alice", "join Bob", "lifesteal set Bob 1", "kill Alice Bob");

        // The ban line ends with an expiry time that changes from run to run, so only its start is
        // matched.
        assertTrue(server.output().stream().anyMatch(line -> line.startsWith("Bob banned by SKLifesteal until ")));
        assertSaid("[Bob] kicked: You ran out of hearts.\nAlice took your last one.");
        assertTold("Alice", "Bob ran out of hearts, killed by Alice.");
        // After the elimination Bob's stored count is back at the default of 10.
        assertEquals(10, plugin.store().hearts(server.player("Bob").getUniqueId()));
        run("join Bob");
        assertSaid("Bob may not join: You ran out of hearts.");
    }

    @Test
    void respawnKeepsTheStoredHearts() throws Exception {
        start(EASY);
        run("join Alice", "join Bob", "kill Alice Bob", "respawn Bob");
        // Bob's 9 hearts after the steal must still be there after the respawn: 18.0.
        assertEquals(18.0, maxHealth("Bob"));
    }

    @Test
    void heartItemRedeemsOneAndIsKeptAtTheMaximum() throws Exception {
        start();
        run("join Alice", "lifesteal give Alice 2", "use Alice", "show Alice");
        // Redeeming one item worth 1 heart takes Alice from 10 to 11 hearts (22.0) and leaves one
        // of the two items.
        assertEquals(22.0, maxHealth("Alice"));
        assertTrue(last().contains("inventory [1 x Heart (NETHER_STAR)]"), last());

        run("lifesteal set Alice 20", "use Alice", "show Alice");
        assertTold("Alice", "That would pass the maximum of 20 hearts.");
        // At the maximum the use is refused and the item is not used up; health stays at 20 x 2 =
        // 40.0.
        assertTrue(last().contains("inventory [1 x Heart (NETHER_STAR)]"), last());
        assertEquals(40.0, maxHealth("Alice"));
    }

    @Test
    void statusShowsOwnHeartsAndRefusesTheConsole() throws Exception {
        start(EASY);
        run("join Alice", "join Bob", "kill Alice Bob", "as Alice lifesteal me");
        assertTold("Alice", "Hearts: 11/20");
        // A dash stands where the daily limit would be; under the same start the placeholder test
        // reads that limit as 0.
        assertTold("Alice", "Steals today: 1 of -");
        assertTold("Alice", "Steals in all: 1");
        // The steal starts a one minute cooldown, which the placeholder test sees as 60 and 1m.
        assertTold("Alice", "Cooldown: 1m");

        run("lifesteal status");
        // The console has no hearts of its own, so status is refused.
        assertSaid("[Lifesteal] Only players have hearts.");
    }

    @Test
    void checkShowsOnlineAndStoredPlayers() throws Exception {
        start();
        // Bob is offline after quitting and is asked for in lower case, so the lookup has to find
        // his stored record by name.
        run("join Alice", "join Bob", "lifesteal set Bob 4", "quit Bob", "op Alice", "as Alice lifesteal info bob");
        assertTold("Alice", "Hearts of Bob");
        assertTold("Alice", "Hearts: 4/20");
    }

    @Test
    void giveHandsOutItemsOrSaysWhyNot() throws Exception {
        start();
        run("join Alice", "lifesteal give Alice 3", "show Alice");
        assertSaid("[Lifesteal] Gave Alice 3 heart item(s) worth 1 heart(s) each.");
        assertTold("Alice", "You received 3 heart item(s).");
        assertTrue(last().contains("inventory [3 x Heart (NETHER_STAR)]"), last());

        // No name, a negative amount and an offline name each get their own reply.
        run("lifesteal give", "lifesteal give Alice -2", "lifesteal give Zed");
        assertSaid("[Lifesteal] /lifesteal give <player> [amount] - heart items");
        assertSaid("[Lifesteal] -2 is not a valid number.");
        assertSaid("[Lifesteal] Zed is not online.");

        // A fresh start with heart-item given no value; give then refuses instead of handing out
        // an item.
        start("heart-item=");
        run("join Alice", "lifesteal give Alice");
        assertSaid("[Lifesteal] The heart item is not set up in settings.yml.");
    }

    @Test
    void setClampsAppliesAndSaysWhyNot() throws Exception {
        start();
        run("join Alice", "lifesteal set Alice 50");
        // 50 is clamped to the maximum of 20, which is 40.0 health.
        assertSaid("[Lifesteal] Alice now has 20 hearts (allowed 1 to 20).");
        assertTold("Alice", "Your hearts were set to 20/20.");
        assertEquals(40.0, maxHealth("Alice"));

        // A missing count, a count that is no number and a name that never joined each get their
        // own reply.
        run("lifesteal set Alice", "lifesteal set Alice lots", "lifesteal set Zed 5");
        assertSaid("[Lifesteal] /lifesteal set <player> <hearts> - set hearts");
        assertSaid("[Lifesteal] lots is not a valid number.");
        assertSaid("[Lifesteal] No player named Zed is known.");
    }

    @Test
    void reloadReadsTheSettingsAgain() throws Exception {
        start();
        // The maximum changes in the file only after the start, so only the reload can make the
        // placeholder read 30.
        settings("hearts.maximum=30");
        run("join Alice", "lifesteal reload", "papi Alice %sklifesteal_maximum%");
        assertSaid("[Lifesteal] Settings reloaded.");
        assertEquals("30", last());
    }

    @Test
    void helpShowsAdminLinesToAdminsOnly() throws Exception {
        start();
        run("join Alice", "as Alice lifesteal ?");
        assertTold("Alice", "/lifesteal [status] - your hearts");
        // A player without the admin permission must not see the reload line.
        assertFalse(said("[Alice] [Lifesteal] /lifesteal reload - read settings.yml again"));

        // Without op Alice is refused reload and gets an unknown-subcommand hint, and after op the
        // help lists the admin lines.
        run("as Alice lifesteal reload", "as Alice lifesteal fly", "op Alice", "as Alice lifesteal help");
        assertTold("Alice", "You lack the permission sklifesteal.admin.");
        assertTold("Alice", "Unknown subcommand fly - try /lifesteal help.");
        assertTold("Alice", "/lifesteal reload - read settings.yml again");
    }

    @Test
    void tabCompletesByPermission() throws Exception {
        start();
        run("join Alice", "join Bob", "tab Bob lifesteal ");
        // Without op only status is offered.
        assertEquals("status", last());

        run("op Alice", "tab Alice lifesteal ");
        assertEquals("status check give set reload", last());
        run("tab Alice lifesteal give b");
        // The prefix b matches Bob despite the case.
        assertEquals("Bob", last());
        run("tab Alice lifesteal set Bob ");
        assertEquals("10 20 1", last());
    }

    @Test
    void placeholdersShowHeartsStealsAndCooldown() throws Exception {
        start(EASY);
        run("join Alice", "join Bob", "kill Alice Bob", "papi Alice %sklifesteal_enabled% %sklifesteal_minimum% "
                + "%sklifesteal_maximum% %sklifesteal_per_kill% %sklifesteal_start% %sklifesteal_limit% "
                + "%sklifesteal_players% %sklifesteal_hearts% %sklifesteal_health% %sklifesteal_today% "
                + "%sklifesteal_total% %sklifesteal_cooldown% %sklifesteal_cooldown_text% "
                + "%sklifesteal_eliminated% %sklifesteal_alive%");
        // In order: enabled, minimum 1, maximum 20, 1 per kill, start 10, limit 0, 2 players,
        // Alice's 11 hearts and 22 health, 1 steal today and in all, a 60 second cooldown shown as
        // 1m, not eliminated, alive.
        assertEquals("true 1 20 1 10 0 2 11 22 1 1 60 1m false true", last());

        run("papi Bob %sklifesteal_cooldown_text%");
        // Bob has stolen nothing, so his cooldown reads ready.
        assertEquals("ready", last());
    }

    @Test
    void heartsEliminationsAndStealsSurviveARestart() throws Exception {
        start(EASY);
        // Cooldown off, so Alice can steal twice in a row, at most one steal per pair per day, and
        // elimination by spectator mode; the reload below applies them.
        settings("cooldown.enabled=false", "abuse.pair-limit-per-day=1", "elimination.mode=spectator");
        run("join Alice", "join Bob", "join Cleo", "lifesteal reload", "kill Alice Bob", "lifesteal set Cleo 1", "kill Alice Cleo");
        server.stop();
        // The pair entry for Bob must be written to data.yml, or the pair limit could not outlast
        // the restart.
        assertTrue(Files.readString(file("data.yml").toPath()).contains("pair." + server.player("Bob").getUniqueId()));

        start();
        run("join Alice", "join Bob", "join Cleo", "kill Alice Bob");
        // Alice keeps the 12 hearts from her two steals before the restart (24.0); the third kill,
        // against Bob again, is refused by the pair limit.
        assertEquals(24.0, maxHealth("Alice"));
        // Cleo dropped from 1 heart to 0 before the restart and must still be a spectator.
        assertEquals(GameMode.SPECTATOR, server.player("Cleo").getGameMode());
        assertTold("Alice", "You took enough hearts from Bob today.");
    }
}
