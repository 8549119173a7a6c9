// Part of the stand-in server (stand-in for the Paper server API).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plug-ins (jars from the plugins folder, one class loader each, or classes already on the
 * class path), enables them in dependency order, disables them, and dispatches events to the
 * {@link EventHandler} methods of their listeners.
 */
public final class StandInPluginManager implements PluginManager {

    /** What the server prepares for a {@link JavaPlugin} before creating it. */
    public record PluginInit(PluginDescriptionFile description, File dataFolder, Function<String, URL> resources,
                             AtomicBoolean enabled) {
    }

    private static final ThreadLocal<PluginInit> PENDING = new ThreadLocal<>();

    private final StandInServer server;
    private final File pluginsFolder;
    private final ClassLoader serverLoader;
    private final Logger logger;
    /** In load order, which is also the enable order. */
    private final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
    private final List<JavaPlugin> order = new CopyOnWriteArrayList<>();
    private final Map<Plugin, AtomicBoolean> enabledFlags = new ConcurrentHashMap<>();
    private final List<JarClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, HandlerList> handlerLists = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server, File pluginsFolder, ClassLoader serverLoader) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
        this.serverLoader = serverLoader;
        this.logger = server.getLogger();
    }

    /** Used once by the {@link JavaPlugin} constructor; null if the server did not create it. */
    public static PluginInit takePendingInit() {
        PluginInit init = PENDING.get();
        PENDING.remove();
        return init;
    }

    // ─── Loading ───────────────────────────────────────────────────────────

    /**
     * Creates the plug-in from its main class; its data folder is {@code dataFolder}, or
     * plugins/&lt;name&gt; when null.
     */
    JavaPlugin instantiate(Class<?> main, PluginDescriptionFile description, Function<String, URL> resources,
                           File dataFolder) throws ReflectiveOperationException {
        if (plugins.containsKey(description.getName())) {
            throw new IllegalArgumentException("Ambiguous plugin name `" + description.getName() + "'");
        }
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new IllegalArgumentException("main class `" + main.getName() + "' does not extend JavaPlugin");
        }
        AtomicBoolean enabled = new AtomicBoolean();
        File folder = dataFolder != null ? dataFolder : new File(pluginsFolder, description.getName());
        PENDING.set(new PluginInit(description, folder, resources, enabled));
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
        enabledFlags.put(plugin, enabled);
        plugins.put(description.getName(), plugin);
        order.add(plugin);
        return plugin;
    }

    /** Creates a plug-in whose main class is on the server's class path, from its plugin.yml text. */
    JavaPlugin loadFromClassPath(Class<? extends JavaPlugin> main, String pluginYml, File dataFolder)
            throws ReflectiveOperationException {
        PluginDescriptionFile description = new PluginDescriptionFile(new StringReader(pluginYml));
        ClassLoader loader = main.getClassLoader();
        JavaPlugin plugin = instantiate(main, description, loader::getResource, dataFolder);
        plugin.getLogger().info("Loading " + description.getName() + " v" + description.getVersion());
        plugin.onLoad();
        return plugin;
    }

    /** Loads every jar of the plugins folder that has a plugin.yml, dependencies first; calls onLoad. */
    void loadPlugins() {
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        Map<String, File> files = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        for (File jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                ZipEntry entry = jarFile.getEntry("plugin.yml");
                if (entry == null) {
                    throw new IllegalArgumentException("Jar does not contain plugin.yml");
                }
                PluginDescriptionFile description;
                try (Reader reader = new InputStreamReader(jarFile.getInputStream(entry), StandardCharsets.UTF_8)) {
                    description = new PluginDescriptionFile(reader);
                }
                if (descriptions.containsKey(description.getName()) || plugins.containsKey(description.getName())) {
                    throw new IllegalArgumentException("Ambiguous plugin name `" + description.getName() + "'");
                }
                files.put(description.getName(), jar);
                descriptions.put(description.getName(), description);
            } catch (IOException | RuntimeException e) {
                logger.log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + pluginsFolder.getPath()
                        + "': " + e.getMessage());
            }
        }
        // "A loadbefore B" orders A like a soft dependency of B.
        Map<String, Set<String>> soft = new LinkedHashMap<>();
        descriptions.forEach((name, d) -> soft.put(name, new LinkedHashSet<>(d.getSoftDepend())));
        descriptions.forEach((name, d) -> d.getLoadBefore().forEach(other -> {
            if (soft.containsKey(other)) {
                soft.get(other).add(name);
            }
        }));

        List<JavaPlugin> loaded = new ArrayList<>();
        List<String> remaining = new ArrayList<>(descriptions.keySet());
        boolean ignoreSoft = false;
        while (!remaining.isEmpty()) {
            String next = null;
            for (String name : remaining) {
                List<String> missing = new ArrayList<>();
                for (String dep : descriptions.get(name).getDepend()) {
                    // Hard dependencies are matched by plug-in name only, so the provides entries
                    // of plugin.yml do not satisfy a dependency here as they do in Bukkit.
                    if (!plugins.containsKey(dep) && !descriptions.containsKey(dep)) {
                        missing.add(dep);
                    }
                }
                if (!missing.isEmpty()) {
                    logger.severe("Could not load '" + files.get(name).getPath() + "' in folder '"
                            + pluginsFolder.getPath() + "': Unknown/missing dependency plugins: " + missing);
                    descriptions.remove(name);
                    next = name;
                    break;
                }
                boolean ready = descriptions.get(name).getDepend().stream().allMatch(plugins::containsKey)
                        && (ignoreSoft || soft.get(name).stream().noneMatch(remaining::contains));
                if (ready) {
                    next = name;
                    break;
                }
            }
            if (next == null) {
                if (ignoreSoft) {
                    for (String name : remaining) {
                        logger.severe("Could not load '" + files.get(name).getPath() + "' in folder '"
                                + pluginsFolder.getPath() + "': circular dependency");
                    }
                    return;
                }
                // A soft-dependency cycle: load the first one regardless of its soft dependencies.
                ignoreSoft = true;
                continue;
            }
            ignoreSoft = false;
            remaining.remove(next);
            if (!descriptions.containsKey(next)) {
                continue;
            }
            PluginDescriptionFile description = descriptions.get(next);
            try {
                // The loader's path holds only the jar itself: libraries listed in plugin.yml are
                // not resolved onto it, as Bukkit does for its plug-in class loaders.
                JarClassLoader loader = new JarClassLoader(files.get(next).toURI().toURL());
                loaders.add(loader);
                Class<?> main = Class.forName(description.getMain(), true, loader);
                loaded.add(instantiate(main, description, loader::findResource, null));
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Could not load '" + files.get(next).getPath() + "' in folder '"
                        + pluginsFolder.getPath() + "'", e);
                descriptions.remove(next);
            }
        }
        for (JavaPlugin plugin : loaded) {
            try {
                plugin.getLogger().info("Loading " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                plugin.onLoad();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error occurred while initializing " + plugin.getName()
                        + " v" + plugin.getDescription().getVersion() + " (Is it up to date?)", e);
            }
        }
    }

    /** A plug-in jar's class loader; classes it lacks are also looked up in the other plug-ins' jars. */
    private final class JarClassLoader extends URLClassLoader {

        static {
            ClassLoader.registerAsParallelCapable();
        }

        JarClassLoader(URL jar) {
            super(new URL[]{jar}, serverLoader);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            try {
                return super.loadClass(name, resolve);
            } catch (ClassNotFoundException e) {
                for (JarClassLoader other : loaders) {
                    if (other != this) {
                        try {
                            return other.loadOwnClass(name);
                        } catch (ClassNotFoundException ignored) {
                            // not in that jar either
                        }
                    }
                }
                throw e;
            }
        }

        Class<?> loadOwnClass(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> found = findLoadedClass(name);
                return found != null ? found : findClass(name);
            }
        }
    }

    // ─── Enabling and disabling ────────────────────────────────────────────

    /** Enables every loaded plug-in that is not enabled yet, in load order. */
    void enablePlugins() {
        for (JavaPlugin plugin : order) {
            if (!plugin.isEnabled()) {
                enablePlugin(plugin);
            }
        }
    }

    /** Registers the plug-in's commands and permissions, then calls onEnable; a failure disables it. */
    void enablePlugin(JavaPlugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        // Only the aliases, permission and usage entries of each command are read here, while
        // Bukkit also applies a command's description and permission-message. The permissions
        // declared in plugin.yml are not added to any permission registry, unlike Bukkit, which
        // registers them when the plug-in is enabled.
        description.getCommands().forEach((name, properties) -> server.registerCommand(new PluginCommand(name,
                stringList(properties.get("aliases")), string(properties.get("permission")),
                string(properties.get("usage")), plugin)));
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + description.getVersion());
        enabledFlags.get(plugin).set(true);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " v"
                    + description.getVersion() + " (Is it up to date?)", e);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent());
        }
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    private static List<String> stringList(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(v -> out.add(String.valueOf(v).toLowerCase(Locale.ROOT)));
        } else if (value != null) {
            out.add(value.toString().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** Disables every enabled plug-in, the last enabled first. */
    void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(order);
        java.util.Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        AtomicBoolean enabled = enabledFlags.get(plugin);
        // No PluginDisableEvent is called at any point while disabling, unlike Bukkit, which calls
        // it before onDisable.
        if (enabled == null || !enabled.getAndSet(false)) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName() + " v"
                    + plugin.getDescription().getVersion(), e);
        }
        server.scheduler().cancelAllTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        server.messenger().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    // ─── Events ────────────────────────────────────────────────────────────

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // This stub throws an IllegalStateException, where Bukkit throws an
            // IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])
                    || Modifier.isStatic(method.getModifiers())) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    // The listener's own exception is rethrown unwrapped, so callEvent logs it
                    // directly, where Bukkit's executor wraps it in an EventException.
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception cause) {
                        throw cause;
                    }
                    if (e.getCause() instanceof Error error) {
                        throw error;
                    }
                    throw e;
                }
            };
            handlerList(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    /** The list of the nearest class (the event class or a superclass) that declares getHandlerList(). */
    private HandlerList handlerList(Class<? extends Event> eventClass) {
        return handlerLists.computeIfAbsent(eventClass, c -> {
            for (Class<?> type = c; type != null && Event.class.isAssignableFrom(type) && type != Event.class;
                 type = type.getSuperclass()) {
                try {
                    Method method = type.getDeclaredMethod("getHandlerList");
                    method.setAccessible(true);
                    return (HandlerList) method.invoke(null);
                } catch (NoSuchMethodException e) {
                    // try the superclass
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot get the handler list of " + c.getName(), e);
                }
            }
            // This is an IllegalStateException in this stub, where Bukkit throws an
            // IllegalPluginAccessException with this message.
            throw new IllegalStateException("Unable to find handler list for event " + c.getName()
                    + ". Static getHandlerList method required!");
        });
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getName() + " v"
                        + registration.getPlugin().getDescription().getVersion(), e);
            }
        }
    }
}
