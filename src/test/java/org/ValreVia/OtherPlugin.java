/*
 * Registers two global Lua functions and one module through LuaMineAPI in onEnable.
 */
package org.ValreVia;

import org.bukkit.plugin.java.JavaPlugin;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

/** Another plugin, loaded after LuaMine, that extends the Lua side through LuaMineAPI. */
public class OtherPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        LuaMineAPI api = LuaMineAPI.get();
        api.registerFunction("twice", new OneArgFunction() {
            // checkint raises a Lua error for a non-number; twice(21) gives 42.
            @Override public LuaValue call(LuaValue n) { return LuaValue.valueOf(n.checkint() * 2); }
        });
        // This form receives every argument, so hello('Lua', 2) gives 'hello Lua of 2'.
        api.registerFunction("hello", args -> LuaValue.valueOf("hello " + args[0].tojstring() + " of " + args.length));
        LuaTable util = new LuaTable();
        util.set("name", "util module");
        api.registerModule("util", util);
    }
}
