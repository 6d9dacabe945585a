// Stand-in for a Paper 1.21.1 server, not the real one: a player's 36 inventory slots, stacks of up to 64.
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory {

    final ItemStack[] slots = new ItemStack[36];
    private final StandInPlayer owner;

    StandInInventory(StandInPlayer owner) {
        this.owner = owner;
    }

    /** Tops up stacks of the same material first, then fills empty slots; returns what did not fit. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            Material type = items[i].getType();
            int left = items[i].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < slots.length && left > 0; slot++) {
                    if (pass == 0 ? slots[slot] == null || slots[slot].getType() != type : slots[slot] != null) continue;
                    if (slots[slot] == null) slots[slot] = new ItemStack(type, 0);
                    // Every material caps at 64 here, while Paper caps each stack at its
                    // material's own maximum, such as 16 for ender pearls.
                    int added = Math.min(64 - slots[slot].getAmount(), left);
                    slots[slot].setAmount(slots[slot].getAmount() + added);
                    left -= added;
                }
            }
            if (left > 0) leftover.put(i, new ItemStack(type, left));
            owner.change("given " + (items[i].getAmount() - left) + " " + type);
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> found = new HashMap<>();
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null && slots[slot].getType() == material) found.put(slot, slots[slot]);
        }
        return found;
    }
}
