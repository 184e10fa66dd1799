/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * StubServer: the state behind the Bukkit facade for one console session: output lines,
 * players, commands, scheduler, plug-in manager and the console sender. Everything the plug-in
 * does towards the outside becomes one tagged output line, with colour codes stripped.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class StubServer {
    /** Vanilla commands that answer true when dispatched (they have no effect here). */
    private static final Set<String> VANILLA_COMMANDS = Set.of(
            "give", "xp", "experience", "say", "tell", "msg", "effect", "tp", "gamemode", "time", "weather");

    /** Parent of the stand-in API's own loggers; held here so it is not garbage-collected. */
    private static final Logger API_LOGGER = Logger.getLogger("org.bukkit");

    private final List<String> output = new ArrayList<>();
    private final Consumer<String> liveOutput;
    private final StubPluginManager pluginManager = new StubPluginManager();
    private final StubScheduler scheduler = new StubScheduler(this);
    private final StubConsoleSender console = new StubConsoleSender(this);
    private final Map<String, PlayerProfile> profiles = new LinkedHashMap<>();
    private final Map<UUID, StubPlayer> onlinePlayers = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<String> dispatched = new ArrayList<>();
    private final List<PluginDescriptionFile> descriptions = new ArrayList<>();

    /** liveOutput (may be null) receives every output line as soon as it is produced. */
    public StubServer(Consumer<String> liveOutput) {
        this.liveOutput = liveOutput;
    }

    // ---- output ----

    /** Removes Minecraft colour codes: the section sign and the character after it. */
    public static String stripColor(String text) {
        return text == null ? "null" : text.replaceAll("(?s)\u00a7.?", "");
    }

    /** Adds "[tag] text" lines (one per line of text), colour codes stripped. */
    public void print(String tag, String text) {
        for (String line : stripColor(text).split("\n", -1)) {
            printRaw("[" + tag + "] " + line);
        }
    }

    public synchronized void printRaw(String line) {
        output.add(line);
        if (liveOutput != null) {
            liveOutput.accept(line);
        }
    }

    public synchronized int outputSize() {
        return output.size();
    }

    public synchronized List<String> output(int from) {
        return new ArrayList<>(output.subList(from, output.size()));
    }

    /** A logger whose records become "[LEVEL] message" output lines (and go nowhere else). */
    public Logger createLogger(String name) {
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(outputHandler());
        return logger;
    }

    /**
     * Sends records of the stand-in API's own JUL loggers (names under "org.bukkit", e.g. a
     * config that cannot be loaded) to this server's output instead of the JVM console.
     */
    public void captureApiLogging() {
        for (Handler old : API_LOGGER.getHandlers()) {
            API_LOGGER.removeHandler(old);
        }
        API_LOGGER.setUseParentHandlers(false);
        API_LOGGER.addHandler(outputHandler());
    }

    private Handler outputHandler() {
        return new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String text = formatter.formatMessage(record);
                Throwable thrown = record.getThrown();
                if (thrown != null) {
                    String message = String.valueOf(thrown.getMessage()).strip();
                    int newline = message.indexOf('\n');
                    text += " (" + thrown.getClass().getSimpleName() + ": "
                            + (newline < 0 ? message : message.substring(0, newline).strip()) + ")";
                }
                print(record.getLevel().getName(), text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    // ---- plug-ins and commands ----

    public StubPluginManager getPluginManager() {
        return pluginManager;
    }

    public StubScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Installs a plug-in: its name, plugin.yml commands (and aliases) and permission defaults. */
    public void addPlugin(Plugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        pluginManager.addPlugin(plugin);
        descriptions.add(description);
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> properties = entry.getValue();
            List<String> aliases = new ArrayList<>();
            Object rawAliases = properties.get("aliases");
            if (rawAliases instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            } else if (rawAliases != null) {
                aliases.add(String.valueOf(rawAliases));
            }
            Object usage = properties.get("usage");
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            PluginCommand command = new PluginCommand(name,
                    usage == null ? "" : String.valueOf(usage), plugin);
            commands.putIfAbsent(name, command);
            for (String alias : aliases) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        }
    }

    /** Removes a plug-in's commands (used when it fails to enable). */
    public void removeCommandsOf(Plugin plugin) {
        commands.values().removeIf(command -> command.getPlugin() == plugin);
    }

    /** The plugin.yml command (or alias) with that name, or null. */
    public PluginCommand getPluginCommand(String name) {
        return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** The plugin.yml "default" of a permission node, or null when no plug-in declares it. */
    public String permissionDefault(String node) {
        for (PluginDescriptionFile description : descriptions) {
            for (Map.Entry<String, Map<String, Object>> entry : description.getPermissions().entrySet()) {
                if (entry.getKey().equalsIgnoreCase(node)) {
                    Object value = entry.getValue().get("default");
                    return value == null ? null : String.valueOf(value).toLowerCase(Locale.ROOT);
                }
            }
        }
        return null;
    }

    /** True when a granted node is the node itself or lists it under plugin.yml "children". */
    public boolean grantImplies(Set<String> granted, String node) {
        return grantImplies(granted, node, 0);
    }

    private boolean grantImplies(Collection<String> granted, String node, int depth) {
        if (depth > 8) {
            return false;
        }
        for (String grantedNode : granted) {
            if (grantedNode.equalsIgnoreCase(node)) {
                return true;
            }
            List<String> children = new ArrayList<>();
            for (PluginDescriptionFile description : descriptions) {
                for (Map.Entry<String, Map<String, Object>> entry : description.getPermissions().entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(grantedNode)
                            && entry.getValue().get("children") instanceof Map<?, ?> map) {
                        map.forEach((child, value) -> {
                            if (Boolean.TRUE.equals(value)) {
                                children.add(String.valueOf(child));
                            }
                        });
                    }
                }
            }
            if (!children.isEmpty() && grantImplies(children, node, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /** Lines handed to dispatchCommand so far. */
    public synchronized List<String> dispatched() {
        return new ArrayList<>(dispatched);
    }

    /**
     * Runs a command line for a sender the way the server dispatches it: a plug-in command runs
     * its executor, a few vanilla commands answer true, anything else false.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        synchronized (this) {
            dispatched.add(commandLine);
        }
        Boolean handled;
        try {
            handled = executeCommand(sender, commandLine, true);
        } catch (RuntimeException exception) {
            print("DISPATCH", commandLine + " -> exception " + exception.getMessage());
            throw exception;
        }
        boolean result;
        if (handled != null) {
            result = true;
        } else {
            String label = firstWord(commandLine);
            result = VANILLA_COMMANDS.contains(label);
        }
        print("DISPATCH", commandLine + " -> " + result);
        return result;
    }

    private static String firstWord(String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = line.indexOf(' ');
        return (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
    }

    /**
     * Runs a plug-in command. Returns null when no plug-in declares it, otherwise true. A false
     * answer from the executor (or a missing executor) sends the usage text. An exception is
     * logged and reported to the sender, or rethrown when rethrow is set.
     */
    public Boolean executeCommand(CommandSender sender, String commandLine, boolean rethrow) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            return null;
        }
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        CommandExecutor executor = command.getExecutor();
        boolean success;
        try {
            success = executor != null && executor.onCommand(sender, command, label, args);
        } catch (RuntimeException | LinkageError exception) {
            if (rethrow) {
                throw new RuntimeException("Unhandled exception executing command '" + label
                        + "' in plugin " + command.getPlugin().getName(), exception);
            }
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '"
                    + commandLine + "' in plugin " + command.getPlugin().getName(), exception);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return true;
        }
        if (!success && !command.getUsage().isEmpty()) {
            for (String usageLine : command.getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(usageLine);
            }
        }
        return true;
    }

    /**
     * Tab completion of a command line (a trailing space means an empty last argument).
     * Null when no plug-in declares the command.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            return null;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        TabCompleter completer = command.getTabCompleter();
        if (completer == null && command.getExecutor() instanceof TabCompleter executorCompleter) {
            completer = executorCompleter;
        }
        List<String> result = completer == null ? null : completer.onTabComplete(sender, command, parts[0], args);
        return result == null ? List.of() : result;
    }

    // ---- players ----

    /** The player's offline-mode UUID, derived from the name so rejoining keeps it. */
    public static UUID uuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Brings a player online (keeping UUID, permissions and inventory from earlier visits). */
    public synchronized StubPlayer join(String name, boolean op) {
        PlayerProfile profile = profiles.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                key -> new PlayerProfile(name, uuidFor(name)));
        StubPlayer player = new StubPlayer(this, profile, op);
        onlinePlayers.put(profile.uuid(), player);
        return player;
    }

    /** Takes a player offline; returns false when the player was not online. */
    public synchronized boolean quit(String name) {
        StubPlayer player = getPlayerExact(name);
        if (player == null) {
            return false;
        }
        player.goOffline();
        onlinePlayers.remove(player.getUniqueId());
        return true;
    }

    /** Grants a permission node to a player who has joined at least once. */
    public synchronized boolean grant(String name, String node) {
        PlayerProfile profile = profiles.get(name.toLowerCase(Locale.ROOT));
        if (profile == null) {
            return false;
        }
        profile.permissions().add(node.toLowerCase(Locale.ROOT));
        return true;
    }

    public synchronized Collection<StubPlayer> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(onlinePlayers.values()));
    }

    /** The online player with that name (any case), or null. */
    public synchronized StubPlayer getPlayerExact(String name) {
        if (name == null) {
            return null;
        }
        for (StubPlayer player : onlinePlayers.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public synchronized StubPlayer getPlayer(UUID id) {
        return id == null ? null : onlinePlayers.get(id);
    }

    /** Never null; an unknown UUID gives an offline player without a name. */
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        StubPlayer online = getPlayer(id);
        if (online != null) {
            return online;
        }
        for (PlayerProfile profile : profiles.values()) {
            if (profile.uuid().equals(id)) {
                return new StubOfflinePlayer(this, id, profile.name());
            }
        }
        return new StubOfflinePlayer(this, id, null);
    }

    /** The online player, or else an offline player by name (named only if ever seen). */
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        StubPlayer online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        PlayerProfile profile = profiles.get(name.toLowerCase(Locale.ROOT));
        return profile != null
                ? new StubOfflinePlayer(this, profile.uuid(), profile.name())
                : new StubOfflinePlayer(this, uuidFor(name), null);
    }

    // ---- inventories ----

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 between 9 and 54, got " + size);
        }
        return new StubInventory(holder, size, title == null ? "Chest" : title);
    }

    /** What the server remembers about a player between visits. */
    record PlayerProfile(String name, UUID uuid, Set<String> permissions, StubPlayerInventory inventory) {
        PlayerProfile(String name, UUID uuid) {
            this(name, uuid, Collections.synchronizedSet(new java.util.LinkedHashSet<>()),
                    new StubPlayerInventory());
        }
    }
}
