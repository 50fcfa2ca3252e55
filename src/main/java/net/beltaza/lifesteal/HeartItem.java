/*
 * Loads a heart item from a config section and stamps it with an integer heart count under the
 * plugin's "heart" key. It also hands out copies of that item and reads the heart value back from
 * any stack. reload must succeed before make returns anything other than null. worthOf recognises
 * only stacks carrying that stamp.
 */
package net.beltaza.lifesteal;

import java.util.Map;

import net.beltaza.lifesteal.lib.item.Items;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class HeartItem {

    private final LifestealPlugin plugin;
    private final NamespacedKey key;

    /**
     * Stays null until a reload succeeds; ready() and make() both depend on it.
     */
    private ItemStack template;
    private int worth = 1;

    public HeartItem(LifestealPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "heart");
    }

    /** Liest das Item aus der Config. Gibt false zurueck, wenn keines hinterlegt ist. */
    public boolean reload(ConfigurationSection section) {
        // Resetting first means a failed or empty reload leaves no stale item behind, so ready()
        // turns false.
        template = null;
        worth = 1;

        if (section == null) return false;

        // Zero or negative values are raised to 1; for example, hearts: 0 or hearts: -2 both give
        // a worth of 1.
        worth = Math.max(1, section.getInt("hearts", 1));

        // The resolved worth is handed to Items.read under the name "hearts", so it is the clamped
        // value (1 for a configured 0).
        ItemStack item = Items.read(section, plugin.getLogger(), Map.of("hearts", String.valueOf(worth)));
        if (item == null) return false;

        template = stamp(item, worth);
        return true;
    }

    public boolean ready() {
        return template != null;
    }

    /** Wie viele Herzen ein Item wert ist. */
    public int worth() {
        return worth;
    }

    /** Erzeugt einen frischen Stack des Items. */
    public ItemStack make(int amount) {
        if (template == null) return null;

        ItemStack item = template.clone();
        // Clamped to 1..max stack size; for example, 100 with a max of 64 gives 64, and 0 or -5
        // gives 1.
        item.setAmount(Math.max(1, Math.min(amount, template.getMaxStackSize())));
        return item;
    }

    /**
     * Wie viele Herzen dieser Stack wert ist.
     *
     * Gezaehlt wird nur, was mit dem eigenen Schluessel gestempelt wurde.
     */
    public int worthOf(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return 0;

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return 0;

        Integer hearts = meta.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
        // An absent or non-positive stamp counts as 0, so ordinary items with the same look are
        // worth nothing.
        return hearts != null && hearts > 0 ? hearts : 0;
    }

    private ItemStack stamp(ItemStack item, int hearts) {
        ItemMeta meta = item.getItemMeta();
        // Without meta the item is returned unstamped, and worthOf reports 0 for its copies.
        if (meta == null) return item;

        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, hearts);
        item.setItemMeta(meta);
        return item;
    }
}
