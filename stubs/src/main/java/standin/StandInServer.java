/*
 * Stand-in for the Paper server: a console server that loads the plugin jars in its plugins/ folder
 * as the real server does and runs each line typed on standard input. Not the real server.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Console lines: {@code chrono ...} runs as the console, which holds every permission;
 * {@code as <player> chrono ...} runs as an online player; {@code op <player>} gives a player the
 * plugins' {@code default: op} nodes and {@code perm <player> <node>} one node; {@code tab <line>}
 * prints what the command's tab completer answers; {@code click <player> <slot>} clicks in the
 * player's open inventory; {@code stop} disables the plugins and exits. Any other line is
 * dispatched as a console command.
 */
public class StandInServer implements Server {

    private final File folder;
    private final PrintStream out;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, r -> daemon(r, "Async task"));
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, OnlinePlayer> players = new ConcurrentHashMap<>();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(Component message) { print(plain(message)); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    private final BukkitScheduler scheduler = new BukkitScheduler() {
        @Override
        public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
            Future<?> f = main.schedule(guarded(task), Math.max(0, delay) * 50, TimeUnit.MILLISECONDS);
            return () -> f.cancel(false);
        }

        @Override
        public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
            // A period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException
            // here, whereas Paper treats a period of zero as one tick and a negative period as a
            // single run.
            Future<?> f = async.scheduleAtFixedRate(guarded(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
            return () -> f.cancel(false);
        }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Only these three worlds ever exist here, whatever the server settings say; on Paper the
        // world names come from the server configuration.
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.put(name, new World(name));
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".");
        StandInServer server = new StandInServer(folder, System.out);
        // Jars load in whatever order listFiles returns them, with none of the ordering by
        // declared dependencies that Paper applies.
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars != null ? jars : new File[0]) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        server.print("[Server] Ready. Type a command, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.run(line);
        server.stop();
    }

    /** Reads plugin.yml from the loader, creates the main class and enables it on the main thread. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { yml = new Yaml().load(in); }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), loader, logger(name));
        ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet()
                .forEach(c -> commands.put(c.toLowerCase(), new PluginCommand(c)));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of()))
                .forEach((node, p) -> permissionDefaults.put(node, String.valueOf(p.get("default"))));
        plugins.put(name, plugin);
        onMain(() -> {
            print("[Server] Enabling " + name + " v" + yml.get("version"));
            plugin.onEnable();
        });
    }

    /** Disables every plugin on the main thread, then stops the scheduler. */
    public void stop() {
        // Plugins are disabled here in the order they were loaded, whereas Bukkit disables them in
        // reverse order.
        onMain(() -> plugins.forEach((name, plugin) -> {
            print("[Server] Disabling " + name);
            plugin.onDisable();
        }));
        main.shutdownNow();
        async.shutdownNow();
    }

    /** Runs one console line on the main thread and returns what was printed meanwhile. */
    public List<String> run(String line) {
        int from = lines.size();
        onMain(() -> handle(line.stripLeading()));
        synchronized (lines) { return new ArrayList<>(lines.subList(from, lines.size())); }
    }

    /** Every line printed since the server started. */
    public List<String> output() {
        synchronized (lines) { return new ArrayList<>(lines); }
    }

    private void handle(String line) {
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "" -> { }
            case "as" -> dispatchCommand(player(w[1]), w[2]);
            case "op" -> {
                player(w[1]).op = true;
                print("[Server] Made " + w[1] + " a server operator");
            }
            case "perm" -> {
                player(w[1]).granted.add(w[2]);
                print("[Server] Gave " + w[1] + " " + w[2]);
            }
            case "tab" -> print("[Server] " + complete(line.substring(4)));
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
            default -> dispatchCommand(console, line);
        }
    }

    private List<String> complete(String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null || words.length < 2) return List.of();
        return command.getTabCompleter().onTabComplete(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void click(OnlinePlayer player, int slot) {
        if (player.open == null) { print("[Server] " + player.name + " has no inventory open"); return; }
        InventoryClickEvent event = new InventoryClickEvent(player, player.open, slot);
        pluginManager.callEvent(event);
        print("[Server] " + player.name + " clicked slot " + slot + ": " + (event.isCancelled() ? "cancelled" : "not cancelled"));
    }

    private OnlinePlayer player(String name) {
        return players.computeIfAbsent(name, OnlinePlayer::new);
    }

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
    @Override public CommandSender getConsoleSender() { return console; }

    /** A plugin's command runs through its executor; any other line is logged as the server would. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A command with no executor set is only logged here, whereas Paper passes it to the
        // owning plugin's onCommand. An unknown command is also logged and returns true, where
        // Paper tells the sender it is unknown and returns false.
        if (command == null || command.getExecutor() == null) {
            print("[Server] " + sender.getName() + " issued server command: /" + commandLine);
            return true;
        }
        // The command's plugin.yml permission is not checked before the executor runs, and a false
        // result sends no usage message, unlike Paper.
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void print(String line) {
        lines.add(line);
        out.println(line);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void onMain(Runnable task) {
        try {
            main.submit(task).get();
        } catch (ExecutionException e) {
            print("[Server] Error: " + e.getCause());
            e.getCause().printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                print("[Server] A scheduled task threw " + t);
            }
        };
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + name + "] " + r.getMessage() + (r.getThrown() != null ? " (" + r.getThrown() + ")" : ""));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** A player who is online once a console line names them. */
    private class OnlinePlayer implements Player {
        private final String name;
        private final Set<String> granted = ConcurrentHashMap.newKeySet();
        private volatile boolean op;
        private Inventory open;

        OnlinePlayer(String name) { this.name = name; }

        @Override public String getName() { return name; }
        @Override public void sendMessage(Component message) { print("[" + name + "] " + plain(message)); }

        @Override
        public boolean hasPermission(String node) {
            if (granted.contains(node)) return true;
            // Only the exact text "not op" counts as not-op here. Paper also reads spellings such
            // as "notop" or "!op" that way, but this switch sends them to the op branch.
            return switch (permissionDefaults.getOrDefault(node, "op")) {
                case "true" -> true;
                case "false" -> false;
                case "not op" -> !op;
                default -> op;
            };
        }

        /** Prints the title, then each filled slot with its item's name and lore. */
        @Override
        public void openInventory(Inventory inventory) {
            open = inventory;
            print("[" + name + "] opened " + plain(inventory.title()) + " (" + inventory.getSize() + " slots)");
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item == null) continue;
                Component display = item.getItemMeta().displayName();
                print("  slot " + slot + ": " + item.getType() + (display != null ? " " + plain(display) : ""));
                item.getItemMeta().lore().forEach(l -> print("      " + plain(l)));
            }
        }
    }
}
