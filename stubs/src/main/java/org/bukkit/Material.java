// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

import java.util.Locale;

/** The few materials the settings use. */
public enum Material {
    AIR, NETHER_STAR;

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return 64;
    }

    /** By name, case-insensitive, with or without the minecraft: prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        String plain = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]", "_");
        for (Material material : values()) {
            if (material.name().equals(plain)) return material;
        }
        return null;
    }
}
