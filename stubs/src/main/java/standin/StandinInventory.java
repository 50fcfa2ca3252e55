// Stand-in for the Bukkit/Paper server: a player's 36 inventory slots; slot 0 is the main hand.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandinInventory implements PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack stack = items[i];
            // A null entry fails here with a NullPointerException; Bukkit's addItem rejects null
            // items with an IllegalArgumentException.
            int amount = stack.getAmount();
            // Similar stacks are topped up first, then empty slots are filled.
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                    ItemStack there = slots[slot];
                    if (pass == 0 ? there == null || !there.isSimilar(stack) : there != null) continue;
                    if (there == null) {
                        there = stack.clone();
                        there.setAmount(0);
                        slots[slot] = there;
                    }
                    int moved = Math.min(amount, stack.getMaxStackSize() - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    amount -= moved;
                }
            }
            if (amount > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** The live stack in the main hand, or null. */
    ItemStack mainHand() {
        // Always slot 0, while a real player's main hand is whichever of the nine hotbar slots is
        // selected.
        return slots[0];
    }

    /** Empties the slots whose stacks were used up. */
    void clean() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null && slots[slot].getAmount() <= 0) slots[slot] = null;
        }
    }

    List<String> describe() {
        List<String> out = new ArrayList<>();
        for (ItemStack stack : slots) {
            if (stack == null) continue;
            String name = stack.hasItemMeta() ? stack.getItemMeta().getDisplayName() : null;
            out.add(stack.getAmount() + " x " + (name == null ? "" : name + " ") + "(" + stack.getType() + ")");
        }
        return out;
    }
}
