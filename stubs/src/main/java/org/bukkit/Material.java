// Stand-in for the Paper 1.21.1 API (org.bukkit), not the real server: only what LuaMine and the stand-in server call.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, OAK_PLANKS, DIAMOND, DIAMOND_SWORD, BREAD;

    /** Ignores case and a "minecraft:" prefix; null when no material has that name. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
