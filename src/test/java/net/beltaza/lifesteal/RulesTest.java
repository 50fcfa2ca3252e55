/*
 * Checks the rules the jobs rest on: LifestealStore's reservations and refusals, day rollover by
 * time zone, reading data.yml, the duration text and the in-game checks that stop or skip a steal.
 * The store tests call reserve, confirm and release directly with chosen times and Limits, so
 * nothing waits on the clock. The other tests drive the server with text lines and read chat,
 * console output and maximum health, which is twice the heart count.
 */
package net.beltaza.lifesteal;

import static net.beltaza.lifesteal.LifestealStore.Refusal.COOLDOWN;
import static net.beltaza.lifesteal.LifestealStore.Refusal.DAILY_LIMIT;
import static net.beltaza.lifesteal.LifestealStore.Refusal.PAIR_COOLDOWN;
import static net.beltaza.lifesteal.LifestealStore.Refusal.PAIR_LIMIT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

import net.beltaza.lifesteal.LifestealStore.Limits;
import net.beltaza.lifesteal.LifestealStore.Ticket;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The rules and error paths the jobs rest on. */
class RulesTest extends ServerCase {

    /** Eleven hours behind UTC and fourteen ahead: never the same date. */
    private static final ZoneId BEHIND = ZoneId.of("Pacific/Pago_Pago");
    private static final ZoneId AHEAD = ZoneId.of("Pacific/Kiritimati");

    /**
     * Random ids for the store-level tests; no joined player has them.
     */
    private final UUID killer = UUID.randomUUID();
    private final UUID victim = UUID.randomUUID();
    private final UUID other = UUID.randomUUID();

    @Test
    void reserveRefusesInOrderAndRollsOverWithTheDay() throws Exception {
        start();
        LifestealStore store = plugin.store();
        Limits limits = new Limits(60_000, 120_000, 1, 1, BEHIND);
        long now = System.currentTimeMillis();
        // One confirmed steal at now starts every wait and uses up both limits of one.
        store.confirm(store.reserve(killer, "Kim", victim, now, limits));

        Ticket cooling = store.reserve(killer, "Kim", victim, now + 30_000, limits);
        assertEquals(COOLDOWN, cooling.why());
        // Of the 60 000 ms cooldown, 30 000 are left at now + 30 s.
        assertEquals(30_000, cooling.waitMillis());
        // At +90 s the 60 s cooldown is over, but the 120 s wait for this same victim is not.
        assertEquals(PAIR_COOLDOWN, store.reserve(killer, "Kim", victim, now + 90_000, limits).why());
        // At +150 s both waits are over, yet the single steal from this victim already fills the
        // pair limit.
        assertEquals(PAIR_LIMIT, store.reserve(killer, "Kim", victim, now + 150_000, limits).why());
        // Another victim passes the pair checks but meets the daily limit of one.
        assertEquals(DAILY_LIMIT, store.reserve(killer, "Kim", other, now + 150_000, limits).why());

        // Under AHEAD the same instant falls on another date than under BEHIND, so the earlier
        // day's count does not apply and the steal is allowed.
        assertTrue(store.reserve(killer, "Kim", other, now + 150_000, new Limits(0, 0, 1, 1, AHEAD)).ok());

        // Late yesterday from the victim, after midnight from another: the victim's count is yesterday's.
        UUID late = UUID.randomUUID();
        // midnight is the first millisecond of today in AHEAD; one millisecond earlier is still
        // the day before.
        long midnight = LocalDate.now(AHEAD).atStartOfDay(AHEAD).toInstant().toEpochMilli();
        store.confirm(store.reserve(late, "Lea", victim, midnight - 1, new Limits(0, 0, 1, 0, BEHIND)));
        store.confirm(store.reserve(late, "Lea", other, midnight, new Limits(0, 0, 1, 0, AHEAD)));
        assertTrue(store.reserve(late, "Lea", victim, midnight, new Limits(0, 0, 1, 0, AHEAD)).ok());
    }

    @Test
    void releaseUndoesAReservationAndOnlyConfirmedStealsCount() throws Exception {
        start();
        LifestealStore store = plugin.store();
        Limits limits = new Limits(60_000, 0, 0, 0, BEHIND);
        long now = System.currentTimeMillis();
        // A released reservation leaves nothing stored.
        store.release(store.reserve(killer, "Kim", victim, now, limits));
        assertEquals(0, store.size());

        // At +1 s this reserve would meet the 60 s cooldown had the release not undone the first
        // reservation.
        store.confirm(store.reserve(killer, "Kim", victim, now + 1_000, limits));
        // At +70 s the cooldown is over; this reservation is released, so status counts only the
        // confirmed steal, today and in all.
        store.release(store.reserve(killer, "Kim", other, now + 70_000, limits));
        LifestealStore.Status status = store.status(killer, now + 70_000, limits);
        assertEquals(1, status.total());
        assertEquals(1, status.today());
    }

