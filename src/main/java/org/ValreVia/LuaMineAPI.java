package org.ValreVia;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

/**
 * LuaMine API for other Java plugins.
 *
 * <p>To use this API from another plugin:</p>
 * 
 * <pre>{@code
 * LuaMineAPI api = LuaMineAPI.get();
 * if (api != null) {
 *     // Register a Lua-callable function
 *     api.registerFunction("getInfo", args -> LuaValue.valueOf("Hello from Java!"));
 * }
 * }</pre>
 */
public final class LuaMineAPI {
    
    /**
     * Null until init runs, so get() returns null to callers that run before LuaMine is enabled.
     */
    private static LuaMineAPI instance;
    private final Main plugin;
    private final Map<String, LuaValue> customFunctions = new HashMap<>();
    private final Map<String, LuaValue> customModules = new HashMap<>();
    
    private LuaMineAPI(Main plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Gets the LuaMine API instance.
     * This can be called by other plugins after LuaMine has been enabled.
     *
     * @return the API instance
     */
    public static LuaMineAPI get() {
        return instance;
    }
    
    /**
     * Initializes the API instance.
     * Called by LuaMine's main class.
     *
     * @param plugin the main plugin instance
     */
    static void init(Main plugin) {
        instance = new LuaMineAPI(plugin);
    }
    
    /**
     * Registers a custom Lua function in the global namespace.
     * This allows other plugins to expose their functionality to Lua scripts.
     *
     * @param name the name of the function in Lua
     * @param function the LuaValue function (can be a LuaFunction or other callable)
     */
    public void registerFunction(String name, LuaValue function) {
        // A null name or function is ignored without any message.
        if (name == null || function == null) return;
        // Kept in the map even when no globals exist yet; registering the same name again replaces
        // the earlier entry.
        customFunctions.put(name, function);
        Globals g = plugin.getGlobals();
        if (g != null) {
            g.set(name, function);
        }
    }
    
    /**
     * Registers a simple function using a Java functional interface.
     * Simpler alternative to registerFunction(String, LuaValue function).
     *
     * @param name the name of the function
     * @param function the Java function to call
     */
    public void registerFunction(String name, Function<LuaValue[], LuaValue> function) {
        registerFunction(name, new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Lua arguments are 1-based and copied into a 0-based array, so f(a, b) arrives as
                // [a, b].
                LuaValue[] argArray = new LuaValue[args.narg()];
                for (int i = 0; i < args.narg(); i++) {
                    argArray[i] = args.arg(i + 1);
                }
                return function.apply(argArray);
            }
        });
    }
    
    /**
     * Registers a custom module/library in the global namespace.
     * Modules can be required by Lua scripts using `local mylib = require("mylib")`.
     *
     * @param name the name of the module
     * @param module the LuaValue table containing the module's functions
     */
    public void registerModule(String name, LuaValue module) {
        if (name == null || module == null) return;
        customModules.put(name, module);
        Globals g = plugin.getGlobals();
        if (g != null) {
            // Register in the package.loaded so require() can find it
            LuaValue requireStorage = g.get("package").get("loaded");
            // Stored in package.loaded rather than as a global, so require("name") returns this
            // table directly and no global of that name is created.
            requireStorage.set(name, module);
        }
    }

    /** Returns the registered modules map */
    public Map<String, LuaValue> getCustomModules() {
        // Returns the live map, so a caller's changes alter it directly without updating
        // package.loaded.
        return customModules;
    }
    
    /**
     * Registers a new command with the server using a Lua function as the executor.
     * This is intended for sub-commands or commands registered dynamically by scripts.
     *
     * <p>The Lua function receives the command sender (player or console) as its
     * first argument, followed by each command argument as a separate string.</p>
     *
     * @param commandName the name of the Bukkit command (must be defined in plugin.yml)
     * @param luaFunction the Lua function to execute
     * @param description the command description
     * @param usage the usage message
     */
    public void registerCommand(String commandName, LuaValue luaFunction, String description, String usage) {
        // The plugin's own command is tried first; the server-wide lookup can also find a command
        // declared by another plugin, whose executor is then replaced.
        PluginCommand cmd = plugin.getCommand(commandName);
        if (cmd == null) {
            cmd = Bukkit.getPluginCommand(commandName);
        }
        
        if (cmd == null) {
            plugin.getLogger().warning("[LuaMineAPI] Cannot register command '" + commandName + "' - not defined in plugin.yml");
            return;
        }
        
        cmd.setExecutor(new CommandExecutor() {
            @Override
            public boolean onCommand(CommandSender sender, Command command, 
                                     String label, String[] args) {
                try {
                    Globals g = plugin.getGlobals();
                    // Globals are read on every run; if they are missing, returning false makes
                    // Bukkit show the usage.
                    if (g == null) return false;
                    
                    // Unlike DynamicCommand, arguments are passed as separate values: "/cmd a b"
                    // calls the function with (sender, "a", "b").
                    LuaValue[] luaArgs = new LuaValue[args.length + 1];
                    luaArgs[0] = CoerceJavaToLua.coerce(sender);
                    for (int i = 0; i < args.length; i++) {
                        luaArgs[i + 1] = LuaValue.valueOf(args[i]);
                    }
                    // Each command run starts with a fresh time budget.
                    if (plugin.getSafeExec() != null) plugin.getSafeExec().resetBudget();
                    luaFunction.invoke(LuaValue.varargsOf(luaArgs));
                    return true;
                } catch (Exception e) {
                    plugin.getLogger().warning("[LuaMineAPI] Error in command '" + commandName + "': " + e.getMessage());
                    return false;
                }
            }
        });
        
        if (description != null) cmd.setDescription(description);
        if (usage != null) cmd.setUsage(usage);
    }
    
    /**
     * Gets the Globals instance for the Lua VM.
     * This allows advanced manipulation of the Lua environment.
     *
     * @return the Lua globals, or null if not initialized
     */
    public Globals getGlobals() {
        return plugin.getGlobals();
    }
    
    /**
     * Gets all custom functions that have been registered.
     *
     * @return map of function names to their implementations
     */
    public Map<String, LuaValue> getCustomFunctions() {
        return customFunctions;
    }
    
    /**
     * Reloads all Lua scripts.
     * Other plugins can call this to trigger a reload of LuaMine scripts.
     */
    public void reloadScripts() {
        plugin.reloadScripts();
    }
}
