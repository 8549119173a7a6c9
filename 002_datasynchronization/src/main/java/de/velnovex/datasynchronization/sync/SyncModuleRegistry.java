package de.velnovex.datasynchronization.sync;

import de.velnovex.datasynchronization.api.event.SyncModuleDataApplyEvent;
import de.velnovex.datasynchronization.api.event.SyncModuleDataCaptureEvent;
import de.velnovex.datasynchronization.api.event.SyncModuleRegisteredEvent;
import de.velnovex.datasynchronization.api.event.SyncModuleUnregisteredEvent;
import de.velnovex.datasynchronization.api.module.ModuleTask;
import de.velnovex.datasynchronization.api.module.SyncModule;
import de.velnovex.datasynchronization.api.module.SyncModuleMetrics;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.scheduler.TaskWrapper;
import de.velnovex.datasynchronization.util.TimingWindow;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages registered {@link SyncModule} instances with dependency validation,
 * and provides collect/apply orchestration with support for cancellable events.
 */
@Singleton
public final class SyncModuleRegistry {

    private static final int TIMING_WINDOW = 50;
    private static final String DATA_VERSION_KEY = "__dataVersion";

    private final ConfigManager config;
    private final JavaPlugin plugin;
    private final Logger logger;

    private final Map<String, SyncModule> modules = new ConcurrentHashMap<>();
    private final Set<String> apiDisabledModules = ConcurrentHashMap.newKeySet();
    private final Map<String, ModuleStats> moduleStats = new ConcurrentHashMap<>();
    private final Map<String, List<TaskWrapper>> moduleTasks = new ConcurrentHashMap<>();
    private final Set<String> enabledModules = ConcurrentHashMap.newKeySet();

    /**
     * Cached sorted list of active modules. Rebuilt whenever modules are registered,
     * unregistered, enabled or disabled.
     */
    private final AtomicReference<List<SyncModule>> activeSnapshot = new AtomicReference<>(List.of());

