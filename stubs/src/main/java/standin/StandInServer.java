// Stand-in for a Paper 1.21.1 server, not the real one: it loads plugin jars or folders, ticks 20
// times a second, and plays the players' part from console lines (see README.md for the verbs).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.help.GenericCommandHelpTopic;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {

    /** Read by reflection under this name, as on a real server. */
    private final SimpleCommandMap commandMap = new SimpleCommandMap();

    private final File root;
    private final PrintStream out;
    private final Logger logger;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final List<HelpTopic> helpTopics = new CopyOnWriteArrayList<>();
    private final HelpMap helpMap = helpTopics::add;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> ops = Collections.synchronizedSet(new HashSet<>());
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private volatile boolean running = true;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { out.println(message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
    };

    /** A server whose working folder is root; everything it shows goes to out. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.logger = newLogger("");
        this.scheduler = new StandInScheduler(logger);
        this.pluginManager = new StandInPluginManager(logger);
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new StandInWorld(this, name));
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.start(Arrays.stream(args).map(File::new).toList());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        // The main thread: one tick every 50 ms, with at most one console line handled per tick.
        while (server.running) {
            long next = System.currentTimeMillis() + 50;
            String line = lines.poll();
            if (line != null) server.handle(line);
            server.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** Loads every plugin jar or folder with one class loader, enables them in order, then fires ServerLoadEvent. */
    public void start(List<File> pluginFiles) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (File file : pluginFiles) urls.add(file.toURI().toURL());
        // All plugins share one class loader, load in argument order and never get onLoad, while a
        // real server gives each its own loader, orders them by depend and softdepend, and calls
        // onLoad first.
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
        for (File file : pluginFiles) {
            Map<String, Object> description = readPluginYml(file);
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(name, new File(root, "plugins/" + name), newLogger("[" + name + "] "));
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.get("commands");
            if (commands != null) {
                // Only description, usage and permission are read, so aliases and
                // permission-message from plugin.yml are ignored, though a real server registers
                // and uses them.
                commands.forEach((label, values) -> {
                    PluginCommand command = new PluginCommand(label);
                    if (values != null) {
                        if (values.get("description") != null) command.setDescription(values.get("description").toString());
                        if (values.get("usage") != null) command.setUsage(values.get("usage").toString());
                        if (values.get("permission") != null) command.setPermission(values.get("permission").toString());
                    }
                    commandMap.register(name, command);
                    helpTopics.add(new GenericCommandHelpTopic(command));
                });
            }
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) {
            logger.info("Enabling " + plugin.getClass().getName());
            // An exception from onEnable ends start here and leaves later plugins disabled, while
            // Bukkit logs it and disables only the failing plugin.
            plugin.onEnable();
        }
        callEvent(new ServerLoadEvent());
        logger.info("Done: " + plugins.size() + " plugin(s) enabled");
    }

    private static Map<String, Object> readPluginYml(File file) throws Exception {
        if (file.isDirectory()) {
            try (InputStream in = Files.newInputStream(new File(file, "plugin.yml").toPath())) {
                return new Yaml().load(in);
            }
        }
        try (JarFile jar = new JarFile(file); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
            return new Yaml().load(in);
        }
    }

    /** Disables every plugin, last enabled first, and ends the main loop. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            logger.info("Disabling " + plugins.get(i).getClass().getName());
            try {
                plugins.get(i).onDisable();
            } catch (Exception e) {
                logger.severe("Error disabling " + plugins.get(i).getClass().getName() + ": " + e);
            }
        }
        // The listeners and scheduled tasks of the disabled plugins stay registered, whereas
        // Bukkit unregisters a plugin's listeners and cancels its tasks when it disables the
        // plugin.
        plugins.clear();
        running = false;
    }

    /** Runs the scheduled tasks that are due. */
    public void tick() {
        scheduler.tick();
    }

    /** Handles one console line: a verb below, or else a command run by the console. */
    public void handle(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) return;
        try {
            switch (a[0]) {
                case "stop" -> stop();
                case "help" -> helpTopics.forEach(t -> out.println(t.getName() + ": " + t.getShortText()));
                case "op" -> { ops.add(a[1].toLowerCase(Locale.ROOT)); out.println("Made " + a[1] + " a server operator"); }
                case "deop" -> { ops.remove(a[1].toLowerCase(Locale.ROOT)); out.println("Made " + a[1] + " no longer a server operator"); }
                case "join" -> {
                    StandInPlayer player = new StandInPlayer(this, a[1], spawn(worlds.get("world")));
                    players.put(a[1].toLowerCase(Locale.ROOT), player);
                    // This fixed line is printed before the event, so a join message set by a
                    // handler is never shown, whereas a real server broadcasts the event's
                    // message.
                    out.println(a[1] + " joined the game");
                    callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    callEvent(new PlayerQuitEvent(player(a[1])));
                    players.remove(a[1].toLowerCase(Locale.ROOT));
                    // As with join, the event's quit message is ignored and this fixed line is
                    // printed instead.
                    out.println(a[1] + " left the game");
                }
                case "cmd" -> dispatchCommand(player(a[1]), rest(line, 2));
                case "tab" -> {
                    String[] words = rest(line, 2).split(" ", -1);
                    Command command = commandMap.getCommand(words[0]);
                    List<String> completions = command == null ? List.of()
                            : command.tabComplete(player(a[1]), words[0], Arrays.copyOfRange(words, 1, words.length));
                    out.println("[" + a[1] + "] completions: " + completions);
                }
                case "chat" -> chat(player(a[1]), rest(line, 2));
                // The block stays as it was even when the event is not cancelled, whereas a real
                // server breaks it afterwards.
                case "break" -> callEvent(new BlockBreakEvent(block(a), player(a[1])));
                case "place" -> {
                    StandInWorld.StandInBlock block = block(a);
                    // The block is set before the event, as on a real server, but a cancelled
                    // event leaves it placed here, whereas Bukkit restores the block.
                    block.place(material(a[5]));
                    callEvent(new BlockPlaceEvent(block, player(a[1])));
                }
                case "interact" -> callEvent(new PlayerInteractEvent(player(a[1]), Action.valueOf(a[2].toUpperCase(Locale.ROOT))));
                case "hit" -> callEvent(new EntityDamageByEntityEvent(entity(a[1]), entity(a[2])));
                case "die" -> callEvent(new PlayerDeathEvent(player(a[1])));
                case "respawn" -> callEvent(new PlayerRespawnEvent(player(a[1])));
                case "kill" -> callEvent(new EntityDeathEvent((StandInEntity) entity(a[1])));
                case "weather" -> callEvent(new WeatherChangeEvent(world(a[1]), a[2].equals("rain")));
                case "world" -> {
                    StandInPlayer player = player(a[1]);
                    World from = player.getWorld();
                    player.location = spawn(world(a[2]));
                    callEvent(new PlayerChangedWorldEvent(player, from));
                }
                case "sneak" -> callEvent(new PlayerToggleSneakEvent(player(a[1]), a[2].equals("on")));
                case "click" -> {
                    StandInPlayer player = player(a[1]);
                    int slot = Integer.parseInt(a[2]);
                    InventoryClickEvent event = new InventoryClickEvent(player, slot, player.inventory.slots[slot]);
                    callEvent(event);
                    out.println("[" + a[1] + "] click " + (event.isCancelled() ? "cancelled" : "allowed"));
                }
                case "mend" -> callEvent(new PlayerItemMendEvent(player(a[1]), a.length > 2 ? new ItemStack(material(a[2]), 1) : null));
                case "pickup" -> callEvent(new EntityPickupItemEvent(player(a[1]), droppedItem(a)));
                case "drop" -> callEvent(new PlayerDropItemEvent(player(a[1]), droppedItem(a)));
                default -> dispatchCommand(console, line);
            }
        } catch (RuntimeException e) {
            out.println("Cannot do '" + line.trim() + "': " + e);
        }
    }

    /** Fires the chat event on a thread of its own, as a real server does, and ticks until it is done. */
    private void chat(StandInPlayer player, String message) {
        Thread thread = new Thread(() -> fireChat(player, message, true), "Async Chat Thread");
        thread.setDaemon(true);
        thread.start();
        try {
            while (thread.isAlive()) {
                tick();
                thread.join(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void fireChat(StandInPlayer player, String message, boolean async) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(async, player, message);
        callEvent(event);
        // The broadcast uses the player's name and the original message, so changes a handler
        // makes to the event's message, format or recipients have no effect, unlike on a real
        // server.
        if (!event.isCancelled()) broadcastMessage("<" + player.getName() + "> " + message);
    }

    /**
     * No thread check is made, unlike Bukkit, which throws when an asynchronous event is fired
     * from the main thread or a synchronous one from another thread.
     */
    private void callEvent(Event event) {
        pluginManager.callEvent(event);
    }

    private static String rest(String line, int words) {
        return line.stripLeading().split("\\s+", words + 1)[words];
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    private World world(String name) {
        World world = worlds.get(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("no material " + name);
        return material;
    }

    /** An online player of that name, else a new mob of that entity type at the world's spawn. */
    private Entity entity(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player != null) return player;
        return new StandInEntity(this, EntityType.valueOf(name.toUpperCase(Locale.ROOT)).name(), spawn(worlds.get("world")));
    }

    /** The block at a[2] a[3] a[4] in the world of player a[1]. */
    private StandInWorld.StandInBlock block(String[] a) {
        return (StandInWorld.StandInBlock) player(a[1]).getWorld()
                .getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
    }

    /** An item entity of material a[2] and amount a[3] beside player a[1]. */
    private StandInItem droppedItem(String[] a) {
        return new StandInItem(this, new ItemStack(material(a[2]), Integer.parseInt(a[3])), player(a[1]).getLocation());
    }

    private static Location spawn(World world) {
        return new Location(world, 0.5, 64, 0.5, 90f, 0f);
    }

    void print(String text) {
        out.println(text);
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    void removePlayer(StandInPlayer player) {
        players.values().remove(player);
    }

    private Logger newLogger(String prefix) {
        Logger log = new Logger(prefix, null) {};
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { out.println("[" + record.getLevel() + "] " + prefix + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    /* ====== Server ====== */

    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public HelpMap getHelpMap() { return helpMap; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public String getVersion() { return "1.21.1-StandIn (MC: 1.21.1)"; }
    @Override public Logger getLogger() { return logger; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    /**
     * Every online player gets the message, with no check of the bukkit.broadcast.user permission
     * that a real server sends broadcasts through.
     */
    @Override
    public int broadcastMessage(String message) {
        console.sendMessage(message);
        players.values().forEach(p -> p.sendMessage(message));
        return players.size();
    }

    /** Runs a command line for the sender; when the command returns false the sender sees its usage. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split(" ");
        Command command = commandMap.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"help\" for help.");
            return false;
        }
        if (!command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage());
        }
        return true;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }
}
