package org.ValreVia;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ValreVia.commands.ReloadCommand;
import org.ValreVia.listeners.GameListeners;
import org.ValreVia.listeners.ServerLoadListener;
import org.ValreVia.modules.PlayerModule;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.help.GenericCommandHelpTopic;
import org.bukkit.help.HelpTopic;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Bukkit plugin that owns the Lua runtime. Each script load replaces the whole Globals, while
 * commands registered from Lua survive reloads and are only removed from the command map on
 * disable.
 */
public class Main extends JavaPlugin {

    private Globals globals;

    private LuaSafeExec safeExec;
    private ServerLoadListener serverLoadListener;

    // Centralized tracking of scheduled tasks so they can be cancelled on disable / reload
    private final CopyOnWriteArrayList<BukkitTask> scheduledTasks = new CopyOnWriteArrayList<>();

    /** Lua-registered commands, keyed by lowercase name, so we can update or remove them. */
    private final Map<String, DynamicCommand> dynamicCommands = new LinkedHashMap<>();

    @Override
    public void onEnable() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        LuaMineAPI.init(this);

        serverLoadListener = new ServerLoadListener(this);
        Bukkit.getPluginManager().registerEvents(serverLoadListener, this);

        if (this.getCommand("valrevia") != null) {
            this.getCommand("valrevia").setExecutor(new ReloadCommand(this));
        }

        Bukkit.getPluginManager().registerEvents(new GameListeners(this), this);

