/*
 * A Bukkit command whose execution and tab completion are handed to Lua functions that can be
 * replaced at runtime through the setters. Each handler reads its function field once, passes the
 * sender coerced to Lua and the arguments as a 1-based Lua table, and resets the shared CPU budget
 * just before the call. Lua errors are logged and never propagated: execution returns false and
 * tab completion returns an empty list.
 */
package org.ValreVia;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.help.HelpTopic;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

final class DynamicCommand extends Command {

    private final Main plugin;
    /**
     * Null or nil means no handler is bound, and execute then answers with an unavailable message.
     */
    private volatile LuaValue function;
    private volatile LuaValue tabCompleteFunction;
    volatile HelpTopic helpTopic;

    DynamicCommand(String name, Main plugin) {
        super(name);
        this.plugin = plugin;
    }

    void setFunction(LuaValue function) {
        this.function = function;
    }

    void setTabCompleteFunction(LuaValue tabCompleteFunction) {
        this.tabCompleteFunction = tabCompleteFunction;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // testPermission already tells the sender they lack permission, so returning true stops
        // Bukkit from also printing usage.
        if (!testPermission(sender)) return true;

        // Copying the volatile field once means a concurrent setFunction cannot change the
        // function between the nil check and the invoke.
        LuaValue fn = this.function;
        if (fn == null || fn.isnil()) {
            sender.sendMessage("This command is not currently available.");
            return true;
        }

        try {
            LuaValue[] luaArgs = new LuaValue[2];
            luaArgs[0] = CoerceJavaToLua.coerce(sender);
            LuaTable argTable = new LuaTable();
            // Lua arrays start at 1, so args {"give","5"} become {[1]="give",[2]="5"}.
            for (int i = 0; i < args.length; i++) {
                argTable.set(i + 1, LuaValue.valueOf(args[i]));
            }
            luaArgs[1] = argTable;

            // Reset per-execution CPU budget before invoking
            if (plugin.getSafeExec() != null) plugin.getSafeExec().resetBudget();
            fn.invoke(LuaValue.varargsOf(luaArgs));
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[LuaMine] Error in command '" + getName() + "': " + e.getMessage());
            // Returning false makes Bukkit show the command's usage text.
            return false;
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        LuaValue fn = this.tabCompleteFunction;
        if (fn == null || fn.isnil()) {
            return new ArrayList<>();
        }

        try {
            LuaTable argTable = new LuaTable();
            for (int i = 0; i < args.length; i++) {
                argTable.set(i + 1, LuaValue.valueOf(args[i]));
            }

            // Reset per-execution CPU budget before invoking
            if (plugin.getSafeExec() != null) plugin.getSafeExec().resetBudget();
            LuaValue result = fn.call(CoerceJavaToLua.coerce(sender), argTable);

            List<String> completions = new ArrayList<>();
            if (result.istable()) {
                LuaTable resultTable = result.checktable();
                // A non-table result yields no completions, and nil entries up to the table's
                // length are skipped.
                for (int i = 1; i <= resultTable.length(); i++) {
                    LuaValue entry = resultTable.get(i);
                    if (!entry.isnil()) {
                        completions.add(entry.tojstring());
                    }
                }
            }
            return completions;
        } catch (Exception e) {
            plugin.getLogger().warning("[LuaMine] Error in tab-complete for '" + getName() + "': " + e.getMessage());
            return new ArrayList<>();
        }
    }

}
