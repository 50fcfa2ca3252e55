package net.beltaza.lifesteal;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.lifesteal.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Holds and persists the plugin's data. One record per player, keyed by UUID.
 *
 * <h3>Threading</h3>
 * Access to the in-memory map is synchronized on this store. Every write to
 * disk is handed to the executor passed in at construction; {@link #load()} is
 * the only read.
 *
 * <h3>Reserving a steal</h3>
 * {@link #reserve} runs the cooldown, per-pair and daily limit checks and then
 * writes the new values into the map immediately, but it does <em>not</em> count
 * the steal or queue anything. It returns a {@link Ticket}. The caller commits
 * the hearts transfer and then calls {@link #confirm}; if that step fails it
 * calls {@link #release}, which puts the record back as it was. Two strikes
 * checked one after the other cannot both pass, because the second one already
 * sees the first one reserved.
 *
 * <h3>Storage format</h3>
 * The key is the UUID string. The value is a map of field names to text. Pair
 * counters are stored as {@code pair.<uuid>} fields holding
 * {@code "<last-millis>/<count>"}.
 */
public final class LifestealStore {

	/** Namespace inside the store. */
	private static final String NS = "lifesteal-players";

	private static final String F_NAME = "name";
	private static final String F_HEARTS = "hearts";
	private static final String F_ELIMINATED = "eliminated";
	private static final String F_DAY = "day";
	private static final String F_DAY_COUNT = "day-count";
	private static final String F_TOTAL = "total-steals";
	private static final String F_LAST = "last-steal";
	/** Unix millis of the last write to the record's own fields. Drives cleanup. */
	private static final String F_TOUCHED = "touched";
	private static final String F_PAIR = "pair.";

	/** {@link #hearts} when no heart count has been recorded for the player. */
	public static final int UNSET = -1;

	/**
	 * One day in ms (24 × 60 × 60 × 1000 = 86,400,000). It is the shortest time prune() keeps a
	 * pair entry.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final Plugin plugin;
	private final Storage storage;
	private final ExecutorService writer;

	/** Why a reservation was refused. {@link #OK} means it was granted. */
	public enum Refusal {
		OK,
		COOLDOWN,
		PAIR_COOLDOWN,
		PAIR_LIMIT,
		DAILY_LIMIT
	}

	/** Settings that decide whether a kill may be counted. */
	public record Limits(
			/** Global cooldown between any two counted steals, in ms. 0 = off. */
			long cooldownMillis,
			/** Per-killer, per-victim cooldown in ms. 0 = off. */
			long pairCooldownMillis,
			/** Counted steals allowed per killer, per victim, per calendar day. 0 = off. */
			int pairLimitPerDay,
			/** Counted steals allowed per killer per calendar day. 0 = off. */
			int stealsPerDay,
			ZoneId zone) {
	}

	/**
	 * A granted reservation, or a refusal that reserved nothing. Hand a granted
	 * one back to {@link #confirm} on success or {@link #release} on failure. The
	 * {@code prev*} fields are the record as it stood before the reservation,
	 * which is what {@link #release} needs to undo it.
	 */
	public record Ticket(UUID killer, UUID victim, Refusal why, long waitMillis,
			String prevDay, int prevDayCount, long prevLast,
			long prevPairLast, int prevPairCount, boolean prevPairKnown, long stampedAt) {

		public boolean ok() {
			return why == Refusal.OK;
		}

		/** Whole seconds to wait, rounded up. Only meaningful when {@link #ok} is false. */
		public long waitSeconds() {
			// Rounds up, so a wait under a full second still shows as 1. For example, 1001 ms
			// gives 2 s, 1000 ms gives 1 s and 0 gives 0.
			return (waitMillis + 999L) / 1000L;
		}
	}

	/** What is shown about one player. */
	public record Status(int hearts, int today, long total, long cooldownMillis, boolean eliminated) {
	}

	/** In-memory form. A new instance starts out meaning "never seen": hearts {@link #UNSET}, zero counts. */
	private static final class Entry {
		String name = "";
		int hearts = UNSET;
		long eliminated;
		String day = "";
		int dayCount;
		long total;
		long lastSteal;
		long touched;
		/**
		 * Maps victim UUID string to {last counted steal millis, count}. The count only means
		 * "today" while that steal's date is the current date.
		 */
		final Map<String, long[]> pairs = new LinkedHashMap<>();
	}

	private final Map<UUID, Entry> players = new LinkedHashMap<>();
	/**
	 * Set by every in-memory change that should reach disk. saveAll() clears it and checks it.
	 */
	private boolean dirty;

	public LifestealStore(Plugin plugin, Storage storage, ExecutorService writer) {
		this.plugin = plugin;
		this.storage = storage;
		this.writer = writer;
	}

	/** Reads every stored record into memory. */
	public synchronized void load() {
		int skipped = 0;
		for (Map.Entry<String, Map<String, String>> row : storage.readAll(NS).entrySet()) {
			final UUID uuid;
			try {
				uuid = UUID.fromString(row.getKey());
			} catch (IllegalArgumentException keyIsNotAUuid) {
				skipped++;
				continue;
			}
			Map<String, String> value = row.getValue();
			Entry e = new Entry();
			e.name = value.getOrDefault(F_NAME, "");
			// A missing key reads as UNSET. A present but non-numeric value reads as 0 through
			// number(), not as UNSET.
			e.hearts = value.containsKey(F_HEARTS) ? (int) number(value.get(F_HEARTS)) : UNSET;
			e.eliminated = number(value.get(F_ELIMINATED));
			e.day = value.getOrDefault(F_DAY, "");
			e.dayCount = (int) number(value.get(F_DAY_COUNT));
			e.total = number(value.get(F_TOTAL));
			e.lastSteal = number(value.get(F_LAST));
			e.touched = number(value.get(F_TOUCHED));
			for (Map.Entry<String, String> field : value.entrySet()) {
				if (!field.getKey().startsWith(F_PAIR)) {
					continue;
				}
				// "<millis>/<count>". A bare "<millis>" still loads, with a count of 0.
				String[] part = String.valueOf(field.getValue()).split("/", 2);
				long lastMillis = number(part[0]);
				int countToday = part.length > 1 ? (int) number(part[1]) : 0;
				// A pair with a 0 or unreadable timestamp is dropped. A 0 stamp would mean "no
				// history" to the pair cooldown anyway.
				if (lastMillis > 0) {
					e.pairs.put(field.getKey().substring(F_PAIR.length()), new long[] { lastMillis, countToday });
				}
			}
			players.put(uuid, e);
		}
		// An empty store that skipped nothing loads silently.
		if (!players.isEmpty() || skipped > 0) {
			plugin.getLogger().info(players.size() + " player(s) have a heart count"
					+ (skipped > 0 ? " (" + skipped + " unreadable entries skipped)" : "") + ".");
		}
	}

	/**
	 * Null, non-numeric and out-of-range text all read as 0, so one damaged field cannot stop the
	 * whole load.
	 */
	private static long number(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}

	// Reservation

	/**
	 * Checks the cooldowns and daily limits for a proposed steal and, when it is
	 * allowed, writes the new counts. This is a commitment: follow it with
	 * {@link #confirm} or {@link #release}.
	 *
	 * @param now timestamp used for the cooldown (normally {@code System.currentTimeMillis()})
	 */
	public synchronized Ticket reserve(UUID killer, String killerName, UUID victim, long now, Limits limits) {
		Entry e = players.get(killer);
		// The day is compared as the ISO text of the date in the configured zone. Changing the
		// zone can move a player into a new day early or late.
		String today = LocalDate.now(limits.zone()).toString();

		// Snapshot of what the record holds right now, so release() can put it back.
		String prevDay = e == null ? "" : e.day;
		int prevCount = e == null ? 0 : e.dayCount;
		long prevLast = e == null ? 0 : e.lastSteal;

		// A new day resets the daily counters.
		boolean rollover = !today.equals(prevDay);
		int dayCount = rollover ? 0 : prevCount;

		// Per-pair history, kept apart from the daily counter so the pair cooldown and the per-pair daily cap can gate on it.
		String pairKey = victim.toString();
		long[] existingPair = e == null ? null : e.pairs.get(pairKey);
		boolean pairKnown = existingPair != null;
		long prevPairLast = pairKnown ? existingPair[0] : 0;
		int prevPairCount = pairKnown ? (int) existingPair[1] : 0;
		// A pair count belongs to the day of the pair's own last steal, so one from another day
		// is never carried over, whatever the killer did since.
		int pairDayCount = today.equals(LocalDate.ofInstant(Instant.ofEpochMilli(prevPairLast), limits.zone()).toString()) ? prevPairCount : 0;

		Refusal why = Refusal.OK;
		long wait = 0;
		// The check order decides which refusal is reported. A killer with no stamp (0) is never
		// on cooldown. With a 30000 ms cooldown, last = 1000 and now = 21000, the wait is 10000
		// ms.
		if (limits.cooldownMillis() > 0 && prevLast > 0 && now - prevLast < limits.cooldownMillis()) {
			why = Refusal.COOLDOWN;
			wait = limits.cooldownMillis() - (now - prevLast);
		} else if (limits.pairCooldownMillis() > 0 && prevPairLast > 0 && now - prevPairLast < limits.pairCooldownMillis()) {
			why = Refusal.PAIR_COOLDOWN;
			wait = limits.pairCooldownMillis() - (now - prevPairLast);
		} else if (limits.pairLimitPerDay() > 0 && pairDayCount >= limits.pairLimitPerDay()) {
			why = Refusal.PAIR_LIMIT;
			wait = untilMidnight(now, limits.zone());
		} else if (limits.stealsPerDay() > 0 && dayCount >= limits.stealsPerDay()) {
			why = Refusal.DAILY_LIMIT;
			wait = untilMidnight(now, limits.zone());
		}

		if (why != Refusal.OK) {
			// A refusal changes nothing and carries stampedAt 0. release() ignores it because ok()
			// is false.
			return new Ticket(killer, victim, why, wait, prevDay, prevCount, prevLast, prevPairLast, prevPairCount, pairKnown, 0);
		}

		// The record is created only once the steal is granted, so refused strikes never add rows.
		if (e == null) {
			e = new Entry();
			players.put(killer, e);
		}
		if (killerName != null && !killerName.isEmpty()) {
			e.name = killerName;
		}
		e.day = today;
		e.dayCount = dayCount + 1;
		e.lastSteal = now;
		e.touched = now;
		e.pairs.put(pairKey, new long[] { now, pairDayCount + 1 });
		// The pair just written has age 0, so prune() cannot drop it.
		prune(e, now, limits);
		// The killer's total is only counted once confirm() knows the transfer went through - a failure here must not inflate it.
		return new Ticket(killer, victim, Refusal.OK, 0, prevDay, prevCount, prevLast, prevPairLast, prevPairCount, pairKnown, now);
	}

	/** Counts a reserved steal. Call this only once the hearts actually moved. */
	public synchronized void confirm(Ticket ticket) {
		Entry e = players.get(ticket.killer());
		// The record can be gone by now, for example through forget(). The steal is then simply
		// not counted.
		if (e == null) {
			return;
		}
		e.total++;
		dirty = true;
		queue(ticket.killer(), fields(e));
	}

	/**
	 * Undoes a reservation whose transfer did not happen, leaving the record the
	 * way it was before {@link #reserve}. Does not write - nothing was saved yet.
	 */
	public synchronized void release(Ticket ticket) {
		if (!ticket.ok()) {
			return;
		}
		Entry e = players.get(ticket.killer());
		if (e == null || e.lastSteal != ticket.stampedAt()) {
			// The record moved on since (a later reservation). Leave it alone.
			return;
		}
		e.day = ticket.prevDay();
		e.dayCount = ticket.prevDayCount();
		e.lastSteal = ticket.prevLast();
		if (ticket.prevPairKnown()) {
			e.pairs.put(ticket.victim().toString(), new long[] { ticket.prevPairLast(), ticket.prevPairCount() });
		} else {
			e.pairs.remove(ticket.victim().toString());
		}
		// Drop a record that no longer holds anything, so a released reservation does not leave an empty row behind.
		if (e.hearts == UNSET && e.total == 0 && e.lastSteal == 0 && e.pairs.isEmpty()) {
			players.remove(ticket.killer());
		}
	}

	private static void prune(Entry e, long now, Limits limits) {
		// Entries are kept for at least the pair cooldown and at least a day, so both pair checks
		// still see them. With a 2 h cooldown an entry lives 24 h; with a 48 h cooldown it lives
		// 48 h.
		long keep = Math.max(limits.pairCooldownMillis(), DAY_MILLIS);
		Iterator<Map.Entry<String, long[]>> it = e.pairs.entrySet().iterator();
		while (it.hasNext()) {
			if (now - it.next().getValue()[0] > keep) {
				it.remove();
			}
		}
	}

	/** Time left until local midnight, used to tell the player when their daily quota resets. */
	private static long untilMidnight(long now, ZoneId zone) {
		long midnight = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
		// Clamped to 0 so a caller-supplied time after midnight never yields a negative wait.
		return Math.max(0, midnight - now);
	}

	// Hearts

	/**
	 * The stored heart count for {@code uuid}, or {@link #UNSET} when none has been
	 * recorded yet. A player with a UUID in the file but no {@code hearts} key
	 * reads as {@link #UNSET} too (see {@link #load}).
	 */
	public synchronized int hearts(UUID uuid) {
		Entry e = players.get(uuid);
		return e == null ? UNSET : e.hearts;
	}

	public synchronized void setHearts(UUID uuid, String name, int hearts) {
		// Always creates a record, so setting hearts persists a row even for an unseen player. A
		// null or empty name keeps the recorded one.
		Entry e = players.computeIfAbsent(uuid, u -> new Entry());
		if (name != null && !name.isEmpty()) {
			e.name = name;
		}
		e.hearts = hearts;
		e.touched = System.currentTimeMillis();
		dirty = true;
		queue(uuid, fields(e));
	}

	/** The elimination stamp, or 0 when the player is not eliminated. */
	public synchronized long eliminated(UUID uuid) {
		Entry e = players.get(uuid);
		return e == null ? 0 : e.eliminated;
	}

	public synchronized void setEliminated(UUID uuid, long whenMillis) {
		Entry e = players.computeIfAbsent(uuid, u -> new Entry());
		e.eliminated = whenMillis;
		e.touched = System.currentTimeMillis();
		dirty = true;
		queue(uuid, fields(e));
	}

	// Status

	/** Snapshot of one player's state, computed against {@code now}. */
	public synchronized Status status(UUID uuid, long now, Limits limits) {
		Entry e = players.get(uuid);
		if (e == null) {
			return new Status(UNSET, 0, 0, 0, false);
		}
		// "today" shows 0 once the stored day is not today, even though dayCount is only reset by
		// the next reserve().
		boolean sameDay = LocalDate.now(limits.zone()).toString().equals(e.day);
		long cool = 0;
		if (limits.cooldownMillis() > 0 && e.lastSteal > 0) {
			long elapsed = now - e.lastSteal;
			// With a 30000 ms cooldown and 12000 ms elapsed, 18000 ms remain.
			cool = elapsed >= limits.cooldownMillis() ? 0 : limits.cooldownMillis() - elapsed;
		}
		return new Status(e.hearts, sameDay ? e.dayCount : 0, e.total, cool, e.eliminated > 0);
	}

	// Names and maintenance

	/** The name last seen for {@code uuid}, or an empty string. */
	public synchronized String nameOf(UUID uuid) {
		Entry e = players.get(uuid);
		return e == null ? "" : e.name;
	}

	public synchronized int size() {
		return players.size();
	}

	/** Stores the player's current name when it differs from the recorded one. */
	public synchronized void remember(UUID uuid, String name) {
		Entry e = players.get(uuid);
		// name must not be null. No write is queued here; the change reaches disk on the next
		// saveAll() or shutdown().
		if (e != null && !name.equals(e.name)) {
			e.name = name;
			dirty = true;
		}
	}

	/** Looks one up by name, case-insensitively. Linear scan. */
	public synchronized UUID find(String name) {
		for (Map.Entry<UUID, Entry> row : players.entrySet()) {
			// When names collide, the first record in insertion order wins.
			if (row.getValue().name.equalsIgnoreCase(name)) {
				return row.getKey();
			}
		}
		return null;
	}

	/**
	 * Drops records that have been quiet for longer than {@code olderThanMillis},
	 * are not eliminated and hold no heart count other than {@code defaultCount}.
	 * Returns how many were dropped.
	 */
	public synchronized int forget(long now, long olderThanMillis, int defaultCount) {
		// Zero or a negative age turns cleanup off.
		if (olderThanMillis <= 0) {
			return 0;
		}
		List<UUID> gone = new ArrayList<>();
		for (Map.Entry<UUID, Entry> row : players.entrySet()) {
			Entry e = row.getValue();
			// Recently written or recently stealing: keep.
			if (now - Math.max(e.touched, e.lastSteal) <= olderThanMillis) {
				continue;
			}
			// Eliminated or off the default is something worth remembering.
			if (e.eliminated > 0 || e.hearts != UNSET && e.hearts != defaultCount) {
				continue;
			}
			gone.add(row.getKey());
		}
		// Each record leaves memory first. Its delete runs on the writer, after any write already
		// queued for the same key.
		for (UUID uuid : gone) {
			players.remove(uuid);
			writer.execute(() -> {
				try {
					storage.delete(NS, uuid.toString());
				} catch (RuntimeException e) {
					plugin.getLogger().log(Level.WARNING, "Could not drop an old record", e);
				}
			});
		}
		if (!gone.isEmpty()) {
			// One flush, queued after all the deletes above.
			writer.execute(this::flushQuietly);
		}
		return gone.size();
	}

	// Persistence

	private static Map<String, String> fields(Entry e) {
		Map<String, String> out = new LinkedHashMap<>();
		out.put(F_NAME, e.name);
		out.put(F_HEARTS, String.valueOf(e.hearts));
		out.put(F_ELIMINATED, String.valueOf(e.eliminated));
		out.put(F_DAY, e.day);
		out.put(F_DAY_COUNT, String.valueOf(e.dayCount));
		out.put(F_TOTAL, String.valueOf(e.total));
		out.put(F_LAST, String.valueOf(e.lastSteal));
		out.put(F_TOUCHED, String.valueOf(e.touched));
		// Each pair is written as "<last-millis>/<count>", the form load() splits on "/".
		e.pairs.forEach((victim, stamp) -> out.put(F_PAIR + victim, stamp[0] + "/" + stamp[1]));
		return out;
	}

	/** Writes one key, then flushes, on the writer. */
	private void queue(UUID uuid, Map<String, String> fields) {
		// fields was built by the caller under the lock, so the writer works on its own map and
		// never reads the live Entry.
		writer.execute(() -> {
			try {
				storage.write(NS, uuid.toString(), fields);
				storage.flush();
			} catch (RuntimeException e) {
				plugin.getLogger().log(Level.SEVERE, "Could not save a heart count - it is rewritten on shutdown", e);
			}
		});
	}

	/** Flush on the writer thread, so it is ordered after anything already queued. */
	private void flushQuietly() {
		try {
			storage.flush();
		} catch (RuntimeException e) {
			plugin.getLogger().log(Level.WARNING, "Could not flush the heart counts", e);
		}
	}

	/** Waits for pending writes, then writes every record, flushes and closes the store. */
	public void shutdown() {
		// Tasks already queued still run. After them, the full rewrite below covers any queued
		// write that failed.
		writer.shutdown();
		try {
			if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
				plugin.getLogger().warning("A pending heart save did not finish within 10s.");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			synchronized (this) {
				players.forEach((uuid, e) -> storage.write(NS, uuid.toString(), fields(e)));
			}
			storage.flush();
		} catch (RuntimeException e) {
			plugin.getLogger().log(Level.SEVERE, "Could not save the heart counts on shutdown", e);
		}
		// The store is closed even when the final save failed.
		storage.close();
	}

	/**
	 * Queues a write of every record when something changed since the last save.
	 * The snapshot is taken under the lock on the calling thread; the writes run
	 * on the writer, and a failure marks the store dirty again.
	 */
	public void saveAll() {
		LinkedHashMap<UUID, Map<String, String>> snapshot = new LinkedHashMap<>();
		synchronized (this) {
			if (!dirty) {
				return;
			}
			// dirty is cleared before the writes run. A later change sets it again, and a failed
			// write restores it, so the next call retries.
			dirty = false;
			players.forEach((uuid, e) -> snapshot.put(uuid, fields(e)));
		}
		writer.execute(() -> {
			try {
				snapshot.forEach((uuid, fields) -> storage.write(NS, uuid.toString(), fields));
				storage.flush();
			} catch (RuntimeException e) {
				synchronized (this) {
					dirty = true;
				}
				plugin.getLogger().log(Level.SEVERE, "Could not save the heart counts", e);
			}
		});
	}
}
