/*
 * Exposes a Lua function "wait" that runs a Lua callback after a given number of server ticks
 * through the Bukkit scheduler. Each run first resets the plugin's execution budget when one
 * exists, and the resulting task handle is passed to plugin.registerScheduledTask.
 */
package org.ValreVia.modules;

import org.ValreVia.Main;
import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class SchedulerModule implements LuaModule {

    private final Main plugin;

    public SchedulerModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void register(LuaTable table) {
        table.set("wait", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue ticks, LuaValue callback) {
                // A non-function callback schedules nothing and returns nil, so the ticks argument
                // is then never checked.
                if (callback.isfunction()) {
                    // ticks.checklong() raises a Lua error for a non-number before anything is
                    // scheduled.
                    BukkitTask scheduledTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        try {
                            // Reinicia el presupuesto de ejecución antes de llamar al callback
                            if (plugin.getSafeExec() != null) {
                                plugin.getSafeExec().resetBudget();
                            }
                            callback.call();
                        } catch (Exception e) {
                            // Errors thrown by the callback, LuaError included, are printed here
                            // instead of escaping into the scheduler.
                            e.printStackTrace();
                        }
                    }, ticks.checklong());
                    
                    plugin.registerScheduledTask(scheduledTask);
                }
                return NIL;
            }
        });
    }
}