    @Test
    void loadSkipsUnreadableKeysReadsPairsAndForgetsOnlyQuietDefaults() throws Exception {
        long now = System.currentTimeMillis();
        Files.createDirectories(file("").toPath());
        // Five entries: a key that is no UUID, a plain record with 10 hearts, an eliminated one,
        // one with 7 hearts, and a killer whose field name holds a dot and whose pair entry is
        // stamped now.
        Files.writeString(file("data.yml").toPath(), String.join("\n", "lifesteal-players:",
                "  not-a-uuid: {name: Broken, hearts: '5'}",
                "  " + UUID.randomUUID() + ": {name: Quiet, hearts: '10', touched: '1'}",
                "  " + UUID.randomUUID() + ": {name: Out, hearts: '10', eliminated: '5', touched: '1'}",
                "  " + victim + ": {name: Low, hearts: '7', touched: '1'}",
                "  " + killer + ": {name: Kim, touched: '" + now + "', pair." + victim + ": '" + now + "/1'}"));
        start();

        // Four entries are read and the one that is no UUID is skipped.
        assertSaid("[SKLifesteal] 4 player(s) have a heart count (1 unreadable entries skipped).");
        LifestealStore store = plugin.store();
        // The record with 10 hearts and nothing else is forgotten, while the one with 7 hearts and
        // the eliminated one stay findable by name.
        assertNull(store.find("Quiet"));
        assertEquals(victim, store.find("Low"));
        assertTrue(store.find("Out") != null);
        // The pair entry stamped now keeps this victim under the one hour pair wait.
        assertEquals(PAIR_COOLDOWN, store.reserve(killer, "Kim", victim, now, new Limits(0, 3_600_000, 0, 0, BEHIND)).why());
    }

    @Test
    void describeRoundsUpToWholeSeconds() {
        // 1 001 ms rounds up to 2 s.
        assertEquals("2s", LifestealPlugin.describe(1_001));
        // 90 125 000 ms = 86 400 000 (1d) + 3 600 000 (1h) + 120 000 (2m) + 5 000 (5s).
        assertEquals("1d 1h 2m 5s", LifestealPlugin.describe(90_125_000));
        // Zero parts are left out, so 120 000 ms is just 2m.
        assertEquals("2m", LifestealPlugin.describe(120_000));
        // A negative length reads as 0s.
        assertEquals("0s", LifestealPlugin.describe(-5));
    }

    @Test
    void abuseChecksRefuseWithAMessage() throws Exception {
        start();
        // Carl joins with 0 minutes played and Dora from Alice's address, so only the steal from
        // Bob goes through; Emil then meets the cooldown it started, and Alice ends at 11 hearts
        // (22.0).
        run("join Alice 10.0.0.1 60", "join Bob 10.0.0.2 60", "join Carl 10.0.0.3 0", "join Dora 10.0.0.1 60",
                "kill Alice Carl", "kill Alice Dora", "kill Alice Bob", "join Emil 10.0.0.4 60", "kill Alice Emil");
        assertTold("Alice", "Carl has played less than 30 minutes - no hearts moved.");
        assertTold("Alice", "Dora plays from your address - no hearts moved.");
        assertTrue(server.output().stream().anyMatch(line -> line.startsWith("[Alice] [Lifesteal] You can steal again in ")));
        assertSaid("[Alice] sound entity.villager.no 1.0 1.0");
        assertEquals(22.0, maxHealth("Alice"));
    }

    @Test
    void ignoredKillsMoveNoHearts() throws Exception {
        start(easy("worlds.list=[nether]"));
        // A death without a killer, a kill of oneself, a kill in Nora's world, a killer without
        // sklifesteal.steal and an exempt victim must each move nothing.
        run("join Alice", "join Bob", "join Nora 1.2.3.4 0 Nether", "die Bob", "kill Bob Bob", "kill Alice Nora",
                "perm Alice sklifesteal.steal false", "kill Alice Bob", "perm Alice sklifesteal.steal true",
                "perm Bob sklifesteal.exempt true", "kill Alice Bob", "perm Bob sklifesteal.exempt false");
        settings("enabled=false");
        // With the plugin switched off in the settings, a kill moves nothing either.
        run("lifesteal reload", "kill Alice Bob");
        assertFalse(server.output().stream().anyMatch(line -> line.contains("took")), server.output()::toString);

        settings("enabled=true");
        run("lifesteal reload", "kill Alice Bob");
        // Only this last kill counts: 11 hearts, 22.0.
        assertEquals(22.0, maxHealth("Alice"));
    }

