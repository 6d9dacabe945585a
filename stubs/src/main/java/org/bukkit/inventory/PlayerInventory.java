// Stand-in for the Paper 1.21.1 API (org.bukkit), not the real server: only what LuaMine and the stand-in server call.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public interface PlayerInventory {
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    HashMap<Integer, ? extends ItemStack> all(Material material);
}
