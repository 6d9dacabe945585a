/*
 * Registers two Lua functions that give a player feedback. "title" shows two colour-translated
 * strings as a title and subtitle. "sound" plays a named Sound at the player's location, and an
 * unknown name logs a warning instead of raising an error.
 */
package org.ValreVia.modules;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public class VisualModule implements LuaModule {

    @Override
    public void register(LuaTable table) {
        table.set("title", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
                // A Lua error is raised if the argument is not Player userdata.
                Player p = (Player) arg1.checkuserdata(Player.class);
                // '&' colour codes are translated, so "&aHi" becomes "Hi" in green.
                String title = ChatColor.translateAlternateColorCodes('&', arg2.checkjstring());
                String sub = ChatColor.translateAlternateColorCodes('&', arg3.checkjstring());
                // Fade-in, stay and fade-out are in ticks: 10 + 70 + 20 = 100 ticks on screen.
                p.sendTitle(title, sub, 10, 70, 20);
                return NIL;
            }
        });

        table.set("sound", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue arg1, LuaValue arg2) {
                Player p = (Player) arg1.checkuserdata(Player.class);
                // With Locale.ROOT, "block_note_block_bell" becomes "BLOCK_NOTE_BLOCK_BELL"
                // whatever the server locale is.
                String soundName = arg2.checkjstring().toUpperCase(Locale.ROOT);
                try {
                    p.playSound(p.getLocation(), Sound.valueOf(soundName), 1.0f, 1.0f);
                } catch (IllegalArgumentException e) {
                    // Sound.valueOf throws on unknown names, and catching it lets the script keep
                    // running.
                    Bukkit.getLogger().warning("[Lua] Sound not found: " + soundName);
                }
                return NIL;
            }
        });
    }
}
