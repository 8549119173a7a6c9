package de.velnovex.datasynchronization.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Unified scheduler facade. Wraps Folia's four scheduler types (global, region, entity, async)
 * and falls back to Bukkit on Spigot / Paper. Detection is done once at class-load time.
 */
public final class FoliaScheduler {

    /**
     * Decided once from the presence of a Folia-only class and never re-evaluated.
     */
    private static final boolean IS_FOLIA;

    static {
        boolean folia;
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            folia = true;
        } catch (ClassNotFoundException e) {
            folia = false;
        }
        IS_FOLIA = folia;
    }

    private static Plugin plugin;

    /**
     * These are created lazily without locking. Two racing callers may each build one, and either
     * instance wraps the same platform scheduler.
     */
    private static volatile AsyncScheduler asyncScheduler;
    private static volatile EntityScheduler entityScheduler;
    private static volatile GlobalRegionScheduler globalRegionScheduler;
    private static volatile RegionScheduler regionScheduler;

    private FoliaScheduler() {}

    public static boolean isFolia() {
        return IS_FOLIA;
    }

    /**
     * Initializes the scheduler facade with the owning plugin. Must be called
     * before any scheduling call.
     */
    public static void init(Plugin pluginInstance) {
        // This must happen before any helper that calls plugin(); otherwise those helpers throw
        // IllegalStateException.
        FoliaScheduler.plugin = pluginInstance;
    }

    public static Plugin plugin() {
        if (plugin == null) {
            throw new IllegalStateException("FoliaScheduler.init(plugin) must be called before any scheduling call.");
        }
        return plugin;
    }

    public static AsyncScheduler getAsyncScheduler() {
        AsyncScheduler s = asyncScheduler;
        if (s == null) asyncScheduler = s = new AsyncScheduler();
        return s;
    }

    public static EntityScheduler getEntityScheduler() {
        EntityScheduler s = entityScheduler;
        if (s == null) entityScheduler = s = new EntityScheduler();
        return s;
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        GlobalRegionScheduler s = globalRegionScheduler;
        if (s == null) globalRegionScheduler = s = new GlobalRegionScheduler();
        return s;
    }

    public static RegionScheduler getRegionScheduler() {
        RegionScheduler s = regionScheduler;
        if (s == null) regionScheduler = s = new RegionScheduler();
        return s;
    }

    public static boolean isOwnedByCurrentThread(Entity entity) {
        // Without Folia there is a single main thread, so owning an entity means being on that
        // thread.
        return IS_FOLIA ? Bukkit.isOwnedByCurrentRegion(entity) : Bukkit.isPrimaryThread();
    }

    public static boolean isOwnedByCurrentThread(Location location) {
        return IS_FOLIA ? Bukkit.isOwnedByCurrentRegion(location) : Bukkit.isPrimaryThread();
    }

    public static boolean isGlobalTickThread() {
        return IS_FOLIA ? Bukkit.isGlobalTickThread() : Bukkit.isPrimaryThread();
    }

    // ─── Dispatch & scheduling helpers ────────────────────────────────────────

    /** Runs the task on the entity's scheduler, or inline if already owning the region. */
    public static void runOnEntity(Entity entity, Runnable task) {
        // If the caller already owns the entity, the task runs synchronously instead of waiting
        // for a later tick.
        if (isOwnedByCurrentThread(entity)) {
            task.run();
            return;
        }
        // With no retired callback, the task is silently dropped on Folia if the entity is removed
        // before it runs.
        getEntityScheduler().run(entity, plugin(), task, null);
    }

    /** Runs the task on the location's region scheduler, or inline if already owning the region. */
    public static void runOnRegion(Location location, Runnable task) {
        // Same inline shortcut as runOnEntity, keyed on the region that owns the location.
        if (isOwnedByCurrentThread(location)) {
            task.run();
            return;
        }
        getRegionScheduler().execute(plugin(), location, task);
    }

    /** Runs the task on the global scheduler, or inline if already on the global tick thread. */
    public static void runGlobal(Runnable task) {
        if (isGlobalTickThread()) {
            task.run();
            return;
        }
        getGlobalRegionScheduler().execute(plugin(), task);
    }

    /**
     * This always schedules a new task and never runs inline, even off the main thread.
     */
    public static void runAsync(Runnable task) {
        getAsyncScheduler().runNow(plugin(), task);
    }

    /** Routes the task to the entity for {@link Player}s or to the global region for other senders. */
    public static void runFor(CommandSender sender, Runnable task) {
        // Players are routed to their entity's thread; consoles and other senders go to the global
        // thread.
        if (sender instanceof Player p) {
            runOnEntity(p, task);
        } else {
            runGlobal(task);
        }
    }

    public static TaskWrapper runGlobalLater(Runnable task, long delayTicks) {
        // Delays below one tick are raised to one by the global scheduler.
        return getGlobalRegionScheduler().runDelayed(plugin(), task, delayTicks);
    }

    public static TaskWrapper runGlobalRepeating(Runnable task, long delayTicks, long periodTicks) {
        return getGlobalRegionScheduler().runAtFixedRate(plugin(), task, delayTicks, periodTicks);
    }

    public static TaskWrapper runAsyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        return getAsyncScheduler().runAtFixedRate(plugin(), task, delayTicks, periodTicks);
    }

    /** Cancels all tasks scheduled by the plugin. */
    public static void cancelAll() {
        final Plugin p = plugin;
        if (p == null) return; // init() was never called — nothing to cancel, and plugin() throws
        // Entity tasks are cancelled by neither branch here; on Bukkit they share the plugin
        // scheduler cleared below.
        if (IS_FOLIA) {
            // Only cancel on the schedulers this facade has instantiated.
            if (asyncScheduler != null) {
                Bukkit.getAsyncScheduler().cancelTasks(p);
            }
            if (globalRegionScheduler != null) {
                Bukkit.getGlobalRegionScheduler().cancelTasks(p);
            }
        } else {
            // On Bukkit one scheduler holds every sync and async task of the plugin.
            Bukkit.getScheduler().cancelTasks(p);
        }
    }
}
