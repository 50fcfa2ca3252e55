package net.beltaza.lifesteal;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

/**
 * Rechnet zwischen Herzen und dem Max-Health-Attribut in Hitpoints um.
 *
 * Das Attribut wird ueber seinen Registry-Schluessel gesucht, zuerst unter dem
 * neuen, dann unter dem alten Namen, zuletzt per Durchsuchen der Registry.
 */
public final class Hearts {

    /** Wie viele Hitpoints ein Herz ausmachen. */
    public static final double PER_HEART = 2.0;

    private final Attribute maxHealth;

    public Hearts(Logger log) {
        // Lookup order is the newer key, then the older key, then a scan. The first hit wins.
        Attribute found = byKey("max_health");
        String where = "minecraft:max_health";

        if (found == null) {
            found = byKey("generic.max_health");
            where = "minecraft:generic.max_health";
        }

        if (found == null) {
            found = scan();
            where = "a registry scan";
        }

        maxHealth = found;

        if (found == null)
            log.severe("This server has no max-health attribute under any known name - hearts cannot be set and the plugin will not start.");
        else
            log.info("Max health resolved through " + where + ".");
    }

    /** Den Wert direkt nachschlagen. Wirft die Registry, gilt er als nicht vorhanden. */
    private static Attribute byKey(String path) {
        try {
            // An exception from the registry counts as "not found", so the next fallback still
            // runs.
            return Registry.ATTRIBUTE.get(NamespacedKey.minecraft(path));
        } catch (RuntimeException none) {
            return null;
        }
    }

    /**
     * Notloesung: jeden Attributschluessel pruefen.
     *
     * Verglichen wird der rohe Schluessel, nicht ein Anzeigename.
     */
    private static Attribute scan() {
        try {
            for (Attribute attribute : Registry.ATTRIBUTE) {
                String key = attribute.getKey().getKey().toLowerCase(Locale.ROOT);

                // Matches "max_health" itself or any dotted form such as "generic.max_health".
                if (key.equals("max_health") || key.endsWith(".max_health"))
                    return attribute;
            }

            return null;
        } catch (RuntimeException none) {
            return null;
        }
    }

    public boolean available() {
        return maxHealth != null;
    }

    /**
     * Wie viele Herzen das Maximum gerade hergibt.
     *
     * Gelesen wird der Basiswert des Attributs, nicht die aktuelle Gesundheit.
     */
    public int of(Player player) {
        AttributeInstance instance = instance(player);
        if (instance == null) return 0;

        // Rounds to whole hearts. A base of 20.0 gives 10, and 21.0 gives 10.5, which rounds to
        // 11.
        return (int) Math.round(instance.getBaseValue() / PER_HEART);
    }

    /** Setzt das Maximum auf {@code hearts} Herzen, mindestens eines. */
    public boolean apply(Player player, int hearts) {
        AttributeInstance instance = instance(player);
        if (instance == null) return false;

        // Never below one heart. A value of 0 or less gives 2.0 hitpoints, and 5 hearts give 10.0.
        double maximum = Math.max(PER_HEART, hearts * PER_HEART);

        instance.setBaseValue(maximum);

        /* Liegt die aktuelle Gesundheit ueber dem neuen Maximum, wird sie gekappt. */
        if (player.getHealth() > maximum) player.setHealth(maximum);

        return true;
    }

    private AttributeInstance instance(Player player) {
        // An offline player, a null player or a missing attribute yields null. of() turns that
        // into 0 and apply() into false.
        if (maxHealth == null || player == null || !player.isOnline()) return null;
        return player.getAttribute(maxHealth);
    }
}
