/*
 * Adds two Lua functions to the table passed to register: broadcast sends a message to all online
 * players after turning '&' codes into chat colors, and color only returns the converted string to
 * the script.
 */
package org.ValreVia.modules;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class ChatModule implements LuaModule {

    @Override
    public void register(LuaTable table) {

        table.set("broadcast", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                // checkjstring turns an argument that is not a string into a Lua error for the
                // calling script.
                String message = arg.checkjstring();
                Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
                return LuaValue.NIL;
            }
        });

        table.set("color", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                return LuaValue.valueOf(ChatColor.translateAlternateColorCodes('&', arg.checkjstring()));
            }
        });

    }
}