    @Inject
    public SyncModuleRegistry(ConfigManager config, JavaPlugin plugin) {
        this.config = config;
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    /**
     * Registers a sync module, validates dependencies, and enables if appropriate.
     */
    public void register(SyncModule module) {
        // The check and insert happen in one atomic step. The first instance wins, and a duplicate
        // gets no config load and no event.
        SyncModule existing = modules.putIfAbsent(module.getId(), module);
        if (existing != null) {
            logger.warning("Sync module '" + module.getId() + "' is already registered — ignoring duplicate.");
            return;
        }

        // Stats are not removed on unregister, so re-registering the same id keeps adding to the
        // old counters.
        moduleStats.putIfAbsent(module.getId(), new ModuleStats());

        // Write default config values before onConfigLoad
        writeDefaultConfig(module);

        loadModuleConfig(module);

        boolean depsOk = validateDependencies(module);
        // The module stays registered even when inactive, so setModuleEnabled or
        // refreshActiveSnapshot can activate it later. Missing dependencies are reported before
        // unavailability.
        if (module.isAvailable() && depsOk) {
            boolean enabled = isEffectivelyEnabled(module.getId());
            logger.info("Sync module registered: " + module.getId()
                    + " (" + module.getPluginName() + ") - "
                    + (enabled ? "enabled" : "disabled"));
            if (enabled) {
                enableModule(module);
            }
        } else if (!depsOk) {
            logger.warning("Sync module registered: " + module.getId()
                    + " (" + module.getPluginName() + ") - missing dependencies: "
                    + module.getDependencies());
        } else {
            logger.info("Sync module registered: " + module.getId()
                    + " (" + module.getPluginName() + ") - plugin not found, inactive");
        }

        rebuildActiveSnapshot();
        // The event fires after the snapshot is rebuilt, so listeners already see the module in
        // getActiveModules if it is active.
        Bukkit.getPluginManager().callEvent(new SyncModuleRegisteredEvent(module));
    }

    /**
     * Returns the module with the given ID, or {@code null}.
     */
    public SyncModule getModule(String id) {
        return modules.get(id);
    }

    /**
     * Unregisters a sync module.
     */
    public void unregister(String id) {
        SyncModule removed = modules.remove(id);
        if (removed != null) {
            disableModule(removed);
            rebuildActiveSnapshot();
            logger.info("Sync module unregistered: " + id);
            Bukkit.getPluginManager().callEvent(new SyncModuleUnregisteredEvent(removed));
        }
    }

    /**
     * Enables or disables a module at runtime.
     */
    public void setModuleEnabled(String moduleId, boolean enabled) {
        SyncModule module = modules.get(moduleId);

        if (enabled) {
            // Clearing the API override does not force enabling. The id must still be listed in
            // the config.
            apiDisabledModules.remove(moduleId);
            if (module != null && isEffectivelyEnabled(moduleId) && module.isAvailable() && validateDependencies(module)) {
                enableModule(module);
            }
        } else {
            // This also applies to ids that are not registered yet, so a later register call
            // respects it.
            apiDisabledModules.add(moduleId);
            if (module != null) {
                disableModule(module);
            }
        }
        rebuildActiveSnapshot();
    }

    /**
     * Checks whether a module is effectively enabled.
     */
    public boolean isModuleEnabled(String moduleId) {
        return isEffectivelyEnabled(moduleId);
    }

    /**
     * Returns an unmodifiable view of module IDs disabled via the API.
     */
    public Set<String> getApiDisabledModules() {
        return Collections.unmodifiableSet(apiDisabledModules);
    }

    /**
     * Returns the list of active modules (effectively enabled, available, deps satisfied).
     * Uses a cached snapshot for fast, lock-free iteration on hot paths.
     */
    public Collection<SyncModule> getActiveModules() {
        return activeSnapshot.get();
    }

    /**
     * Rebuilds the cached active module snapshot.
     */
    public void refreshActiveSnapshot() {
        rebuildActiveSnapshot();
    }

    private void rebuildActiveSnapshot() {
        List<SyncModule> active = new ArrayList<>();
        for (SyncModule m : modules.values()) {
            // A dependency only has to be registered and available, not enabled. Unregistering a
            // dependency drops its dependents on the next rebuild.
            if (isEffectivelyEnabled(m.getId()) && m.isAvailable() && validateDependencies(m)) {
                active.add(m);
            }
        }
        // Higher priority runs first in capture and apply. List.sort is stable, but equal
        // priorities keep ConcurrentHashMap iteration order, which is not defined.
        active.sort(Comparator.comparingInt(SyncModule::getPriority).reversed());
        // The list is immutable and swapped in whole, so readers iterate without locking while
        // writers rebuild.
        activeSnapshot.set(List.copyOf(active));
    }

    /**
     * Returns all registered modules (including disabled ones).
     */
    public Collection<SyncModule> getAllModules() {
        return Collections.unmodifiableCollection(modules.values());
    }

    private void enableModule(SyncModule module) {
        // The set guard makes enabling idempotent, so tasks are never started twice. A failing
        // onEnable still leaves the module enabled with its tasks running.
        if (!enabledModules.add(module.getId())) return;
        try {
            module.onEnable();
        } catch (Exception e) {
            logger.log(Level.WARNING, "[SyncModule:" + module.getId() + "] onEnable failed", e);
        }
        startModuleTasks(module);
    }

    private void disableModule(SyncModule module) {
        // Tasks are cancelled before onDisable runs, so they do not run during teardown.
        if (!enabledModules.remove(module.getId())) return;
        stopModuleTasks(module.getId());
        try {
            module.onDisable();
        } catch (Exception e) {
            logger.log(Level.WARNING, "[SyncModule:" + module.getId() + "] onDisable failed", e);
        }
    }

    /**
     * Reloads all active modules' configurations and invokes their {@code onReload()} hook.
     */
    public void reloadAll() {
        // Only active modules are reloaded, while reloadModule reloads any registered module.
        for (SyncModule module : getActiveModules()) {
            loadModuleConfig(module);
            try {
                module.onReload();
            } catch (Exception e) {
                logger.log(Level.WARNING, "[SyncModule:" + module.getId() + "] onReload failed", e);
            }
        }
    }

    /**
     * Reloads a specific sync module's configuration.
     *
     * @return {@code true} if found and reloaded, {@code false} otherwise
     */
    public boolean reloadModule(String moduleId) {
        SyncModule module = modules.get(moduleId);
        if (module == null) return false;
        config.loadModulesConfig();
        loadModuleConfig(module);
        try {
            module.onReload();
        } catch (Exception e) {
            logger.log(Level.WARNING, "[SyncModule:" + module.getId() + "] onReload failed", e);
        }
        return true;
    }

    /**
     * Shuts down all modules (including disabled ones).
     */
    public void shutdownAll() {
        // onShutdown runs for every registered module, not onDisable. The modules map itself is
        // kept.
        for (SyncModule module : this.modules.values()) {
            stopModuleTasks(module.getId());
            try {
                module.onShutdown();
            } catch (Exception e) {
                logger.log(Level.WARNING, "[SyncModule:" + module.getId() + "] onShutdown failed", e);
            }
        }
        enabledModules.clear();
        apiDisabledModules.clear();
        moduleTasks.clear();
        // The snapshot stays empty until the next rebuild, even though modules remain registered.
        activeSnapshot.set(List.of());
    }

    private void startModuleTasks(SyncModule module) {
        List<ModuleTask> tasks = module.getScheduledTasks();
        // With no tasks, nothing is stored in moduleTasks, and stopModuleTasks then finds nothing
        // to cancel.
        if (tasks == null || tasks.isEmpty()) return;

        List<TaskWrapper> running = new ArrayList<>();
        for (ModuleTask task : tasks) {
            TaskWrapper st;
            if (task.async()) {
                st = FoliaScheduler.runAsyncRepeating(task.task(), task.delayTicks(), task.intervalTicks());
            } else {
                st = FoliaScheduler.runGlobalRepeating(task.task(), task.delayTicks(), task.intervalTicks());
            }
            running.add(st);
            logger.info("[SyncModule:" + module.getId() + "] Started task: " + task.name());
        }
        moduleTasks.put(module.getId(), running);
    }

    private void stopModuleTasks(String moduleId) {
        List<TaskWrapper> tasks = moduleTasks.remove(moduleId);
        if (tasks != null) {
            tasks.forEach(TaskWrapper::cancel);
        }
    }

    private boolean validateDependencies(SyncModule module) {
        Set<String> deps = module.getDependencies();
        // Null or empty dependencies count as satisfied.
        if (deps == null || deps.isEmpty()) return true;
        for (String depId : deps) {
            SyncModule dep = modules.get(depId);
            if (dep == null || !dep.isAvailable()) return false;
        }
        return true;
    }

    /**
     * Writes default config values from {@link SyncModule#getDefaultConfig()} when the
     * module has no config section yet.
     */
    private void writeDefaultConfig(SyncModule module) {
        Map<String, Object> defaults = module.getDefaultConfig();
        if (defaults == null || defaults.isEmpty()) return;
        ConfigurationSection existing = config.getModuleConfigSection(module.getId());
        // Defaults are written only when there is no section yet. An existing section is never
        // merged with new defaults.
        if (existing != null) return;
        config.setModuleConfigDefaults(module.getId(), defaults);
    }

    private void loadModuleConfig(SyncModule module) {
        try {
            ConfigurationSection section = config.getModuleConfigSection(module.getId());
            // The section may be null when none exists. A failure is logged and does not stop
            // registration or reload.
            module.onConfigLoad(section);
        } catch (Exception e) {
            logger.log(Level.WARNING, "[SyncModule:" + module.getId() + "] onConfigLoad failed", e);
        }
    }

    /**
     * Collects captured data from all active modules into a map: moduleId → section key → value.
     * <p>
     * Stamps each non-empty data map with the module's {@link SyncModule#getDataVersion()}
     * under the {@code __dataVersion} key when that version is greater than 1,
     * so that {@link #applyAll} can detect and migrate older payloads on read.
     */
    public Map<String, Map<String, Object>> captureAll(Player player) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (SyncModule module : getActiveModules()) {
            SyncModuleDataCaptureEvent captureEvent = new SyncModuleDataCaptureEvent(player, module);
            Bukkit.getPluginManager().callEvent(captureEvent);
            // A cancelled capture leaves the module out of the result and touches no stats.
            if (captureEvent.isCancelled()) continue;

            ModuleStats stats = getStats(module.getId());
            long start = System.nanoTime();
            try {
                Map<String, Object> data = module.capture(player);
                if (data != null && !data.isEmpty()) {
                    // Only non-empty captures are counted and timed. Null or empty results are
                    // left out of the result map, so applyAll skips that module later. The
                    // duration is in milliseconds, so 2_500_000 ns records 2.5.
                    stats.recordCapture((System.nanoTime() - start) / 1_000_000.0);
                    // Copy before editing, because the module may return an unmodifiable map such
                    // as Map.of, and remove or put would then throw.
                    data = new HashMap<>(data);
                    // Remove any stale/spoofed version key that modules may have leaked
                    data.remove(DATA_VERSION_KEY);
                    int version = module.getDataVersion();
                    if (version > 1) {
                        // Only stamp when version > 1; a value of 0 (unset) never gets
                        // a stamp, and version 1 is implicit (no stamp needed).
                        data.put(DATA_VERSION_KEY, version);
                    }
                    result.put(module.getId(), data);
                }
            } catch (Exception e) {
                stats.recordCaptureError();
                logger.log(Level.WARNING, "[SyncModule:" + module.getId() + "] Failed to capture data for " + player.getName(), e);
            }
        }
        return result;
    }

