package org.ValreVia.modules;

import org.ValreVia.Main;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

public class GeneralModule implements LuaModule {

    private final Main plugin;

    public GeneralModule(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void register(LuaTable mc) {
        mc.set("getVersion", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(Bukkit.getVersion());
            }
        });

        mc.set("log", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                // Numbers are accepted and turned into text; nil or a table raises a Lua error.
                Bukkit.getLogger().info("[Lua] " + arg.checkjstring());
                return LuaValue.NIL;
            }
        });

        mc.set("execute", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue cmd) {
                String command = cmd.checkjstring();
                // Dispatch is deferred to a main-thread tick with console rights. A return of true
                // only means the command was queued, not that it succeeded.
                Bukkit.getScheduler().runTask(plugin, () ->
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
                return LuaValue.TRUE;
            }
        });

        /*
         * mc.hasPermission(target, node)
         *
         * `target` may be raw userdata for any Bukkit Permissible
         * (Player, console, other command senders) or a wrapped
         * Lua player table created by PlayerModule.
         */
        mc.set("hasPermission", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue senderValue, LuaValue node) {
                Permissible permissible = resolvePermissible(senderValue);
                // An unresolvable target yields false before the node is checked, so no Lua error
                // is raised in that case.
                if (permissible == null) return LuaValue.FALSE;
                return LuaValue.valueOf(permissible.hasPermission(node.checkjstring()));
            }
        });
    }

    /**
     * Resolve whatever Lua gave us into a Bukkit Permissible.
     *
     * Accepts:
     *   - raw userdata Permissible (Player, CommandSender, console)
     *   - the wrapped Lua player table PlayerModule returns
     *     (has a __player userdata field)
     */
    private static Permissible resolvePermissible(LuaValue value) {
        // Tried in order: wrapped player table, Permissible userdata, then luaj coercion. Each
        // failure falls through to the next step, and null is returned when none match.
        if (value == null || value.isnil()) return null;
        if (value.istable()) {
            LuaValue inner = value.get("__player");
            if (!inner.isnil()) {
                try {
                    return (Player) inner.checkuserdata(Player.class);
                } catch (Exception ignored) {}
            }
        }
        try {
            return (Permissible) value.checkuserdata(Permissible.class);
        } catch (Exception ignored) {}
        // Last resort: let luaj coerce the value to a Permissible.
        Object coerced = CoerceLuaToJava.coerce(value, Permissible.class);
        return (coerced instanceof Permissible) ? (Permissible) coerced : null;
    }
}
