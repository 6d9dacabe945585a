/*
 * Gives Lua player actions in two styles. Flat functions on mc, such as mc.sendMessage(p, "hi"),
 * resolve their first argument through asPlayer, which accepts a wrapper table, raw player
 * userdata or anything luaj can coerce. When no player resolves, they do nothing or return
 * "Unknown". wrapPlayer builds the object style: a fresh table holding the player userdata under
 * __player, whose metatable is one shared, lazily built method table, so scripts call p:heal(4) or
 * p:giveItem("BREAD", 3). Text sent to players has '&' colour codes translated.
 */
package org.ValreVia.modules;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

public class PlayerModule implements LuaModule {

    /**
     * Reads the underlying Player from whatever Lua passed as the first
     * argument of the flat functions. A wrapped player TABLE
     * `{ __player = userdata }` has the inner userdata dug out of
     * `__player`.
     *
     * The flat API (`mc.sendMessage(playerUserdata, "...")`) with raw
     * userdata works too: if the first arg is a userdata we use it directly.
     */
    private Player asPlayer(LuaValue value) {
        // Lua nil and Java null both give null, which the flat functions treat as no player.
        if (value == null || value.isnil()) return null;
        if (value.istable()) {
            LuaValue inner = value.get("__player");
            if (!inner.isnil()) {
                // If __player holds something other than a Player, the error is swallowed and the
                // table itself is tried below, which then falls through to coercion.
                try { return (Player) inner.checkuserdata(Player.class); }
                catch (Exception ignored) {}
            }
        }
        // Raw userdata from the flat API, such as an event argument, is used directly when it
        // wraps a Player.
        try { return (Player) value.checkuserdata(Player.class); }
        catch (Exception ignored) {}
        Object coerced = CoerceLuaToJava.coerce(value, Player.class);
        // Anything that does not coerce to a Player ends as null rather than raising an error.
        return (coerced instanceof Player) ? (Player) coerced : null;
    }

