/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * ConsoleServer: loads the plug-in named by plugin.yml on the class path into a fresh stand-in
 * server and drives it with console lines (players joining, running commands, clicking in
 * windows, time passing). Every outside effect becomes a tagged output line. Usable from tests
 * (start / run / stop) or as a program reading lines from standard input.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Each start calls PlaceholderRegistry.clear, installs a new StubServer as Bukkit's server and
 * registers a PlaceholderAPI entry before building the main class named in plugin.yml through its
 * no-arg constructor. It then calls init and onEnable in that order; if onEnable throws, the error
 * is logged, the plug-in is disabled and its commands are removed from the server. run notes the
 * current output size, skips blank and "#" lines, and routes the line: one starting with "/" runs
 * as a console command, a known verb goes to its helper, and "<name> /command" runs as that
 * player. A RuntimeException becomes an ERROR line, and run returns only the lines added after
 * that mark. disable always cancels the plug-in's tasks and unregisters its listeners, but runs
 * onDisable only while the plug-in is enabled, so onDisable runs at most once.
 */
public final class ConsoleServer {
    private static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private final StubServer server;
    private final JavaPlugin plugin;
    private boolean enabled;
    private boolean stopped;

    private ConsoleServer(StubServer server, JavaPlugin plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    // ---- lifecycle ----

    /** Starts a fresh server with the plug-in from the class path and enables it. */
    public static ConsoleServer start(File dataFolder) {
        return start(dataFolder, null);
    }

    /** As start(File); liveOutput (may be null) also receives each output line as it appears. */
    public static ConsoleServer start(File dataFolder, Consumer<String> liveOutput) {
        PlaceholderRegistry.clear();
        StubServer server = new StubServer(liveOutput);
        server.captureApiLogging();
        Bukkit.setServer(server);

        ClassLoader loader = classLoader();
        PluginDescriptionFile description = readDescription(loader);
        server.addPlugin(new NamedPlugin(server, "PlaceholderAPI", "2.11.6",
                "me.clip.placeholderapi.PlaceholderAPIPlugin"));

        JavaPlugin plugin;
        try {
            Class<?> mainClass = Class.forName(description.getMain(), true, loader);
            plugin = mainClass.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            throw new IllegalStateException("Cannot create main class " + description.getMain(), exception);
        }
        plugin.init(dataFolder, description, server.createLogger(description.getName()));
        server.addPlugin(plugin);

        ConsoleServer console = new ConsoleServer(server, plugin);
        console.enable();
        return console;
    }

    private void enable() {
        enabled = true;
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getName() + " (Is it up to date?)", exception);
            disable();
            server.removeCommandsOf(plugin);
        }
    }

    private void disable() {
        if (enabled) {
            enabled = false;
            try {
                plugin.onDisable();
            } catch (RuntimeException | LinkageError exception) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                        + plugin.getName(), exception);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        server.getPluginManager().unregisterListeners(plugin);
    }

    /** Disables the plug-in (onDisable runs once); later lines are refused. */
    public void stop() {
        if (!stopped) {
            stopped = true;
            disable();
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ConsoleServer.class.getClassLoader();
    }

    private static PluginDescriptionFile readDescription(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            return new PluginDescriptionFile(in);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read plugin.yml", exception);
        }
    }

    // ---- accessors for tests ----

    /** The online player with that name, or null. */
    public StubPlayer player(String name) {
        return server.getPlayerExact(name);
    }

    /** Every output line so far. */
    public List<String> output() {
        return server.output(0);
    }

    /** Command lines the plug-in handed to Bukkit.dispatchCommand so far. */
    public List<String> dispatched() {
        return server.dispatched();
    }

    public boolean isStopped() {
        return stopped;
    }

    // ---- console lines ----

    /** Executes one console line and returns the output lines produced meanwhile. */
    public List<String> run(String line) {
        int mark = server.outputSize();
        String text = line == null ? "" : line.replace("\r", "").replace("\n", "");
        String trimmed = text.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return List.of();
        }
        try {
            if (stopped) {
                server.print("ERROR", "the server is stopped");
            } else {
                handle(text.stripLeading());
            }
        } catch (RuntimeException exception) {
            server.print("ERROR", exception.toString());
        }
        return server.output(mark);
    }

    private void handle(String line) {
        String[] words = line.strip().split("\\s+");
        String verb = words[0];
        if (verb.startsWith("/")) {
            Boolean known = server.executeCommand(server.getConsoleSender(), line.strip(), false);
            if (known == null) {
                server.getConsoleSender().sendMessage(UNKNOWN_COMMAND);
            }
            return;
        }
        switch (verb) {
            case "join" -> join(words);
            case "quit" -> {
                need(words, 2, "quit <name>");
                if (!server.quit(words[1])) {
                    server.print("ERROR", words[1] + " is not online");
                }
            }
            case "perm" -> {
                // "perm <name> -<node>" revokes the node (see StubPlayer.hasPermission).
                need(words, 3, "perm <name> [-]<node>");
                if (!server.grant(words[1], words[2])) {
                    server.print("ERROR", words[1] + " has never joined");
                }
            }
            case "tab" -> tab(line);
            case "click" -> click(words);
            case "drag" -> drag(words);
            case "gui" -> gui(words);
            case "inv" -> inv(words);
            case "papi" -> papi(line, words);
            case "wait" -> {
                need(words, 2, "wait <ticks>");
                server.getScheduler().advance(Long.parseLong(words[1]));
            }
            case "stop" -> stop();
            default -> {
                if (words.length >= 2 && words[1].startsWith("/")) {
                    playerCommand(words[0], line.strip().substring(words[0].length()).strip());
                } else {
                    server.print("ERROR", "unknown console line: " + line.strip());
                }
            }
        }
    }

    private static void need(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    private StubPlayer online(String name) {
        StubPlayer player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void join(String[] words) {
        need(words, 2, "join <name> [op]");
        if (server.getPlayerExact(words[1]) != null) {
            server.print("ERROR", words[1] + " is already online");
            return;
        }
        boolean op = words.length >= 3 && words[2].equalsIgnoreCase("op");
        StubPlayer player = server.join(words[1], op);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void playerCommand(String name, String commandLine) {
        StubPlayer player = online(name);
        if (server.executeCommand(player, commandLine, false) == null) {
            player.sendMessage(UNKNOWN_COMMAND);
        }
    }

    /** "tab <name|console> /<command> <args>"; a trailing space completes an empty argument. */
    private void tab(String line) {
        String rest = line.substring("tab".length()).stripLeading();
        int space = rest.indexOf(' ');
        if (space < 0) {
            throw new IllegalArgumentException("usage: tab <name|console> /<command> [args]");
        }
        String who = rest.substring(0, space);
        String commandLine = rest.substring(space + 1).stripLeading();
        CommandSender sender = who.equalsIgnoreCase("console") ? server.getConsoleSender() : online(who);
        String tag = "TAB " + sender.getName();
        List<String> completions = server.tabComplete(sender, commandLine);
        if (completions == null) {
            server.print(tag, "unknown command");
        } else if (completions.isEmpty()) {
            server.print(tag, "(none)");
        } else {
            server.print(tag, String.join(", ", completions));
        }
    }

    private void click(String[] words) {
        need(words, 3, "click <name> <raw slot>");
        StubPlayer player = online(words[1]);
        int slot = Integer.parseInt(words[2]);
        InventoryView view = player.getOpenView();
        if (view == null) {
            server.print("CLICK " + player.getName(), "no inventory open");
            return;
        }
        InventoryClickEvent event = server.getPluginManager().callEvent(new InventoryClickEvent(view, slot));
        server.print("CLICK " + player.getName(), "slot " + slot + " cancelled=" + event.isCancelled());
    }

    private void drag(String[] words) {
        need(words, 3, "drag <name> <raw slot>...");
        StubPlayer player = online(words[1]);
        Set<Integer> slots = new LinkedHashSet<>();
        for (int i = 2; i < words.length; i++) {
            slots.add(Integer.parseInt(words[i]));
        }
        InventoryView view = player.getOpenView();
        if (view == null) {
            server.print("DRAG " + player.getName(), "no inventory open");
            return;
        }
        InventoryDragEvent event = server.getPluginManager().callEvent(new InventoryDragEvent(view, slots));
        List<String> numbers = new ArrayList<>();
        slots.forEach(slot -> numbers.add(String.valueOf(slot)));
        server.print("DRAG " + player.getName(), "slots " + String.join(",", numbers)
                + " cancelled=" + event.isCancelled());
    }

    private void gui(String[] words) {
        need(words, 2, "gui <name>");
        StubPlayer player = online(words[1]);
        String tag = "GUI " + player.getName();
        InventoryView view = player.getOpenView();
        if (view == null) {
            server.print(tag, "no inventory open");
            return;
        }
        Inventory top = view.getTopInventory();
        server.print(tag, view.getTitle() + " (" + top.getSize() + " slots)");
        printSlots(tag, top);
    }

    private void inv(String[] words) {
        need(words, 2, "inv <name>");
        StubPlayer player = online(words[1]);
        String tag = "INV " + player.getName();
        if (!printSlots(tag, player.getInventory())) {
            server.print(tag, "empty");
        }
    }

    /** Prints each non-empty slot; false when all are empty. */
    private boolean printSlots(String tag, Inventory inventory) {
        boolean any = false;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                server.print(tag, "slot " + slot + ": " + describe(item));
                any = true;
            }
        }
        return any;
    }

    /** "MATERIAL xN name="..." lore=["...", "..."] enchanted=true|false". */
    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        boolean enchanted = false;
        if (meta != null) {
            if (meta.hasDisplayName()) {
                text.append(" name=\"").append(meta.getDisplayName()).append('"');
            }
            if (meta.hasLore()) {
                List<String> quoted = new ArrayList<>();
                meta.getLore().forEach(lore -> quoted.add("\"" + lore + "\""));
                text.append(" lore=[").append(String.join(", ", quoted)).append(']');
            }
            enchanted = meta.hasEnchants();
        }
        return text.append(" enchanted=").append(enchanted).toString();
    }

    private void papi(String line, String[] words) {
        need(words, 2, "papi <name> <text>");
        String afterVerb = line.strip().substring("papi".length()).stripLeading();
        String text = afterVerb.substring(words[1].length());
        text = text.startsWith(" ") ? text.substring(1) : text;
        OfflinePlayer player = server.getOfflinePlayer(words[1]);
        server.print("PAPI " + words[1], PlaceholderAPI.setPlaceholders(player, text));
    }

    // ---- program ----

    /**
     * Usage: ConsoleServer [dataFolder] (default run/plugins/<plug-in name>). Reads console lines
     * from standard input until "stop" or end of input, echoing each as "> line", and prints every
     * output line.
     */
    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        File folder = args.length > 0
                ? new File(args[0])
                : new File("run/plugins/" + readDescription(classLoader()).getName());
        ConsoleServer console = start(folder, out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!console.isStopped() && (line = in.readLine()) != null) {
            if (!line.isBlank()) {
                out.println("> " + line);
            }
            console.run(line);
        }
        console.stop();
        out.flush();
        System.exit(0);
    }
}
