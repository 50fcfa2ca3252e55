// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory {
    /** Adds the stacks; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