    @Test
    void aFullKillerEitherTakesTheHeartAnywayOrIsRefused() throws Exception {
        start(easy("cooldown.enabled=false"));
        run("join Alice", "join Bob", "lifesteal set Alice 20", "kill Alice Bob");
        // By default the full killer gains nothing, and Bob still drops to 9 hearts (18.0).
        assertTold("Alice", "You are full at 20 hearts - Bob still lost 1.");
        assertEquals(18.0, maxHealth("Bob"));

        settings("hearts.victim-loses-when-killer-is-full=false");
        // With the setting off, Bob stays at 9 hearts and the refused kill adds nothing to the
        // total of 1.
        run("lifesteal reload", "kill Alice Bob", "papi Alice %sklifesteal_total%");
        assertTold("Alice", "You are full at 20/20 hearts - Bob keeps theirs.");
        assertEquals(18.0, maxHealth("Bob"));
        assertEquals("1", last());
    }

    @Test
    void eliminationIsBelowTheMinimumNotAtIt() throws Exception {
        start(easy("cooldown.enabled=false"));
        run("join Alice", "join Bob", "lifesteal set Bob 2", "kill Alice Bob");
        // 2 - 1 = 1 heart, which is the minimum, so Bob stays online with 2.0 health.
        assertEquals(2.0, maxHealth("Bob"));
        assertTrue(server.player("Bob").isOnline());

        run("kill Alice Bob");
        // Dropping to 0, below the minimum, eliminates Bob and he leaves the server.
        assertFalse(server.player("Bob").isOnline());
    }

    @Test
    void spectatorKickAndBanCommandEliminations() throws Exception {
        start(easy("cooldown.enabled=false", "elimination.mode=spectator"));
        run("join Alice", "join Bob", "lifesteal set Bob 1", "kill Alice Bob", "respawn Bob");
        assertTold("Bob", "You ran out of hearts and are now a spectator.");
        assertEquals(GameMode.SPECTATOR, server.player("Bob").getGameMode());
        run("quit Bob", "join Bob");
        assertTold("Bob", "You are still out of hearts, Bob - you stay a spectator.");
        assertEquals(GameMode.SPECTATOR, server.player("Bob").getGameMode());
        run("lifesteal set Bob 5");
        // Giving hearts back ends the spectator elimination.
        assertEquals(GameMode.SURVIVAL, server.player("Bob").getGameMode());

        start("elimination.mode=kick");
        run("join Alice", "join Bob", "lifesteal set Bob 1", "kill Alice Bob");
        assertSaid("[Bob] kicked: You ran out of hearts.\nAlice took your last one.");
        UUID bob = server.player("Bob").getUniqueId();
        // A kick records no elimination.
        assertEquals(0, plugin.store().eliminated(bob));

        start("elimination.mode=ban", "elimination.ban.command='/ban {victim} {duration} {reason}'");
        run("join Alice", "join Bob", "lifesteal set Bob 1", "kill Alice Bob");
        // The test server knows no /ban, so only the filled-in command can be checked: name, 1d
        // and the reason.
        assertSaid("Unknown command: ban Bob 1d You ran out of hearts.");
        assertTrue(plugin.store().eliminated(bob) > 0);
        run("join Bob");
        // After the join the recorded elimination is cleared.
        assertEquals(0, plugin.store().eliminated(bob));
    }

    @Test
    void missingSettingsComeBackExceptInTheHeartItem() throws Exception {
        start();
        // The maximum and the whole heart-item section are emptied in the file before a second
        // start.
        settings("hearts.maximum=", "heart-item=");
        start();
        YamlConfiguration written = YamlConfiguration.loadConfiguration(new FileReader(file("settings.yml"), StandardCharsets.UTF_8));
        // The maximum comes back from the jar's defaults.
        assertEquals(20, written.getInt("hearts.maximum", -1));
        // heart-item is a section the owner keeps, so nothing is filled back into it.
        assertFalse(written.contains("heart-item"));
    }
}