    @Override
    public void register(LuaTable mc) {
        /*
         * Flat player functions: mc.getName, mc.sendMessage, mc.kick.
         * They accept either a raw player userdata or a wrapped player table.
         */
        mc.set("getName", new OneArgFunction() {
            @Override public LuaValue call(LuaValue arg) {
                Player player = asPlayer(arg);
                // An unresolved player gives the string "Unknown" instead of nil.
                return (player != null) ? LuaValue.valueOf(player.getName())
                                         : LuaValue.valueOf("Unknown");
            }
        });
        mc.set("sendMessage", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue arg1, LuaValue arg2) {
                Player player = asPlayer(arg1);
                if (player != null) {
                    // The message is checked only after the player resolves, so an unresolved
                    // player returns nil without checking the second argument.
                    String msg = arg2.checkjstring();
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
                }
                return LuaValue.NIL;
            }
        });
        mc.set("kick", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue arg1, LuaValue arg2) {
                Player player = asPlayer(arg1);
                if (player != null) {
                    String reason = arg2.checkjstring();
                    player.kickPlayer(ChatColor.translateAlternateColorCodes('&', reason));
                }
                return LuaValue.NIL;
            }
        });
    }

    /* ============================================================
     *  OO Player metatable shared by all wrappers created by
     *  wrapPlayer.
     * ============================================================ */

    private static LuaTable METHODS;

    /**
     * Built once, on the first wrapPlayer call, and shared by every wrapper; synchronized so
     * concurrent first calls build only one table.
     */
    private static synchronized LuaTable methods() {
        if (METHODS != null) return METHODS;
        LuaTable m = new LuaTable();

        m.set("getName", new OneArgFunction() {
            @Override public LuaValue call(LuaValue self) {
                // self must be the wrapper, so calling p.getName() with a dot passes no self and
                // raises a Lua error.
                Player p = (Player) self.get("__player").checkuserdata(Player.class);
                return LuaValue.valueOf(p.getName());
            }
        });

        // Declared vararg so it can return three values, as in local x, y, z = p:getPosition().
        m.set("getPosition", new VarArgFunction() {
            @Override public Varargs invoke(Varargs varargs) {
                Player p = (Player) varargs.arg1().get("__player").checkuserdata(Player.class);
                Location loc = p.getLocation();
                return LuaValue.varargsOf(new LuaValue[]{
                    LuaValue.valueOf(loc.getX()),
                    LuaValue.valueOf(loc.getY()),
                    LuaValue.valueOf(loc.getZ())});
            }
        });

        // Yaw and pitch come from a fresh location read, in degrees as Bukkit reports them.
        m.set("getYaw", new OneArgFunction() {
            @Override public LuaValue call(LuaValue self) {
                Player p = (Player) self.get("__player").checkuserdata(Player.class);
                return LuaValue.valueOf(p.getLocation().getYaw());
            }
        });
        m.set("getPitch", new OneArgFunction() {
            @Override public LuaValue call(LuaValue self) {
                Player p = (Player) self.get("__player").checkuserdata(Player.class);
                return LuaValue.valueOf(p.getLocation().getPitch());
            }
        });

        m.set("teleport", new VarArgFunction() {
            @Override public Varargs invoke(Varargs varargs) {
                Player p = (Player) varargs.arg1().get("__player").checkuserdata(Player.class);
                // With fewer than three coordinates the call does nothing, and the target keeps
                // the player's current world, so this never changes worlds.
                if (varargs.narg() >= 4) {
                    double x = varargs.arg(2).checkdouble();
                    double y = varargs.arg(3).checkdouble();
                    double z = varargs.arg(4).checkdouble();
                    p.teleport(new Location(p.getWorld(), x, y, z));
                }
                return LuaValue.NIL;
            }
        });

        m.set("sendMessage", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue msg) {
                Player p = (Player) self.get("__player").checkuserdata(Player.class);
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.checkjstring()));
                return LuaValue.NIL;
            }
        });

        m.set("kick", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue reason) {
                Player p = (Player) self.get("__player").checkuserdata(Player.class);
                p.kickPlayer(ChatColor.translateAlternateColorCodes('&', reason.checkjstring()));
                return LuaValue.NIL;
            }
        });

        /* ---- Health ---------------------------------------- */
        m.set("setMaxHealth", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue value) {
                Player p = (Player) self.get("__player").checkuserdata(Player.class);
                p.setMaxHealth(value.checkdouble());
                return LuaValue.NIL;
            }
        });
        m.set("setHealth", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue value) {
                Player p = (Player) self.get("__player").checkuserdata(Player.class);
                // Bukkit rejects health below 0 or above the maximum with an exception rather than
                // clamping it.
                p.setHealth(value.checkdouble());
                return LuaValue.NIL;
            }
        });
        m.set("damage", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue amount) {
                Player p = (Player) self.get("__player").checkuserdata(Player.class);
                p.damage(amount.checkdouble());
                return LuaValue.NIL;
            }
        });
        m.set("heal", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue amount) {
                Player p = (Player) self.get("__player").checkuserdata(Player.class);
                // Health is capped at the maximum: with max 20 and health 15, heal(10) gives
                // min(20, 25) = 20. A negative amount lowers health instead, and setHealth rejects
                // a result below 0.
                double newHealth = Math.min(p.getMaxHealth(), p.getHealth() + amount.checkdouble());
                p.setHealth(newHealth);
                return LuaValue.NIL;
            }
        });

        /* ---- Potion Effects -------------------------------- */
        m.set("addEffect", new VarArgFunction() {
            @Override public Varargs invoke(Varargs varargs) {
                Player p = (Player) varargs.arg1().get("__player").checkuserdata(Player.class);
                String effectName = varargs.arg(2).checkjstring();
                // Duration is in ticks, 20 per second, so p:addEffect("SPEED", 200) lasts ten
                // seconds at amplifier 0, which is level I; the long is cast to int.
                int durationTicks = (int) varargs.arg(3).checklong();
                int amplifier = varargs.narg() >= 4 ? varargs.arg(4).checkint() : 0;
                PotionEffectType type = PotionEffectType.getByName(effectName);
                // Unknown effect names are ignored without error, unlike unknown materials; the
                // effect is non-ambient and shows particles.
                if (type != null) {
                    p.addPotionEffect(new PotionEffect(type, durationTicks, amplifier, false, true));
                }
                return LuaValue.NIL;
            }
        });

        m.set("removeEffect", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue effectName) {
                Player p = (Player) self.get("__player").checkuserdata(Player.class);
                PotionEffectType type = PotionEffectType.getByName(effectName.checkjstring());
                // Naming an unknown effect, or one the player does not have, does nothing.
                if (type != null) p.removePotionEffect(type);
                return LuaValue.NIL;
            }
        });

        /* ---- Inventory ------------------------------------ */
        m.set("giveItem", new VarArgFunction() {
            @Override public Varargs invoke(Varargs varargs) {
                Player p = (Player) varargs.arg1().get("__player").checkuserdata(Player.class);
                String materialName = varargs.arg(2).checkjstring();
                int amount = varargs.narg() >= 3 ? varargs.arg(3).checkint() : 1;
                // matchMaterial ignores case, so "diamond" and "DIAMOND" find the same material.
                Material material = Material.matchMaterial(materialName);
                // Unknown material names raise a Lua error instead of being ignored.
                if (material == null) {
                    throw new LuaError(
                            "Unknown item type: '" + materialName + "'");
                }
                // Amounts below 1 become 1, so giveItem("BREAD", 0) gives one loaf. Items that
                // addItem cannot fit are returned and not used here, so a full inventory receives
                // fewer.
                p.getInventory().addItem(new ItemStack(material, Math.max(1, amount)));
                return LuaValue.NIL;
            }
        });

        m.set("hasItem", new VarArgFunction() {
            @Override public Varargs invoke(Varargs varargs) {
                Player p = (Player) varargs.arg1().get("__player").checkuserdata(Player.class);
                String materialName = varargs.arg(2).checkjstring();
                int amount = varargs.narg() >= 3 ? varargs.arg(3).checkint() : 1;
                Material material = Material.matchMaterial(materialName);
                // Unknown material names raise a Lua error instead of returning false.
                if (material == null) {
                    throw new LuaError(
                            "Unknown item type: '" + materialName + "'");
                }
                // Counts across every slot holding the material, so stacks of 64 and 10 give 74.
                int count = p.getInventory().all(material).values().stream()
                        .mapToInt(ItemStack::getAmount).sum();
                // As in giveItem, a requested amount below 1 is treated as 1, so hasItem("STONE",
                // 0) still needs one stone.
                return LuaValue.valueOf(count >= Math.max(1, amount));
            }
        });

        // __index on the shared table is what makes p:method(...) find these functions.
        m.set("__index", m);
        METHODS = m;
        return m;
    }

    /**
     * Returns a player metatable wrapper around a raw Bukkit Player.
     */
    public static LuaValue wrapPlayer(Player player) {
        // Each call makes a new table, so two wrappers of the same player are different Lua values
        // and compare unequal with ==.
        LuaTable table = new LuaTable();
        table.set("__player", CoerceJavaToLua.coerce(player));
        table.setmetatable(methods());
        return table;
    }
}
