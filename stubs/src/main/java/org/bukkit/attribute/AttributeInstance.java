// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.attribute;

/** One attribute of one entity. */
public interface AttributeInstance {
    double getBaseValue();

    void setBaseValue(double value);
}