    /**
     * Applies module data to the player for all active modules.
     * <p>
     * If the stored data carries a {@code __dataVersion} lower than the module's
     * current {@link SyncModule#getDataVersion()}, the data is migrated via
     * {@link SyncModule#migrateData(Map, int)} before being applied. If no
     * version stamp is present (pre-versioning data), version 1 is implied and
     * migration is always attempted when the current version is greater than 1.
     */
    public void applyAll(Player player, Map<String, Map<String, Object>> moduleData) {
        // Null or empty data applies nothing and fires no events.
        if (moduleData == null || moduleData.isEmpty()) return;
        for (SyncModule module : getActiveModules()) {
            Map<String, Object> raw = moduleData.get(module.getId());
            // Modules with no stored entry are skipped. Entries for modules that are not active
            // are ignored.
            if (raw == null) continue;

            // ── Data version migration ──────────────────────────────
            // Migrate when the stored version is older than the module's current one.
            // Without an explicit __dataVersion stamp, version 1 is assumed
            // so migrateData() still gets called and can upgrade old formats.
            Map<String, Object> data = migrateIfNeeded(module, raw);
            // ────────────────────────────────────────────────────────

            SyncModuleDataApplyEvent applyEvent = new SyncModuleDataApplyEvent(player, module, data);
            Bukkit.getPluginManager().callEvent(applyEvent);
            // The event sees the migrated, version-stripped map, and cancelling it skips apply
            // without touching stats.
            if (applyEvent.isCancelled()) continue;

            ModuleStats stats = getStats(module.getId());
            long start = System.nanoTime();
            try {
                module.apply(player, data);
                stats.recordApply((System.nanoTime() - start) / 1_000_000.0);
            } catch (Exception e) {
                stats.recordApplyError();
                logger.log(Level.WARNING, "[SyncModule:" + module.getId() + "] Failed to apply data for " + player.getName(), e);
            }
        }
    }

