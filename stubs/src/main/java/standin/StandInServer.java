// Part of the stand-in server (stand-in for the Paper server API).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in Paper server: worlds "world" and "world_nether", players who join and quit
 * (offline-mode UUIDs), plug-ins from &lt;serverDir&gt;/plugins plus the built-in "Vault" and
 * "PlaceholderAPI", the scheduler, events and commands. Every message to a player or the console
 * is printed as "&lt;recipient&gt;: &lt;plain text&gt;"; log records as "[LEVEL] text".
 *
 * <p>Tests use {@link #start}, {@link #load}, {@link #join}, {@link #quit}, {@link #execute},
 * {@link #consoleMessages} and {@link #stop}; {@link ServerRunner} feeds it lines from standard input.
 */
public final class StandInServer implements Server {

    private static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";
    private static final Logger LOGGER = Logger.getLogger("Minecraft");
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Path serverDir;
    private final boolean onlineMode;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInMessenger messenger = new StandInMessenger();
    private final StandInConsole console = new StandInConsole(this);
    private final StandInEconomy economy = new StandInEconomy();
    private final StandInPlaceholders placeholders = new StandInPlaceholders();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, KnownPlayer> known = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<String> consoleMessages = Collections.synchronizedList(new ArrayList<>());

    /** A player who has joined this server before (kept in usercache.json). */
    private record KnownPlayer(String name, UUID uuid, long lastSeen) {
    }

    private StandInServer(Path serverDir, boolean folia) {
        this.serverDir = serverDir;
        this.onlineMode = Boolean.parseBoolean(serverProperties(serverDir).getProperty("online-mode", "false"));
        ClassLoader appLoader = StandInServer.class.getClassLoader();
        this.scheduler = scheduler(folia);
        this.pluginManager = new StandInPluginManager(this, serverDir.resolve("plugins").toFile(),
                folia ? new FoliaLoader(appLoader) : appLoader);
        worlds.put("world", new StandInWorld("world"));
        worlds.put("world_nether", new StandInWorld("world_nether"));
        loadUserCache();
    }

    /**
     * One scheduler per JVM, as a real server has one for its lifetime: a plug-in that keeps the
     * scheduler it got on its first enable still reaches it after a restart in the same JVM (tests).
     */
    private static StandInScheduler jvmScheduler;

    private static synchronized StandInScheduler scheduler(boolean folia) {
        if (jvmScheduler == null || jvmScheduler.folia != folia) {
            if (jvmScheduler != null) {
                jvmScheduler.shutdown();
            }
            jvmScheduler = new StandInScheduler(folia);
        }
        return jvmScheduler;
    }

    /**
     * Starts a server in the directory: loads and enables the jars in serverDir/plugins (after the
     * built-in Vault and PlaceholderAPI). With {@code folia}, the Folia marker class
     * io.papermc.paper.threadedregions.RegionizedServer becomes loadable for the jar plug-ins (not
     * for classes on the class path, see {@link #load}) and the Bukkit scheduler refuses work, as
     * on Folia.
     */
    public static StandInServer start(Path serverDir, boolean folia) {
        setUpLogging();
        StandInServer server = new StandInServer(serverDir, folia);
        Bukkit.setServer(server);
        LOGGER.info("Starting stand-in server " + server.getVersion() + (folia ? " (Folia)" : "") + " in " + serverDir);
        server.scheduler.callSync(() -> {
            server.loadBuiltIn(BuiltInPlugin.VAULT_YML);
            server.loadBuiltIn(BuiltInPlugin.PLACEHOLDERAPI_YML);
            server.pluginManager.loadPlugins();
            server.pluginManager.enablePlugins();
            return null;
        });
        LOGGER.info("Done");
        return server;
    }

    private void loadBuiltIn(String pluginYml) throws ReflectiveOperationException {
        pluginManager.loadFromClassPath(BuiltInPlugin.class, pluginYml, null);
    }

    /**
     * Loads and enables a plug-in whose main class is already on the class path.
     *
     * @param pluginYml  the text of its plugin.yml (name, version, main; commands, permissions...)
     * @param dataFolder its data folder, or null for serverDir/plugins/&lt;name&gt;
     * @return the plug-in (check {@link JavaPlugin#isEnabled()}: a failing onEnable disables it)
     */
    public JavaPlugin load(Class<? extends JavaPlugin> mainClass, String pluginYml, Path dataFolder) {
        return scheduler.callSync(() -> {
            JavaPlugin plugin = pluginManager.loadFromClassPath(mainClass, pluginYml,
                    dataFolder == null ? null : dataFolder.toFile());
            pluginManager.enablePlugin(plugin);
            return plugin;
        });
    }

    /** Disables the plug-ins (last enabled first), cancels the scheduled tasks and saves the user cache. */
    public void stop() {
        LOGGER.info("Stopping server");
        scheduler.callSync(() -> {
            pluginManager.disablePlugins();
            return null;
        });
        scheduler.cancelAll();
        saveUserCache();
        Bukkit.setServer(null);
    }

    /** @return every message sent to the console so far, as plain text */
    public List<String> consoleMessages() {
        synchronized (consoleMessages) {
            return List.copyOf(consoleMessages);
        }
    }

    // ─── Output ────────────────────────────────────────────────────────────

    static void print(String line) {
        System.out.println(line);
    }

    static String plain(Component component) {
        return PLAIN.serialize(component);
    }

    void consoleMessage(String text) {
        consoleMessages.add(text);
        print("CONSOLE: " + text);
    }

    private static synchronized void setUpLogging() {
        for (Handler handler : LOGGER.getHandlers()) {
            if (handler instanceof OutHandler) {
                return;
            }
        }
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.ALL);
        LOGGER.addHandler(new OutHandler());
    }

    /** Prints log records of INFO and above as "[LEVEL] message", with the stack trace. */
    private static final class OutHandler extends Handler {

        private final SimpleFormatter formatter = new SimpleFormatter();

        OutHandler() {
            setLevel(Level.INFO);
        }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            StringBuilder line = new StringBuilder("[").append(record.getLevel().getName()).append("] ")
                    .append(formatter.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append('\n').append(trace.toString().stripTrailing());
            }
            print(line.toString());
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
        }
    }

    // ─── Players ───────────────────────────────────────────────────────────

    /** The UUID an offline-mode server gives the name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A player connects: stands at the spawn of "world" and PlayerJoinEvent is fired (main thread).
     *
     * @throws IllegalArgumentException if a player of that name is online
     */
    public Player join(String name) {
        return scheduler.callSync(() -> {
            if (getPlayerExact(name) != null) {
                throw new IllegalArgumentException(name + " is already online");
            }
            UUID uuid = offlineUuid(name);
            StandInPlayer player = new StandInPlayer(name, uuid, worlds.get("world"));
            player.setPlayedBefore(known.containsKey(uuid));
            known.put(uuid, new KnownPlayer(name, uuid, System.currentTimeMillis()));
            online.put(uuid, player);
            print("[join] " + name + " (" + uuid + ")");
            // Nothing is broadcast after the event in this stub; Paper sends the event's join
            // message to the online players unless a listener cleared it.
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    /**
     * A player leaves: the open inventory is closed, PlayerQuitEvent is fired, then the player is
     * no longer online.
     *
     * @throws IllegalArgumentException if no player of that name is online
     */
    public void quit(String name) {
        scheduler.callSync(() -> {
            remove(onlinePlayer(name), null);
            return null;
        });
    }

    /**
     * Kicks the player (called by {@link Player#kick}): prints the reason, then the player leaves.
     *
     * @throws IllegalStateException off the main thread, as on Paper
     */
    public void disconnect(Player player, Component reason) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous player kick!");
        }
        if (online.get(player.getUniqueId()) == player) {
            remove((StandInPlayer) player, reason);
        }
    }

    private void remove(StandInPlayer player, Component kickReason) {
        if (kickReason != null) {
            print("[kick] " + player.getName() + ": " + plain(kickReason));
        }
        player.closeInventory();
        // As with joining, no quit message is broadcast here after the event, unlike Paper, which
        // sends the event's quit message to the players still online.
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        known.put(player.getUniqueId(), new KnownPlayer(player.getName(), player.getUniqueId(), System.currentTimeMillis()));
        saveUserCache();
        print("[quit] " + player.getName());
    }

    private StandInPlayer onlinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return (StandInPlayer) player;
    }

    private File userCacheFile() {
        return serverDir.resolve("usercache.json").toFile();
    }

    private void loadUserCache() {
        File file = userCacheFile();
        if (!file.exists()) {
            return;
        }
        Type type = new TypeToken<List<KnownPlayer>>() { }.getType();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            List<KnownPlayer> players = new Gson().fromJson(reader, type);
            if (players != null) {
                players.forEach(p -> known.put(p.uuid(), p));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not read " + file, e);
        }
    }

    private void saveUserCache() {
        try {
            Files.createDirectories(serverDir);
            Files.writeString(userCacheFile().toPath(),
                    new GsonBuilder().setPrettyPrinting().create().toJson(new ArrayList<>(known.values())));
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not save " + userCacheFile(), e);
        }
    }

    private static Properties serverProperties(Path serverDir) {
        Properties properties = new Properties();
        Path file = serverDir.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Could not read " + file, e);
            }
        }
        return properties;
    }

    // ─── Runner lines ──────────────────────────────────────────────────────

    /**
     * Runs one runner line (see {@link ServerRunner}) and waits for it: a console command, or
     * join, quit, as, tab, op, deop, perm, chat, click, drag, close, give, set, effect, eco, show,
     * papi. The chat event is fired on the async pool, everything else on the main thread.
     *
     * @return the lines the runner printed for it (show, tab, papi, click...), without the
     *         messages, which are printed and recorded as they are sent
     * @throws IllegalArgumentException for a malformed line or a player who is not online
     */
    public String execute(String line) {
        String text = line.stripLeading();
        if (text.isBlank()) {
            return "";
        }
        String[] words = text.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.isBlank() ? new String[0] : rest.trim().split(" +");
        List<String> out = new ArrayList<>();
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(arg(args, 0, "join <name>"));
            case "quit" -> quit(arg(args, 0, "quit <name>"));
            case "chat" -> chat(arg(args, 0, "chat <name> <text>"), after(rest, 1, "chat <name> <text>"));
            case "tab" -> {
                String who = arg(args, 0, "tab <name|console> <partial line>");
                int space = rest.stripLeading().indexOf(' ');
                String partial = space < 0 ? "" : rest.stripLeading().substring(space + 1);
                onMain(() -> out.add("[tab] " + String.join(", ", tabComplete(sender(who), partial))));
            }
            case "as" -> {
                String command = after(rest, 1, "as <name> <command line>");
                onMain(() -> dispatch(onlinePlayer(args[0]), command.startsWith("/") ? command.substring(1) : command));
            }
            case "op", "deop" -> onMain(() -> onlinePlayer(arg(args, 0, words[0] + " <name>")).setOp(words[0].equalsIgnoreCase("op")));
            case "perm" -> onMain(() -> onlinePlayer(arg(args, 0, "perm <name> <node> <true|false>"))
                    .setPermission(arg(args, 1, "perm <name> <node> <true|false>"),
                            Boolean.parseBoolean(arg(args, 2, "perm <name> <node> <true|false>"))));
            case "click" -> onMain(() -> out.add(click(args)));
            case "drag" -> onMain(() -> out.add(drag(args)));
            case "close" -> onMain(() -> onlinePlayer(arg(args, 0, "close <name>")).closeInventory());
            case "give" -> onMain(() -> out.add(give(args)));
            case "set" -> onMain(() -> set(args));
            case "effect" -> onMain(() -> effect(args));
            case "eco" -> economy.setBalance(offlinePlayer(arg(args, 0, "eco <name> <amount>")).getUniqueId(),
                    number(arg(args, 1, "eco <name> <amount>")));
            case "show" -> onMain(() -> out.addAll(show(onlinePlayer(arg(args, 0, "show <name>")))));
            case "papi" -> {
                String papiText = after(rest, 1, "papi <name> <text>");
                onMain(() -> out.add("[papi] " + placeholders.resolve(offlinePlayer(args[0]), papiText)));
            }
            default -> onMain(() -> dispatch(console, text.trim()));
        }
        out.removeIf(String::isEmpty);
        out.forEach(StandInServer::print);
        return String.join("\n", out);
    }

    private void onMain(Runnable action) {
        scheduler.callSync(() -> {
            action.run();
            return null;
        });
    }

    private static String arg(String[] args, int index, String usage) {
        if (args.length <= index) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return args[index];
    }

    /** The text after the first {@code words} words. */
    private static String after(String rest, int words, String usage) {
        String text = rest.stripLeading();
        for (int i = 0; i < words; i++) {
            int space = text.indexOf(' ');
            if (space < 0) {
                throw new IllegalArgumentException("usage: " + usage);
            }
            text = text.substring(space + 1).stripLeading();
        }
        if (text.isEmpty()) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return text;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }

    private OfflinePlayer offlinePlayer(String name) {
        return getOfflinePlayer(name);
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? console : onlinePlayer(name);
    }

    // ─── Commands ──────────────────────────────────────────────────────────

    void registerCommand(PluginCommand command) {
        String prefix = command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":";
        List<String> labels = new ArrayList<>();
        labels.add(command.getName().toLowerCase(Locale.ROOT));
        labels.addAll(command.getAliases());
        for (String label : labels) {
            commands.putIfAbsent(label, command);
            commands.put(prefix + label, command);
        }
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (without "/") as the sender, as Bukkit's command map does. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
        }
    }

    private List<String> tabComplete(CommandSender sender, String partial) {
        int space = partial.indexOf(' ');
        if (space < 0) {
            Set<String> labels = new TreeSet<>();
            commands.forEach((label, command) -> {
                if (label.startsWith(partial.toLowerCase(Locale.ROOT))
                        && (command.getPermission() == null || sender.hasPermission(command.getPermission()))) {
                    labels.add(label);
                }
            });
            return new ArrayList<>(labels);
        }
        String label = partial.substring(0, space).toLowerCase(Locale.ROOT);
        Command command = commands.get(label);
        if (command == null) {
            return List.of();
        }
        List<String> completions = command.tabComplete(sender, label, partial.substring(space + 1).split(" ", -1));
        return completions == null ? List.of() : completions;
    }

    // ─── Chat and inventory clicks ─────────────────────────────────────────

    /** Fires AsyncChatEvent off the main thread; unless cancelled, viewers get "&lt;name&gt; text". */
    private void chat(String name, String text) {
        StandInPlayer player = scheduler.callSync(() -> onlinePlayer(name));
        Set<Audience> viewers = new LinkedHashSet<>(getOnlinePlayers());
        viewers.add(console);
        AsyncChatEvent event = new AsyncChatEvent(true, player, viewers, Component.text(text));
        scheduler.runAsyncAndWait(() -> {
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                // The event's renderer is ignored in this stub, so every viewer gets the same
                // "<name> message" line; Paper builds each viewer's line with the renderer set on
                // the event, so a plug-in's custom chat format shows on Paper but not here.
                Component rendered = Component.text("<" + player.getName() + "> ").append(event.message());
                event.viewers().forEach(viewer -> viewer.sendMessage(rendered));
            }
        });
    }

    /** click &lt;name&gt; &lt;raw slot&gt; [left|right|shift_left|shift_right|middle] on the open view. */
    private String click(String[] args) {
        String usage = "click <name> <slot> [left|right|shift_left|shift_right|middle]";
        StandInPlayer player = onlinePlayer(arg(args, 0, usage));
        InventoryView view = player.getOpenInventory();
        int raw = (int) number(arg(args, 1, usage));
        ClickType click;
        try {
            click = args.length > 2 ? ClickType.valueOf(args[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        Inventory clicked = view.getInventory(raw);
        if (clicked == null && raw != -999) {
            throw new IllegalArgumentException("no raw slot " + raw + " in the open view (0.." + (view.countSlots() - 1) + ", -999 outside)");
        }
        int slot = view.convertSlot(raw);
        InventoryType.SlotType type = clicked == null ? InventoryType.SlotType.OUTSIDE
                : clicked == view.getBottomInventory() && slot < 9 ? InventoryType.SlotType.QUICKBAR
                : InventoryType.SlotType.CONTAINER;
        ItemStack current = clicked == null ? null : clicked.getItem(slot);
        ItemStack cursor = view.getCursor();
        InventoryClickEvent event = new InventoryClickEvent(view, type, raw, click, action(click, current, cursor));
        pluginManager.callEvent(event);
        if (!event.isCancelled() && click == ClickType.LEFT && clicked != null && player.getOpenInventory() == view) {
            // As the game does for a plain left click: cursor and slot swap.
            clicked.setItem(slot, cursor);
            view.setCursor(current);
        }
        return "[click] " + player.getName() + " " + raw + " " + click + ": " + event.getAction()
                + (event.isCancelled() ? " cancelled" : "");
    }

    private static InventoryAction action(ClickType click, ItemStack current, ItemStack cursor) {
        boolean hasCurrent = current != null && !current.getType().isAir();
        boolean hasCursor = cursor != null && !cursor.getType().isAir();
        return switch (click) {
            case LEFT -> hasCurrent && hasCursor ? InventoryAction.SWAP_WITH_CURSOR
                    : hasCurrent ? InventoryAction.PICKUP_ALL : hasCursor ? InventoryAction.PLACE_ALL : InventoryAction.NOTHING;
            case RIGHT -> hasCursor ? InventoryAction.PLACE_ONE : hasCurrent ? InventoryAction.PICKUP_HALF : InventoryAction.NOTHING;
            case SHIFT_LEFT, SHIFT_RIGHT -> hasCurrent ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
            case MIDDLE -> hasCurrent ? InventoryAction.CLONE_STACK : InventoryAction.NOTHING;
        };
    }

    /** drag &lt;name&gt; &lt;raw slot...&gt;: spreads the cursor stack evenly over the slots. */
    private String drag(String[] args) {
        String usage = "drag <name> <slot...>";
        StandInPlayer player = onlinePlayer(arg(args, 0, usage));
        arg(args, 1, usage);
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = view.getCursor();
        int count = args.length - 1;
        if (cursor == null || cursor.getAmount() < count) {
            throw new IllegalArgumentException("the cursor does not hold " + count + " items");
        }
        int each = cursor.getAmount() / count;
        Map<Integer, ItemStack> slots = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int raw = (int) number(args[i]);
            Inventory inventory = view.getInventory(raw);
            if (inventory == null) {
                throw new IllegalArgumentException("no raw slot " + raw + " in the open view");
            }
            ItemStack present = inventory.getItem(view.convertSlot(raw));
            ItemStack item = cursor.clone();
            item.setAmount(each + (present != null && present.isSimilar(cursor) ? present.getAmount() : 0));
            slots.put(raw, item);
        }
        InventoryDragEvent event = new InventoryDragEvent(view, slots);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && player.getOpenInventory() == view) {
            slots.forEach((raw, item) -> view.getInventory(raw).setItem(view.convertSlot(raw), item));
            ItemStack left = cursor.clone();
            left.setAmount(cursor.getAmount() - each * slots.size());
            view.setCursor(left.getAmount() > 0 ? left : null);
        }
        return "[drag] " + player.getName() + " " + slots.keySet() + (event.isCancelled() ? " cancelled" : "");
    }

    // ─── Player state ──────────────────────────────────────────────────────

    private String give(String[] args) {
        String usage = "give <name> <material> [amount]";
        StandInPlayer player = onlinePlayer(arg(args, 0, usage));
        Material material;
        try {
            material = Material.valueOf(arg(args, 1, usage).toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unknown material " + args[1]);
        }
        int amount = args.length > 2 ? (int) number(args[2]) : 1;
        Map<Integer, ItemStack> left = player.getInventory().addItem(new ItemStack(material, amount));
        return left.isEmpty() ? "" : "[give] inventory full, not given: " + left.values();
    }

    /** set &lt;name&gt; &lt;field&gt; &lt;value...&gt; */
    private void set(String[] args) {
        String usage = "set <name> <health|food|saturation|exhaustion|level|exp|totalexp|gamemode|flying|allowflight"
                + "|walkspeed|flyspeed|air|world|location> <value...>";
        StandInPlayer player = onlinePlayer(arg(args, 0, usage));
        String field = arg(args, 1, usage).toLowerCase(Locale.ROOT);
        String value = arg(args, 2, usage);
        switch (field) {
            case "health" -> player.setHealth(number(value));
            case "food" -> player.setFoodLevel((int) number(value));
            case "saturation" -> player.setSaturation((float) number(value));
            case "exhaustion" -> player.setExhaustion((float) number(value));
            case "level" -> player.setLevel((int) number(value));
            case "exp" -> player.setExp((float) number(value));
            case "totalexp" -> player.setTotalExperience((int) number(value));
            case "gamemode" -> player.setGameMode(GameMode.valueOf(value.toUpperCase(Locale.ROOT)));
            case "flying" -> player.setFlying(Boolean.parseBoolean(value));
            case "allowflight" -> player.setAllowFlight(Boolean.parseBoolean(value));
            case "walkspeed" -> player.setWalkSpeed((float) number(value));
            case "flyspeed" -> player.setFlySpeed((float) number(value));
            case "air" -> player.setRemainingAir((int) number(value));
            case "world" -> {
                World world = getWorld(value);
                if (world == null) {
                    throw new IllegalArgumentException("unknown world " + value + " (" + worlds.keySet() + ")");
                }
                player.teleportAsync(world.getSpawnLocation());
            }
            case "location" -> player.teleportAsync(new Location(player.getWorld(), number(value),
                    number(arg(args, 3, usage)), number(arg(args, 4, usage)),
                    args.length > 5 ? (float) number(args[5]) : 0, args.length > 6 ? (float) number(args[6]) : 0));
            default -> throw new IllegalArgumentException("usage: " + usage);
        }
    }

    /** effect &lt;name&gt; &lt;type&gt; &lt;seconds&gt; [amplifier] */
    private void effect(String[] args) {
        String usage = "effect <name> <type> <seconds> [amplifier]";
        StandInPlayer player = onlinePlayer(arg(args, 0, usage));
        NamespacedKey key = NamespacedKey.fromString(arg(args, 1, usage).toLowerCase(Locale.ROOT));
        PotionEffectType type = key == null ? null : Registry.EFFECT.get(key);
        if (type == null) {
            throw new IllegalArgumentException("unknown effect " + args[1]);
        }
        int ticks = (int) (number(arg(args, 2, usage)) * 20);
        int amplifier = args.length > 3 ? (int) number(args[3]) : 0;
        player.addPotionEffect(new PotionEffect(type, ticks, amplifier, false, true));
    }

    /** What the player sees: state, inventory, ender chest, the open view, boss bars. */
    private List<String> show(StandInPlayer p) {
        List<String> out = new ArrayList<>();
        Location l = p.getLocation();
        out.add("[show] " + p.getName() + " " + p.getUniqueId() + (p.isOp() ? " op" : "")
                + " world=" + l.getWorld().getName() + String.format(Locale.ROOT, " x=%.2f y=%.2f z=%.2f yaw=%.1f pitch=%.1f",
                l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()));
        out.add("[show]   gamemode=" + p.getGameMode() + " health=" + p.getHealth() + " food=" + p.getFoodLevel()
                + " saturation=" + p.getSaturation() + " exhaustion=" + p.getExhaustion() + " level=" + p.getLevel()
                + " exp=" + p.getExp() + " totalexp=" + p.getTotalExperience() + " air=" + p.getRemainingAir()
                + "/" + p.getMaximumAir() + " allowflight=" + p.getAllowFlight() + " flying=" + p.isFlying()
                + " walkspeed=" + p.getWalkSpeed() + " flyspeed=" + p.getFlySpeed() + " balance=" + economy.getBalance(p));
        List<String> effects = new ArrayList<>();
        for (PotionEffect effect : p.getActivePotionEffects()) {
            effects.add(effect.getType().getKey().getKey() + " " + effect.getAmplifier() + " " + effect.getDuration() + "t");
        }
        out.add("[show]   effects: " + (effects.isEmpty() ? "-" : String.join(", ", effects)));
        PlayerInventory inventory = p.getInventory();
        out.add("[show]   inventory: " + items(inventory.getContents()));
        out.add("[show]   ender chest: " + items(p.getEnderChest().getContents()));
        InventoryView view = p.getOpenInventory();
        out.add("[show]   open: \"" + plain(LegacyComponentSerializer.legacySection().deserialize(view.getTitle()))
                + "\" " + items(view.getTopInventory().getContents()));
        if (view.getCursor() != null) {
            out.add("[show]   cursor: " + item(view.getCursor()));
        }
        List<String> bars = new ArrayList<>();
        for (BossBar bar : p.bossBars()) {
            bars.add("\"" + plain(bar.name()) + "\" " + Math.round(bar.progress() * 100) + "%");
        }
        out.add("[show]   boss bars: " + (bars.isEmpty() ? "-" : String.join(", ", bars)));
        return out;
    }

    private static String items(ItemStack[] contents) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null && !contents[i].getType().isAir()) {
                out.add(i + "=" + item(contents[i]));
            }
        }
        return out.isEmpty() ? "-" : String.join(", ", out);
    }

    private static String item(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getType().name());
        if (stack.getAmount() != 1) {
            text.append(" x").append(stack.getAmount());
        }
        ItemMeta meta = stack.hasItemMeta() ? stack.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            List<String> lore = new ArrayList<>();
            meta.lore().forEach(line -> lore.add(plain(line)));
            text.append(" [").append(String.join(" | ", lore)).append(']');
        }
        return text.toString();
    }

    // ─── Server ────────────────────────────────────────────────────────────

    StandInScheduler scheduler() {
        return scheduler;
    }

    StandInMessenger messenger() {
        return messenger;
    }

    StandInEconomy economy() {
        return economy;
    }

    StandInPlaceholders placeholders() {
        return placeholders;
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        // A fixed string in this stub, whatever is on the class path; Paper builds the value from
        // the running build and the game version it serves.
        return "1.21.4-standin (MC: 1.21.4)";
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    /** From server.properties (online-mode), false by default; UUIDs are offline-mode ones either way. */
    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copied under the map's lock in this stub, so later joins and quits do not
        // show in a collection already handed out; Paper returns an unmodifiable live view of its
        // player list instead.
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    /** @return the online player with that name (ignoring case), else the one whose name starts with it */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            String lower = player.getName().toLowerCase(Locale.ROOT);
            if (lower.startsWith(prefix) && lower.length() - prefix.length() < delta) {
                found = player;
                delta = lower.length() - prefix.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (KnownPlayer knownPlayer : known.values()) {
            if (knownPlayer.name().equalsIgnoreCase(name)) {
                return offline(knownPlayer);
            }
        }
        // An unknown name always gets the offline-mode UUID here, even when server.properties sets
        // online-mode to true; Paper in online mode first tries to look the name up as a profile
        // and only falls back to that UUID when the lookup fails.
        return new StandInOfflinePlayer(offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        KnownPlayer knownPlayer = known.get(id);
        return knownPlayer != null ? offline(knownPlayer) : new StandInOfflinePlayer(id, null);
    }

    private static OfflinePlayer offline(KnownPlayer knownPlayer) {
        StandInOfflinePlayer player = new StandInOfflinePlayer(knownPlayer.uuid(), knownPlayer.name());
        player.setPlayedBefore(true);
        player.setLastSeen(knownPlayer.lastSeen());
        return player;
    }

    /** @return every player who has played on this server */
    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        // Only players in the user cache (those who joined through this stub or were read from
        // usercache.json) are listed here; Paper lists the players who have a data file in the
        // main world.
        return known.keySet().stream().map(this::getOfflinePlayer).toArray(OfflinePlayer[]::new);
    }

    @Override
    public World getWorld(String name) {
        // An exact-case lookup in this stub, so "World" finds nothing; Paper keys its worlds by
        // lower-cased name, so any case of the argument finds the world.
        return worlds.get(name);
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /** Outgoing plug-in messages are recorded by the player ({@link StandInPlayer#pluginMessages()}). */
    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    /**
     * @deprecated as in Paper: use the Component title
     * @throws IllegalArgumentException unless the size is a multiple of 9 from 9 to 54
     */
    @Override
    @Deprecated
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    /** The title is kept as legacy (§) text, like the String overload's. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // Turning the title into legacy § text here drops what that format cannot hold, such as
        // hover and click events or fonts; Paper keeps the Component as the title.
        return createInventory(owner, size, LegacyComponentSerializer.legacySection().serialize(title));
    }

    @Override
    public Iterator<Advancement> advancementIterator() {
        return StandInAdvancements.all().iterator();
    }

    @Override
    public Advancement getAdvancement(NamespacedKey key) {
        return StandInAdvancements.get(key);
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler.async();
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler.global();
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler.region();
    }

    /** One region: the main thread owns everything. */
    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return isPrimaryThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return isPrimaryThread();
    }

    @Override
    public boolean isGlobalTickThread() {
        return isPrimaryThread();
    }

    // ─── Folia marker ──────────────────────────────────────────────────────

    /**
     * Sits between the application class loader and the plug-in class loaders when the server runs
     * as Folia, and defines the (empty) class io.papermc.paper.threadedregions.RegionizedServer.
     */
    private static final class FoliaLoader extends ClassLoader {

        static {
            ClassLoader.registerAsParallelCapable();
        }

        FoliaLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            if (!name.equals(FOLIA_MARKER)) {
                throw new ClassNotFoundException(name);
            }
            byte[] bytes = emptyClass(name.replace('.', '/'));
            return defineClass(name, bytes, 0, bytes.length);
        }

        /** A public class file with no members, extending Object (Java 21 format). */
        private static byte[] emptyClass(String internalName) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(buffer)) {
                out.writeInt(0xCAFEBABE);
                out.writeShort(0);          // minor version
                out.writeShort(65);         // major version: Java 21
                out.writeShort(5);          // constant pool count + 1
                out.writeByte(7);           // #1 Class -> #2
                out.writeShort(2);
                out.writeByte(1);           // #2 Utf8 this class
                out.writeUTF(internalName);
                out.writeByte(7);           // #3 Class -> #4
                out.writeShort(4);
                out.writeByte(1);           // #4 Utf8 super class
                out.writeUTF("java/lang/Object");
                out.writeShort(0x0021);     // public super
                out.writeShort(1);          // this class
                out.writeShort(3);          // super class
                out.writeShort(0);          // interfaces
                out.writeShort(0);          // fields
                out.writeShort(0);          // methods
                out.writeShort(0);          // attributes
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return buffer.toByteArray();
        }
    }
}
