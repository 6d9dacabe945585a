package org.ValreVia;

import java.util.Arrays;
import java.util.List;

import org.ValreVia.modules.ChatModule;
import org.ValreVia.modules.CommandModule;
import org.ValreVia.modules.GeneralModule;
import org.ValreVia.modules.LuaModule;
import org.ValreVia.modules.PlayerModule;
import org.ValreVia.modules.SchedulerModule;
import org.ValreVia.modules.VisualModule;
import org.ValreVia.modules.WorldModule;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * Builds the table returned by require("Minecraft"). Each module adds its entries to one shared
 * table.
 */
public class MinecraftLib extends TwoArgFunction {
    private final List<LuaModule> modules;

    public MinecraftLib(Main plugin) {
        // Modules register in this order into the same table, so a later module writing an
        // existing key overwrites the earlier value.
        this.modules = Arrays.asList(
                new GeneralModule(plugin),    // General functions (includes plugin reference)
                new ChatModule(),        // Chat and Messages
                new VisualModule(),       // Visuals, Sound, and Effects
                new SchedulerModule(plugin),  // Timers and Tasks (includes plugin reference)
                new PlayerModule(),      // Players and Server
                new CommandModule(plugin),   // Dynamic command registration from Lua
                new WorldModule()        // World queries
        );
    }

    @Override
    public LuaValue call(LuaValue modname, LuaValue env) {
        // A new table on every call, so each script load gets its own copy.
        LuaTable library = new LuaTable();
        for (LuaModule module : modules) {
            module.register(library);
        }
        return library;
    }
}
