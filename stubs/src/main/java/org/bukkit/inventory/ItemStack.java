// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandinMeta;

/** A stack of one material with its meta. Meta is copied in and out, as on a real server. */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta, a fresh one when none is set, null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new StandinMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }
}
