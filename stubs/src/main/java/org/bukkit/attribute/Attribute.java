// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An entity attribute. */
public interface Attribute extends Keyed {
    Attribute MAX_HEALTH = () -> NamespacedKey.minecraft("max_health");
}