    /**
     * Checks the stored version against the module's current version and calls
     * {@link SyncModule#migrateData(Map, int)} if an upgrade is needed.
     *
     * <p>When no version stamp is present (pre-versioning data), version 1 is
     * implied. If the module's current version is greater than 1, migration is
     * always attempted.</p>
     *
     * <p>The {@code __dataVersion} key is <strong>always</strong> stripped from the
     * returned map — even when no migration is performed and even for pre-versioning
     * data. Modules must never see the internal version-stamp key.</p>
     *
     * @param module the module whose data is being checked
     * @param data   the raw data map (will not be modified in-place)
     * @return the (possibly migrated) data map — never {@code null}, never containing
     *         the {@code __dataVersion} key
     */
    private Map<String, Object> migrateIfNeeded(SyncModule module, Map<String, Object> data) {
        int currentVersion = module.getDataVersion();
        boolean hasVersionKey = data.containsKey(DATA_VERSION_KEY);

        // If no version key AND current version is 1 → no migration needed.
        if (!hasVersionKey && currentVersion <= 1) {
            return new HashMap<>(data);
        }

        // Extract stored version (default to 1 if key is missing — pre-versioning data)
        Object storedVersionObj = data.get(DATA_VERSION_KEY);
        // A non-numeric stamp, such as a string, counts as version 1. A numeric stamp is truncated
        // by intValue, so a Double 2.0 becomes 2. With stored 2 and current 3, migrateData gets
        // the stripped map and 2.
        int storedVersion = (storedVersionObj instanceof Number n) ? n.intValue() : 1;

        // Strip the version key from the data before passing to migrateData or apply.
        // This key is internal metadata and must never reach module code.
        Map<String, Object> mutable = new HashMap<>(data);
        mutable.remove(DATA_VERSION_KEY);

        // Only upgrades migrate. A stored version equal to or newer than the current one is
        // applied unchanged, apart from losing its stamp. For example, stored 3 with current 2
        // skips migrateData.
        if (storedVersion < currentVersion) {
            logger.info("[SyncModule:" + module.getId()
                    + "] Migrating data from v" + storedVersion + " to v" + currentVersion);
            try {
                Map<String, Object> migrated = module.migrateData(mutable, storedVersion);
                if (migrated != null) {
                    mutable = migrated;
                }
                // If migrateData returns null, mutable remains the version-stripped copy.
            } catch (Exception e) {
                logger.log(Level.WARNING, "[SyncModule:" + module.getId() + "] Data migration failed", e);
                // Return the version-stripped copy — module code never sees __dataVersion.
            }
        }

        return mutable;
    }

