// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    String getDisplayName();

    void setDisplayName(String name);

    void setLore(List<String> lore);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
