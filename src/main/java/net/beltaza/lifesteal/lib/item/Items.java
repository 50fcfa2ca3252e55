package net.beltaza.lifesteal.lib.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.lifesteal.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Items aus der Config bauen und verteilen. */
public final class Items {

    private Items() {
    }

    /**
     * Builds the item from material, name and lore, with the values applied and colours turned.
     * A missing or unknown material is logged and gives null.
     */
    public static ItemStack read(ConfigurationSection section, Logger logger, Map<String, String> values) {
        String raw = section.getString("material", "");
        Material material = Material.matchMaterial(raw);
        if (material == null) {
            logger.warning("Unknown item material '" + raw + "'.");
            return null;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        String name = section.getString("name", "");
        if (!name.isEmpty()) meta.setDisplayName(Text.chat(Text.apply(name, values)));
        List<String> lore = new ArrayList<>();
        for (String line : section.getStringList("lore")) {
            lore.add(Text.chat(Text.apply(line, values)));
        }
        if (!lore.isEmpty()) meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /** Puts the stack into the inventory; what does not fit drops at the player's feet. */
    public static void give(Player player, ItemStack stack) {
        for (ItemStack rest : player.getInventory().addItem(stack).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
    }
}