        getLogger().info("LuaMine enabled! Scripts will load once the server has fully started.");
    }

    @Override
    public void onDisable() {
        // Each cancel is guarded so one failing task cannot stop the rest from being cancelled.
        for (BukkitTask task : scheduledTasks) {
            try {
                task.cancel();
            } catch (Exception ignored) {}
        }
        scheduledTasks.clear();

        // Unregister dynamic commands so they disappear from the client's command tree too.
        if (!dynamicCommands.isEmpty()) {
            for (DynamicCommand cmd : dynamicCommands.values()) {
                forceUnregister(cmd);
            }
            dynamicCommands.clear();
            syncCommandsQuietly();
        }
    }

    public Globals getGlobals() { return globals; }
    public LuaSafeExec getSafeExec() { return safeExec; }

    /** Track any scheduled LuaMine task so it can be cancelled on disable / reload. */
    public void registerScheduledTask(BukkitTask task) {
        // Null is ignored. Finished tasks stay in the list until the next reload or disable clears
        // it.
        if (task != null) scheduledTasks.add(task);
    }

    /** 4-arg overload, without a tab completer. */
    public void registerOrUpdateCommand(String name, LuaValue function, String description, String usage) {
        registerOrUpdateCommand(name, function, description, usage, null);
    }

    /** 5-arg overload, without a permission. */
    public void registerOrUpdateCommand(String name, LuaValue function, String description, String usage, LuaValue tabCompleteFunction) {
        registerOrUpdateCommand(name, function, description, usage, tabCompleteFunction, null);
    }

    /**
     * Register or update a Lua-provided command. {@code permission} may be {@code null} or empty to
     * leave the command open; a non-empty node is registered (OP default) and required for the command.
     */
    public void registerOrUpdateCommand(String name, LuaValue function, String description, String usage, LuaValue tabCompleteFunction, String permission) {
        // A null name or function is dropped without a log line.
        if (name == null || function == null) return;

        if (permission != null && !permission.isEmpty()) {
            ensurePermissionRegistered(permission);
        }

        // Locale.ROOT keeps the key independent of the server locale, so "Foo" and "foo" always
        // map to the same entry.
        String key = name.toLowerCase(Locale.ROOT);
        DynamicCommand existing = dynamicCommands.get(key);
        // The update path never re-registers. An empty description or usage keeps the old text,
        // but the tab completer and permission are always overwritten, so null clears them.
        if (existing != null) {
            // Update in place: the Bukkit Command entry stays valid, we just swap its behaviour.
            existing.setFunction(function);
            existing.setTabCompleteFunction(tabCompleteFunction);
            if (description != null && !description.isEmpty()) existing.setDescription(description);
            if (usage != null && !usage.isEmpty()) existing.setUsage(usage);
            existing.setPermission(permission != null && !permission.isEmpty() ? permission : null);
            addHelpTopic(existing);
            syncCommandsQuietly();
            getLogger().info("[LuaMine] Updated command: /" + name);
            return;
        }

        CommandMap map = getCommandMap();
        if (map == null) {
            getLogger().warning("[LuaMine] Cannot register command '" + name + "' - command map not available");
            return;
        }

        DynamicCommand cmd = new DynamicCommand(name, this);
        cmd.setFunction(function);
        cmd.setTabCompleteFunction(tabCompleteFunction);
        if (description != null && !description.isEmpty()) cmd.setDescription(description);
        if (usage != null && !usage.isEmpty()) cmd.setUsage(usage);
        if (permission != null && !permission.isEmpty()) cmd.setPermission(permission);

        // The "luamine" fallback prefix also makes the command reachable as /luamine:name.
        map.register("luamine", cmd);
        addHelpTopic(cmd);
        dynamicCommands.put(key, cmd);
        syncCommandsQuietly();
        getLogger().info("[LuaMine] Registered command: /" + name);
    }

    /**
     * Register a help topic for the given command so it appears in /help.
     * The topic is registered once; later updates keep the existing topic.
     */
    private void addHelpTopic(DynamicCommand cmd) {
        if (cmd.helpTopic != null) return;
        try {
            HelpTopic topic = new GenericCommandHelpTopic(cmd);
            Bukkit.getHelpMap().addTopic(topic);
            cmd.helpTopic = topic;
        } catch (Exception ignored) {
            // The command still works, it just won't appear in /help.
        }
    }

    /**
     * Remove a Bukkit Command from the command map, including any entries left in its
     * knownCommands table. Used when the plugin is disabling.
     */
    private void forceUnregister(Command cmd) {
        CommandMap map = getCommandMap();
        if (map == null) return;
        try {
            cmd.unregister(map);
        } catch (Exception ignored) {
        }
        try {
            Field kf = SimpleCommandMap.class.getDeclaredField("knownCommands");
            kf.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Command> known = (Map<String, Command>) kf.get(map);
            // Matching by identity removes every label bound to this instance, such as "name" and
            // "luamine:name". Another plugin's command under the same label is left alone.
            known.entrySet().removeIf(e -> e.getValue() == cmd);
        } catch (Exception ignored) {
        }
    }

    /**
     * Register the permission node, defaulting to OP, if the server does not already know about it.
     */
    private void ensurePermissionRegistered(String node) {
        try {
            if (Bukkit.getPluginManager().getPermission(node) == null) {
                Bukkit.getPluginManager().addPermission(
                        new Permission(node, PermissionDefault.OP));
            }
        } catch (IllegalArgumentException ignored) {
            // Already registered; harmless.
        }
    }

    /**
     * Retrieve the server's CommandMap using reflection.
     */
    public CommandMap getCommandMap() {
        try {
            // getDeclaredField only looks at the concrete server class, not its superclasses. If
            // the field is not found there, null is returned and new registrations are skipped
            // with a warning.
            Field f = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            f.setAccessible(true);
            return (CommandMap) f.get(Bukkit.getServer());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the running server ships Paper's Brigadier {@code Commands} API.
     */
    private static final boolean MODERN_PAPER_BRIGADIER =
            classExists("io.papermc.paper.command.brigadier.Commands");

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Call {@code Server.syncCommands()} reflectively when it exists, so connected clients see
     * command changes.
     *
     * <p>On Paper builds that ship the Brigadier command API the call is scheduled onto the next
     * server tick; otherwise it runs synchronously.
     */
    private void syncCommandsQuietly() {
        if (MODERN_PAPER_BRIGADIER) {
            try {
                // Bukkit refuses to schedule for a disabled plugin, as during onDisable. The
                // resulting runtime exception drops into the synchronous call below.
                Bukkit.getScheduler().runTask(this, this::doSyncCommands);
                return;
            } catch (Exception ignored) {
                // Fall through to a synchronous call.
            }
        }
        doSyncCommands();
    }

    private void doSyncCommands() {
        try {
            Object server = Bukkit.getServer();
            Method m = server.getClass().getMethod("syncCommands");
            m.invoke(server);
        } catch (Exception ignored) {
            // Server has no syncCommands method.
        }
    }

    /**
     * Commands stay registered and only lose their Lua callbacks. A script that registers the same
     * name again after the reload therefore takes the in-place update path.
     */
    private void clearDynamicScriptState() {
        for (BukkitTask task : scheduledTasks) {
            try { task.cancel(); } catch (Exception ignored) {}
        }
        scheduledTasks.clear();

        for (DynamicCommand cmd : dynamicCommands.values()) {
            cmd.setFunction(null);
            cmd.setTabCompleteFunction(null);
        }

        if (!dynamicCommands.isEmpty()) {
            syncCommandsQuietly();
        }
    }

    public void reloadScripts() {
        loadScripts();
        callMain();
    }

    public void callMain() {
        try {
            if (globals == null) return;
            LuaValue mainFunc = globals.get("main");
            // A missing global comes back as NIL rather than null, hence isnil.
            if (!mainFunc.isnil()) {
                if (safeExec != null) safeExec.resetBudget();
                mainFunc.call();
            }
        } catch (Exception e) {
            getLogger().warning("Error calling main(): " + e.getMessage());
        }
    }

    public void callLuaFunction(String functionName, Object... args) {
        try {
            if (globals == null) return;
            LuaValue func = globals.get(functionName);
            if (!func.isnil()) {
                LuaValue[] luaArgs = new LuaValue[args.length];

                for(int i=0; i<args.length; i++) {
                    // Players go through PlayerModule so scripts see the same wrapper as
                    // elsewhere. Every other value uses luaj's generic coercion.
                    if (args[i] instanceof Player) {
                        luaArgs[i] = PlayerModule.wrapPlayer((Player) args[i]);
                    } else {
                        luaArgs[i] = CoerceJavaToLua.coerce(args[i]);
                    }
                }

                // Each call gets a fresh execution budget.
                if (safeExec != null) safeExec.resetBudget();

                if (args.length == 0) {
                    func.call();
                } else if (args.length == 1) {
                    func.call(luaArgs[0]);
                } else {
                    // Two or more arguments need invoke with a varargs list, since call only has
                    // fixed-arity overloads.
                    func.invoke(LuaValue.varargsOf(luaArgs));
                }
            }
        } catch (Exception ex) {
            getLogger().warning("Error calling Lua function " + functionName + ": " + ex.getMessage());
        }
    }

    /* ====== SCRIPT LOADING ====== */
    private void loadScripts() {
        // Old tasks are cancelled before the new Globals exist, so nothing scheduled by the
        // previous load runs afterwards.
        clearDynamicScriptState();

        try {
            globals = JsePlatform.standardGlobals();

            // Install the safe-exec layer before any script runs.
            safeExec = LuaSafeExec.install(globals);

            LuaValue packageTable = globals.get("package");
            LuaValue loadedTable = packageTable.get("loaded");

            // Expose the bundled standard libs both as globals (already there via JsePlatform) and
            // under require("math") / require("string").
            LuaValue mathLib = globals.get("math");
            if (!mathLib.isnil()) loadedTable.set("math", mathLib);

            LuaValue stringLib = globals.get("string");
            if (!stringLib.isnil()) loadedTable.set("string", stringLib);

            // Remove the os, io and luajava libraries so scripts cannot touch files, processes or
            // Java classes.
            globals.set("os", LuaValue.NIL);
            globals.set("io", LuaValue.NIL);
            globals.set("luajava", LuaValue.NIL);
            // Clearing package.loaded as well matters, because otherwise require("os") or
            // require("io") would still hand back the library.
            loadedTable.set("os", LuaValue.NIL);
            loadedTable.set("io", LuaValue.NIL);
            loadedTable.set("luajava", LuaValue.NIL);
            // require keeps its preload and Lua-file searchers only, so it cannot load a Java class
            // by name, such as the os library's class.
            packageTable.set("searchers", LuaValue.listOf(new LuaValue[] {
                    globals.package_.preload_searcher, globals.package_.lua_searcher }));

            MinecraftLib minecraftLib = new MinecraftLib(this);
            // require("Minecraft") returns the table stored in package.loaded:
            //     local Minecraft = require("Minecraft")
            LuaValue minecraftValue = minecraftLib.call(LuaValue.valueOf("Minecraft"), globals);
            loadedTable.set("Minecraft", minecraftValue);

            // require("json") returns a JSON codec. Wrapped in a try/catch so the plugin still boots
            // when its backing library is absent from the classpath.
            try {
                loadedTable.set("json", new JsonModule(this).build());
            } catch (NoClassDefFoundError ncd) {
                getLogger().warning("[LuaMine] json library unavailable (Gson not found on classpath) - require(\"json\") will not work.");
            }

            globals.set("isServerLoaded", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // The flag is read from the listener at call time, not captured when scripts
                    // load.
                    return LuaValue.valueOf(Main.this.serverLoadListener.isLoaded());
                }
            });

            // Custom entries are applied after the built-ins. A custom function or module with a
            // built-in name, such as "Minecraft" or "json", replaces it.
            if (LuaMineAPI.get() != null) {
                for (Map.Entry<String, LuaValue> entry : LuaMineAPI.get().getCustomFunctions().entrySet()) {
                    globals.set(entry.getKey(), entry.getValue());
                }
                for (Map.Entry<String, LuaValue> entry : LuaMineAPI.get().getCustomModules().entrySet()) {
                    loadedTable.set(entry.getKey(), entry.getValue());
                }
            }

            File scriptsDir = new File(getDataFolder(), "scripts");
            // The example is written only when the directory is first created. Deleting it later
            // does not bring it back.
            if (!scriptsDir.exists()) {
                scriptsDir.mkdirs();
                saveResource("scripts/example.lua", false);
            }

            File[] files = scriptsDir.listFiles();
            int count = 0;

            if (files != null) {
                // Deterministic load order by file name; `listFiles` has no guaranteed order.
                Arrays.sort(files, Comparator.comparing(File::getName));
                for (File file : files) {
                    // Subdirectories are skipped, and the suffix check is case-sensitive, so
                    // "x.LUA" is not loaded.
                    if (file.isFile() && file.getName().endsWith(".lua")) {
                        try {
                            getLogger().info("Loading script: " + file.getName());
                            LuaValue chunk = globals.loadfile(file.getAbsolutePath());
                            // Reset before running the chunk so load-time work gets a full budget.
                            if (safeExec != null) safeExec.resetBudget();
                            chunk.call();
                            count++;
                        } catch (Exception e) {
                            getLogger().severe("ERROR in script " + file.getName());
                            // getMessage may be null; String.valueOf turns that into "null"
                            // instead of throwing.
                            getLogger().severe(String.valueOf(e.getMessage()));
                        }
                    }
                }
            }

            getLogger().info("Total scripts loaded: " + count);

        } catch (Exception ex) {
            getLogger().severe("Critical error initializing Lua!");
            ex.printStackTrace();
        }
    }
}
