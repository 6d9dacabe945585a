/*
 * Lets Lua scripts add server commands in two ways, and both end in
 * plugin.registerOrUpdateCommand. mc.registerCommand takes the name, handler, description and
 * usage in one call. mc.command returns a builder table whose chained methods store settings in
 * "__"-prefixed fields. Its :register() reads them back, requires an execute function, and passes
 * tab completion and permission on as null when they are absent. All builders share one lazily
 * created method table as their metatable.
 */
package org.ValreVia.modules;

import org.ValreVia.Main;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class CommandModule implements LuaModule {

    private final Main plugin;

    public CommandModule(Main plugin) { this.plugin = plugin; }

    @Override
    public void register(LuaTable mc) {
        /*
         * mc.registerCommand(name, fn, description, usage)
         * Optional 4th arg `usage` overrides the default `/<name>`.
         */
        mc.set("registerCommand", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                String   name     = args.arg(1).checkjstring();
                // The handler is not type-checked here and is passed on as given.
                LuaValue function = args.arg(2);
                // Missing or nil trailing arguments fall back to defaults, so
                // registerCommand("heal", f) gives description "" and usage "/heal".
                String   description = args.narg() >= 3 ? args.arg(3).optjstring("") : "";
                String   usage       = args.narg() >= 4 ? args.arg(4).optjstring("/" + name) : ("/" + name);
                plugin.registerOrUpdateCommand(name, function, description, usage);
                return LuaValue.TRUE;
            }
        });

        /*
         * mc.command(name) - fluent builder.
         *
         *   mc.command("heal")
         *     :description("Heals yourself")
         *     :usage("/heal [player]")
         *     :permission("myplugin.heal")   -- optional
         *     :tabComplete(function(sender, args) ... end)  -- optional
         *     :execute(function(sender, args) ... end)
         *     :register()
         *
         * The fields are stored on the returned builder table.
         * :register() actually wires the command into the server.
         */
        mc.set("command", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue nameArg) {
                String name = nameArg.checkjstring();
                LuaTable builder = new LuaTable();
                builder.set("__name",        LuaValue.valueOf(name));
                builder.set("__description", LuaValue.EMPTYSTRING);
                builder.set("__usage",       LuaValue.valueOf("/" + name));
                // The plugin is kept on the table as userdata because the static method table has
                // no instance field to reach it; register reads it back from here.
                builder.set("__plugin",      CoerceJavaToLua.coerce(plugin));
                // Methods resolve through the metatable, while each builder keeps its own fields,
                // so builders for different commands do not interfere.
                builder.setmetatable(builderMethods());
                return builder;
            }
        });
    }

    /**
     * Built once on first use and shared by every builder, and the synchronized accessor lets only
     * one thread build it.
     */
    private static LuaTable BUILDER_METHODS;

    private static synchronized LuaTable builderMethods() {
        if (BUILDER_METHODS != null) return BUILDER_METHODS;
        LuaTable m = new LuaTable();

        m.set("execute", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue fn) {
                self.set("__execute", fn);
                return self; // chainable
            }
        });

        m.set("description", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue desc) {
                // Values are stored unchecked, so a table or function given as the description
                // only raises an error later, when register calls optjstring on it.
                self.set("__description", desc);
                return self;
            }
        });

        m.set("usage", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue usage) {
                self.set("__usage", usage);
                return self;
            }
        });

        m.set("tabComplete", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue fn) {
                self.set("__tabComplete", fn);
                return self;
            }
        });

        m.set("permission", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue self, LuaValue node) {
                self.set("__permission", node);
                return self;
            }
        });

        m.set("register", new OneArgFunction() {
            @Override public LuaValue call(LuaValue self) {
                String name = self.get("__name").checkjstring();
                LuaValue execute = self.get("__execute");
                // A builder without :execute raises a Lua error naming the command, and nothing is
                // registered.
                if (execute.isnil()) {
                    throw new LuaError("mc.command(\"" + name + "\") is missing :execute(...) - call it before :register()");
                }
                // A description or usage set to nil falls back to "" and "/name", the same
                // defaults the flat function uses.
                String description = self.get("__description").optjstring("");
                String usage       = self.get("__usage").optjstring("/" + name);
                LuaValue tabComplete = self.get("__tabComplete");
                LuaValue permission  = self.get("__permission");

                Main main = (Main) self.get("__plugin").checkuserdata(Main.class);
                // Unset tab completion and permission reach Java as null rather than Lua nil, and
                // the permission is converted to its string form.
                main.registerOrUpdateCommand(
                        name,
                        execute,
                        description,
                        usage,
                        tabComplete.isnil() ? null : tabComplete,
                        permission.isnil() ? null : permission.tojstring());
                return LuaValue.TRUE;
            }
        });

        // Pointing __index at the table itself is what lets builder:usage(...) find the method.
        m.set("__index", m);
        BUILDER_METHODS = m;
        return m;
    }
}
