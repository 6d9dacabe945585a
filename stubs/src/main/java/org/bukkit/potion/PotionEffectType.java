// Stand-in for the Paper 1.21.1 API (org.bukkit), not the real server: only what LuaMine and the stand-in server call.
package org.bukkit.potion;

import java.util.List;

public abstract class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED") {};
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS") {};
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION") {};
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST") {};
    private static final List<PotionEffectType> ALL = List.of(SPEED, SLOWNESS, REGENERATION, JUMP_BOOST);

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** Ignores case; null when no effect has that name. */
    public static PotionEffectType getByName(String name) {
        for (PotionEffectType type : ALL) {
            if (type.name.equalsIgnoreCase(name)) return type;
        }
        return null;
    }
}
