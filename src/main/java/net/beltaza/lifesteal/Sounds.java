package net.beltaza.lifesteal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Plays configured sounds to one player, looked up by config key.
 *
 * Sound names are passed to the play call as given; nothing is validated or
 * pre-resolved.
 */
public final class Sounds {

	private record Cue(String sound, float volume, float pitch) {
	}

	private final Map<String, Cue> byKey = new HashMap<>();

	public Sounds(ConfigurationSection section) {
		if (section == null) {
			return;
		}
		for (String name : section.getKeys(false)) {
			ConfigurationSection s = section.getConfigurationSection(name);
			if (s == null) {
				continue;
			}
			// An entry without a sound name is skipped.
			String sound = s.getString("name", "").trim().toLowerCase(Locale.ROOT);
			if (sound.isEmpty()) {
				continue;
			}
			// Volume and pitch default to 1.0 when absent.
			byKey.put(name, new Cue(sound, (float) s.getDouble("volume", 1.0), (float) s.getDouble("pitch", 1.0)));
		}
	}

	/** Plays the sound registered under {@code key}, if it is configured. Null-safe in both
	 * arguments; silent when no sound is configured under the key. */
	public void play(Player player, String key) {
		// A null key finds nothing in the HashMap, so it falls through to the silent return.
		Cue c = byKey.get(key);
		if (c == null || player == null) {
			return;
		}
		player.playSound(player.getLocation(), c.sound(), c.volume(), c.pitch());
	}
}