    /**
     * Returns performance metrics for a specific module.
     */
    public SyncModuleMetrics getModuleMetrics(String moduleId) {
        ModuleStats stats = moduleStats.get(moduleId);
        // This returns null for ids that have no stats entry.
        if (stats == null) return null;
        return stats.toSnapshot(moduleId);
    }

    /**
     * Returns performance metrics for all modules.
     */
    public Map<String, SyncModuleMetrics> getAllModuleMetrics() {
        Map<String, SyncModuleMetrics> result = new HashMap<>();
        for (var entry : moduleStats.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toSnapshot(entry.getKey()));
        }
        return result;
    }

    private boolean isEffectivelyEnabled(String moduleId) {
        // An API disable overrides the config list.
        if (apiDisabledModules.contains(moduleId)) return false;
        return config.getEnabledSyncModules().contains(moduleId);
    }

    private ModuleStats getStats(String moduleId) {
        // Stats are created on first use, so modules active before stats exist still get recorded.
        return moduleStats.computeIfAbsent(moduleId, k -> new ModuleStats());
    }

    // ── Internal stats with TimingWindow ─────────────────────────────────

    private static final class ModuleStats {
        final LongAdder captureCount = new LongAdder();
        final LongAdder applyCount = new LongAdder();
        final LongAdder captureErrors = new LongAdder();
        final LongAdder applyErrors = new LongAdder();
        final TimingWindow captureTiming = new TimingWindow(TIMING_WINDOW);
        final TimingWindow applyTiming = new TimingWindow(TIMING_WINDOW);

        void recordCapture(double ms) {
            captureCount.increment();
            captureTiming.record(ms);
        }

        void recordApply(double ms) {
            applyCount.increment();
            applyTiming.record(ms);
        }

        void recordCaptureError() {
            captureErrors.increment();
        }

        void recordApplyError() {
            applyErrors.increment();
        }

        SyncModuleMetrics toSnapshot(String moduleId) {
            return new SyncModuleMetrics(moduleId,
                    captureCount.sum(), applyCount.sum(),
                    captureErrors.sum(), applyErrors.sum(),
                    captureTiming.average(), applyTiming.average());
        }
    }
}
