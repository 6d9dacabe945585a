// Stand-in for the Paper 1.21.1 API (org.bukkit), not the real server: only what LuaMine and the stand-in server call.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    Entity spawnEntity(Location location, EntityType type);
}
