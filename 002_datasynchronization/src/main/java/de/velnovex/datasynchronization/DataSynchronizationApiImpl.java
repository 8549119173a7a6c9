/*
 * Exposes the plugin's public data-synchronization API by forwarding each call to internal
 * collaborators: storage, the module and status registries, the session-ownership manager,
 * messaging, config and the audit log. Most calls first check the volatile ready flag, then
 * validate their arguments synchronously, then hand work to the storage manager. Successful writes
 * add an audit entry from a whenComplete stage, so failed writes leave no audit entry.
 * Session-sensitive writes take a fencing guard from the session manager. Subscriptions and
 * registrations come back as close tokens that run their undo action at most once. The class
 * assigns none of its collaborator fields itself, so whoever sets them must also set ready before
 * most methods will run.
 */
package de.velnovex.datasynchronization;

import de.velnovex.datasynchronization.api.DataSynchronizationAPI;
import de.velnovex.datasynchronization.api.EventBus;
import de.velnovex.datasynchronization.api.MergeStrategy;
import de.velnovex.datasynchronization.api.ProgressCallback;
import de.velnovex.datasynchronization.api.Registration;
import de.velnovex.datasynchronization.api.SyncConfiguration;
import de.velnovex.datasynchronization.api.SyncDataSettings;
import de.velnovex.datasynchronization.api.SyncMetrics;
import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.data.PlayerData;
import de.velnovex.datasynchronization.api.data.Snapshot;
import de.velnovex.datasynchronization.api.event.SaveCause;
import de.velnovex.datasynchronization.api.exception.ApiNotAvailableException;
import de.velnovex.datasynchronization.api.exception.PlayerDataException;
import de.velnovex.datasynchronization.api.impl.EventBusImpl;
import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.SyncKey;
import de.velnovex.datasynchronization.api.module.SyncKeys;
import de.velnovex.datasynchronization.api.module.SyncModule;
import de.velnovex.datasynchronization.api.module.SyncModuleMetrics;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.audit.AuditLog;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.config.SyncSettings;
import de.velnovex.datasynchronization.data.PlayerDataService;
import de.velnovex.datasynchronization.messaging.MessagingSubscription;
import de.velnovex.datasynchronization.pipeline.PipelinePriority;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.session.SessionOwnership;
import de.velnovex.datasynchronization.session.SessionOwnershipManager;
import de.velnovex.datasynchronization.status.StatusContributorRegistry;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.sync.SyncKeyAdapter;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;
import de.velnovex.datasynchronization.util.MetricsCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

class DataSynchronizationApiImpl implements DataSynchronizationAPI {

    /**
     * The major and minor numbers are kept apart from the version string, so a version change must
     * update all three constants together.
     */
    private static final String API_VERSION = "1.0.0";
    private static final int API_VERSION_MAJOR = 1;
    private static final int API_VERSION_MINOR = 0;

    protected JavaPlugin plugin;
    protected StorageManager storageManager;
    protected SyncModuleRegistry syncModuleRegistry;
    protected SyncKeyAdapter syncKeyAdapter;
    protected PlayerDataService playerDataService;
    protected SessionOwnershipManager sessionManager;
    protected ConfigManager configManager;
    protected StatusContributorRegistry statusContributorRegistry;
    protected EventBusImpl eventBus;
    protected AuditLog auditLog;
    /**
     * Volatile so that a ready value written by one thread is seen by callers on other threads
     * without locking.
     */
    protected volatile boolean ready;

    @Override
    @NotNull
    public Registration registerModule(SyncModule module) {
        // Registration needs a ready API, but the matching unregisterModule does not check
        // readiness.
        ensureReady();
        syncModuleRegistry.register(module);
        // The id is read once here, so the returned token unregisters the same key that was
        // registered.
        var id = module.getId();
        return closeToken(() -> syncModuleRegistry.unregister(id));
    }

    @Override
    @NotNull
    public <T> SyncKey<T> syncKey(@NotNull String moduleId, @NotNull Class<T> type) {
        ensureReady();
        // Each call builds a new key bound to the shared adapter, which is why the API must be
        // ready first.
        return new SyncKey<>(moduleId, type, syncKeyAdapter);
    }

    @Override
    @NotNull
    public SyncKeys syncKeys(@NotNull String moduleId) {
        ensureReady();
        return new SyncKeys(moduleId, syncKeyAdapter);
    }

    @Override
    public void unregisterModule(String id) {
        // No readiness check here, so this also runs before the API is ready, as long as the
        // registry field is set.
        syncModuleRegistry.unregister(id);
    }

    @Override
    public SyncModule getModule(String id) {
        return syncModuleRegistry.getModule(id);
    }

    @Override
    public Collection<SyncModule> getRegisteredModules() {
        return syncModuleRegistry.getAllModules();
    }

    @Override
    public Collection<SyncModule> getActiveModules() {
        return syncModuleRegistry.getActiveModules();
    }

    @Override
    public CompletableFuture<PlayerData> getPlayerData(UUID uuid) {
        ensureReady();
        // The identity mapping only changes the future's declared element type to the API
        // PlayerData, because CompletableFuture's type parameter is invariant.
        return storageManager.loadPlayerData(uuid)
                .thenApply(data -> data);
    }

    @Override
    @NotNull
    public CompletableFuture<List<Snapshot>> getPlayerSnapshots(UUID uuid, int limit) {
        ensureReady();
        // Each history entry's Long key and data are wrapped with the requested uuid into a
        // Snapshot, in the order storage returns them; an empty history gives an empty list.
        return storageManager.loadHistory(uuid, limit).thenApply(entries -> {
            List<Snapshot> out = new ArrayList<>(entries.size());
            for (Map.Entry<Long, ? extends PlayerData> entry : entries) {
                out.add(new Snapshot(uuid, entry.getKey(), entry.getValue()));
            }
            return out;
        });
    }

    @Override
    public CompletableFuture<List<Map.Entry<Long, PlayerData>>> getPlayerHistory(UUID uuid, int limit) {
        ensureReady();
        return storageManager.loadHistory(uuid, limit)
                .thenApply(entries -> {
                    // Each entry is copied into an immutable Map.entry. Map.entry throws on a null
                    // key or value, so such an entry fails the returned future.
                    List<Map.Entry<Long, PlayerData>> result = new ArrayList<>(entries.size());
                    for (Map.Entry<Long, ? extends PlayerData> entry : entries) {
                        result.add(Map.entry(entry.getKey(), entry.getValue()));
                    }
                    return result;
                });
    }

    @Override
    public CompletableFuture<Void> savePlayerData(UUID uuid, PlayerData data) {
        ensureReady();
        // Argument checks run after the readiness check and throw directly rather than returning a
        // failed future, so the caller sees the error before anything is queued.
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        // Foreign PlayerData implementations are converted first, and the save is queued with
        // FORCESYNC priority.
        return storageManager.enqueueSave(uuid, toInternalData(data), PipelinePriority.FORCESYNC)
                .whenComplete((v, ex) -> {
                    if (ex == null) {
                        // Only a save that completes without an exception is recorded in the audit
                        // log; the returned future still carries any failure to the caller.
                        auditLog.record(uuid.toString(), null, AuditEntry.Action.SAVE, "api", "savePlayerData");
                    }
                });
    }

    @Override
    public CompletableFuture<Void> purgePlayerData(UUID uuid) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        // Purge is audited only on success, the same way as saves.
        return storageManager.purgePlayerData(uuid)
                .whenComplete((v, ex) -> {
                    if (ex == null) {
                        auditLog.record(uuid.toString(), null, AuditEntry.Action.PURGE, "api", "purgePlayerData");
                    }
                });
    }

    @Override
    public CompletableFuture<Void> restoreSnapshot(UUID uuid, PlayerData data) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        // The given data is converted like a save and handed to storage's history-restore path
        // rather than the save queue.
        return storageManager.restoreFromHistory(uuid, toInternalData(data))
                .whenComplete((v, ex) -> {
                    if (ex == null) {
                        auditLog.record(uuid.toString(), null, AuditEntry.Action.RESTORE, "api", "restoreSnapshot");
                    }
                });
    }

    @Override
    public CompletableFuture<PlayerData> forceSyncPlayer(UUID uuid) {
        ensureReady();
        // The uuid is not null-checked here, unlike the save methods.
        return storageManager.forceSyncPlayer(uuid)
                .whenComplete((v, ex) -> {
                    // The audit stage runs before the type-widening stage, so the entry is written
                    // as soon as the sync succeeds.
                    if (ex == null) {
                        auditLog.record(uuid.toString(), null, AuditEntry.Action.FORCE_SYNC, "api", "forceSyncPlayer");
                    }
                })
                .thenApply(data -> data);
    }

    @Override
    public void setSyncPaused(UUID uuid, boolean paused) {
        ensureReady();
        // The pause flag is changed synchronously, and an audit entry is written on every call,
        // even when the flag already had the requested value.
        playerDataService.setSyncPaused(uuid, paused);
        auditLog.record(uuid.toString(), null, paused ? AuditEntry.Action.PAUSE : AuditEntry.Action.RESUME,
                "api", "setSyncPaused");
    }

    @Override
    public boolean isSyncPaused(UUID uuid) {
        ensureReady();
        return playerDataService.isSyncPaused(uuid);
    }

    @Override
    public CompletableFuture<Map<String, Object>> exportPlayerData(UUID uuid) {
        ensureReady();
        return storageManager.loadPlayerData(uuid)
                .thenApply(data -> data != null ? data.toMap() : null);
    }

    @Override
    public CompletableFuture<Void> importPlayerData(UUID uuid, Map<String, Object> data) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        // fromMap runs before queuing, so a map it cannot convert throws straight to the caller.
        // The save uses SAVEALL priority instead of the FORCESYNC priority used by savePlayerData.
        return storageManager.enqueueSave(uuid,
                        de.velnovex.datasynchronization.data.PlayerData.fromMap(data),
                        PipelinePriority.SAVEALL)
                .whenComplete((v, ex) -> {
                    if (ex == null) {
                        auditLog.record(uuid.toString(), null, AuditEntry.Action.IMPORT, "api", "importPlayerData");
                    }
                });
    }

    @Override
    public CompletableFuture<Void> patchPlayerField(UUID uuid, String field, Object value) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        // Only the field name is checked; a null value is passed through to storage as is.
        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("field cannot be null or empty");
        }
        // The patch is bound to the player's current session through the fencing guard obtained at
        // call time. The audit detail names the patched field, for example "patch:health".
        return storageManager.enqueuePatchField(uuid, field, value,
                        PipelinePriority.FORCESYNC,
                        sessionManager.fencingGuardFor(uuid))
                .whenComplete((v, ex) -> {
                    if (ex == null) {
                        auditLog.record(uuid.toString(), null, AuditEntry.Action.SAVE, "api", "patch:" + field);
                    }
                });
    }

    @Override
    public boolean isReady() { return ready; }

    @Override
    public String getStorageType() { return configManager.getStorageMethod(); }

    @Override
    public SyncMetrics getMetrics() {
        // No readiness check; the returned SyncMetrics holds the collector's values read at this
        // moment and does not update later.
        MetricsCollector metrics = storageManager.getMetrics();
        return new SyncMetrics(
                metrics.getTotalSaves(),
                metrics.getTotalLoads(),
                metrics.getFailedSaves(),
                metrics.getFailedLoads(),
                metrics.getCacheHits(),
                metrics.getCacheMisses(),
                metrics.getCacheHitRate(),
                metrics.getAvgSaveMs(),
                metrics.getAvgLoadMs(),
                metrics.getRetryCount(),
                metrics.getPendingOps(),
                metrics.getUptimeMs(),
                metrics.getFormattedUptime()
        );
    }

    @Override
    public void publishCustomMessage(String channel, String data) {
        ensureReady();
        if (channel == null) {
            throw new IllegalArgumentException("channel cannot be null");
        }
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        // Both arguments are checked above, so messaging always receives non-null channel and
        // data.
        storageManager.getMessaging().publishCustomMessage(channel, data);
    }

    @Override
    @NotNull
    public Registration onCustomMessage(String channel, Consumer<String> listener) {
        ensureReady();
        if (channel == null) {
            throw new IllegalArgumentException("channel cannot be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        // The subscription is wrapped in a close token, so closing it more than once calls
        // sub.close only once.
        MessagingSubscription sub = storageManager.getMessaging().onCustomMessage(channel, listener);
        return closeToken(sub::close);
    }

    @Override
    public void publishUpdate(UUID uuid) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        storageManager.getMessaging().publishUpdate(uuid);
    }

    @Override
    @NotNull
    public Registration onUpdate(Consumer<UUID> handler) {
        ensureReady();
        if (handler == null) {
            throw new IllegalArgumentException("handler cannot be null");
        }
        // The messaging layer returns an unsubscribe action, which becomes the token's one-time
        // close action.
        var unsubscribe = storageManager.getMessaging().addUpdateHandler(handler);
        return closeToken(unsubscribe);
    }

    @Override
    public int getCacheSize() {
        ensureReady();
        return storageManager.getCacheSize();
    }

    @Override
    public void clearCache() {
        ensureReady();
        storageManager.clearCache();
        // A global clear records "*" as both target and module, unlike the per-player clear, which
        // records the uuid and no module.
        auditLog.record("*", "*", AuditEntry.Action.CACHE_CLEAR, "api", "scope:global");
    }

    @Override
    public void clearCache(UUID uuid) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        storageManager.clearCache(uuid);
        auditLog.record(uuid.toString(), null, AuditEntry.Action.CACHE_CLEAR, "api", "scope:player");
    }

    @Override
    public CompletableFuture<Map<UUID, PlayerData>> loadAllPlayerData() {
        ensureReady();
        return storageManager.loadAllPlayerData()
                .thenApply(allData -> (Map<UUID, PlayerData>) (Map<UUID, ? extends PlayerData>) allData);
    }

    @Override
    public CompletableFuture<List<UUID>> findInactivePlayersSince(long cutoffTimestamp) {
        ensureReady();
        // The cutoff is passed to storage unchanged; what counts as inactive is decided there.
        return storageManager.findInactivePlayersSince(cutoffTimestamp);
    }

    @Override
    public CompletableFuture<Integer> exportToFile(File file) {
        ensureReady();
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }
        return storageManager.exportToFile(file);
    }

    @Override
    public CompletableFuture<int[]> importFromFile(File file) {
        ensureReady();
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }
        return storageManager.importFromFile(file);
    }

    @Override
    public CompletableFuture<Integer> exportToFile(File file, ProgressCallback callback) {
        ensureReady();
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }
        if (callback == null) {
            // A null callback falls back to the plain export, so passing null is the same as
            // calling the one-argument overload.
            return storageManager.exportToFile(file);
        }
        return storageManager.exportToFile(file, callback);
    }

    @Override
    public SyncConfiguration getConfiguration() {
        // Every field is read from the config manager on each call, so the returned object
        // reflects the current config values.
        return new SyncConfiguration(
                configManager.getStorageMethod(),
                configManager.getCacheType(),
                configManager.getCacheTtlMinutes(),
                configManager.getMessagingService(),
                configManager.isAutoPushUpdates(),
                configManager.getServerName(),
                configManager.getMaxPoolSize(),
                configManager.getMinIdle(),
                configManager.getMaxLifetime(),
                configManager.getConnectionTimeout(),
                configManager.getTablePrefix(),
                configManager.getMaxHistoryPerPlayer(),
                configManager.isAutoPurgeEnabled(),
                configManager.getAutoPurgeDays(),
                configManager.getAutoPurgeCheckHours(),
                configManager.isKickOnFailedSync(),
                configManager.isSkipInventorySyncInCreative(),
                configManager.getSyncMinutes(),
                configManager.getEnabledSyncModules()
        );
    }

    @Override
    public String getServerName() { return configManager.getServerName(); }

    @Override
    public SyncDataSettings getSyncDataSettings() {
        // The internal settings are copied flag by flag into the API type, so a new sync setting
        // must be added on both sides and in this call.
        SyncSettings settings = configManager.getSyncSettings();
        return new SyncDataSettings(
                settings.isInventory(),
                settings.isArmor(),
                settings.isOffHand(),
                settings.isEnderChest(),
                settings.isGamemode(),
                settings.isExperience(),
                settings.isHealth(),
                settings.isFood(),
                settings.isAir(),
                settings.isPotionEffects(),
                settings.isLocation(),
                settings.isBedSpawn()
        );
    }

    @Override
    public void acquireSession(UUID uuid) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        // Acquire, release and handoff each reject a null uuid and then delegate directly to the
        // session manager.
        sessionManager.acquire(uuid);
    }

    @Override
    public void releaseSession(UUID uuid) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        sessionManager.release(uuid);
    }

    @Override
    public CompletableFuture<Void> awaitSessionHandoff(UUID uuid) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        return sessionManager.awaitHandoff(uuid);
    }

    @Override
    public boolean isSessionOwned(UUID uuid) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        // Check the local session first, then ask the remote owner lookup
        // with a short timeout.
        if (sessionManager.currentLocal(uuid) != null) {
            return true;
        }
        try {
            // Blocks the calling thread for at most 100 ms. Possible results: a local session
            // returns true, a non-null remote owner returns true, a null owner returns false, a
            // timeout returns false, and an interruption or any other failure returns true.
            return storageManager.getSessionOwnershipService()
                    .currentOwner(uuid).get(100, TimeUnit.MILLISECONDS) != null;
        } catch (TimeoutException te) {
            // A slow remote lookup counts as not owned.
            return false;
        } catch (InterruptedException ie) {
            // The interrupt flag is set again so that callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            // An interrupted lookup gives no answer, so the player is treated as owned.
            return true;
        } catch (Exception ignored) {
            // A failed lookup gives no answer, so the player is treated as owned.
            return true;
        }
    }

    @Override
    public void forceReleaseSession(UUID uuid) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        // Release through the manager and record an audit entry.
        sessionManager.release(uuid);
        // This uses the same release as releaseSession; the only difference is this audit entry,
        // so forced releases can be told apart in the log.
        auditLog.record(uuid.toString(), null, AuditEntry.Action.SESSION_FORCE_RELEASE, "api", "forceReleaseSession");
    }

    @Override
    public CompletableFuture<Integer> saveAllOnlinePlayers() {
        // A null callback means no progress is reported.
        return saveAllOnlinePlayers(null);
    }

    @Override
    public CompletableFuture<Integer> saveAllOnlinePlayers(ProgressCallback callback) {
        ensureReady();
        // The total counts every online player, paused ones included, so progress values are
        // measured against the full online count.
        var players = Bukkit.getOnlinePlayers();
        int total = players.size();
        if (total == 0) {
            return CompletableFuture.completedFuture(0);
        }
        // Atomic counters are needed because the per-player completions can run on different
        // threads at the same time.
        AtomicInteger saved = new AtomicInteger(0);
        AtomicInteger completed = new AtomicInteger(0);
        List<CompletableFuture<?>> futures = new ArrayList<>();
        for (var player : players) {
            // Paused players raise the completed count without firing the callback. Example with
            // three players where the first is paused: completed starts at 1, and the callback
            // then reports 2/3 and 3/3.
            if (playerDataService.isSyncPaused(player.getUniqueId())) {
                completed.incrementAndGet();
                continue;
            }
            var perPlayer = scheduleSaveWithSession(player, SaveCause.API, "api-saveall");
            futures.add(perPlayer.whenComplete((data, ex) -> {
                // Only a save that finishes without error and with non-null data counts as saved.
                // A null result from scheduleSaveWithSession still counts as completed.
                if (ex == null && data != null) {
                    saved.incrementAndGet();
                }
                int done = completed.incrementAndGet();
                if (callback != null) {
                    callback.onProgress(done, total);
                }
            }));
        }
        // allOf fails if any per-player future failed, so the saved count is returned only when no
        // save threw. When every player is paused, the list is empty and 0 is returned at once.
        return CompletableFuture
                .allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> saved.get());
    }

    /**
     * Bridges a save that must start on the player's own entity thread into a future the caller
     * can wait on from any thread.
     */
    protected CompletableFuture<de.velnovex.datasynchronization.data.PlayerData> scheduleSaveWithSession(
            Player player, SaveCause cause, String context) {
        var out = new CompletableFuture<de.velnovex.datasynchronization.data.PlayerData>();
        // The save is started inside the entity task, so saveWithSession runs on the scheduler
        // thread that owns this player.
        FoliaScheduler.runOnEntity(player, () -> {
            try {
                var inner = playerDataService.saveWithSession(player, cause, context);
                // A null inner future from saveWithSession completes the result with null, which
                // callers treat as "nothing saved".
                if (inner == null) {
                    out.complete(null);
                    return;
                }
                inner.whenComplete((data, ex) -> {
                    if (ex != null) {
                        out.completeExceptionally(ex);
                    } else {
                        out.complete(data);
                    }
                });
            } catch (Throwable t) {
                // Catching Throwable means a synchronous failure inside the task completes the
                // future exceptionally instead of leaving it pending.
                out.completeExceptionally(t);
            }
        });
        return out;
    }

    @Override
    public String getAPIVersion() {
        return API_VERSION;
    }

    @Override
    public int getAPIVersionMajor() {
        return API_VERSION_MAJOR;
    }

    @Override
    public int getAPIVersionMinor() {
        return API_VERSION_MINOR;
    }

    @Override
    public void setModuleEnabled(String moduleId, boolean enabled) {
        if (moduleId == null) {
            throw new IllegalArgumentException("moduleId cannot be null");
        }
        // Toggling needs no readiness check. The audit target is "module:" plus the id, for
        // example "module:economy".
        syncModuleRegistry.setModuleEnabled(moduleId, enabled);
        auditLog.record("module:" + moduleId, moduleId, AuditEntry.Action.MODULE_TOGGLE, "api",
                enabled ? "module-enabled" : "module-disabled");
    }

    @Override
    public boolean isModuleEnabled(String moduleId) {
        if (moduleId == null) {
            throw new IllegalArgumentException("moduleId cannot be null");
        }
        return syncModuleRegistry.isModuleEnabled(moduleId);
    }

    @Override
    public Set<String> getDisabledModules() {
        // Returned as given by the registry; this method neither copies nor filters the set.
        return syncModuleRegistry.getApiDisabledModules();
    }

    @Override
    public SyncModuleMetrics getModuleMetrics(String moduleId) {
        if (moduleId == null) {
            // Only null is rejected; an id the registry does not know is passed through, and the
            // result comes from the registry.
            throw new IllegalArgumentException("moduleId cannot be null");
        }
        return syncModuleRegistry.getModuleMetrics(moduleId);
    }

    @Override
    public Map<String, SyncModuleMetrics> getAllModuleMetrics() {
        return syncModuleRegistry.getAllModuleMetrics();
    }

    @Override
    public boolean isMessagingServiceHealthy() {
        ensureReady();
        // Health is asked of the messaging instance that storage currently holds.
        return storageManager.getMessaging().isHealthy();
    }

    @Override
    public String getMessagingServiceType() {
        return configManager.getMessagingService();
    }

    @Override
    public CompletableFuture<Map<String, Object>> loadModuleData(UUID uuid, String moduleId) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        if (moduleId == null) {
            throw new IllegalArgumentException("moduleId cannot be null");
        }
        // The result is null if the player has no data, has no module map, or has no entry for
        // this module; otherwise it is the module's map as held in the loaded data.
        return storageManager.loadPlayerData(uuid).thenApply(data -> {
            if (data == null) {
                return null;
            }
            Map<String, Map<String, Object>> modules = data.getModuleData();
            return modules != null ? modules.get(moduleId) : null;
        });
    }

    @Override
    public CompletableFuture<Void> saveModuleData(UUID uuid, String moduleId, Map<String, Object> data) {
        ensureReady();
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        if (moduleId == null) {
            throw new IllegalArgumentException("moduleId cannot be null");
        }
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        // Use the local session if this node already holds it; otherwise
        // acquire one for the duration of the save and release it afterwards.
        // The save is refused if another server owns the player.
        SessionOwnership existingLocal = sessionManager.currentLocal(uuid);
        CompletableFuture<SessionOwnership> ownedFuture = existingLocal != null
                ? CompletableFuture.completedFuture(existingLocal)
                : sessionManager.acquireAsync(uuid);
        // mustRelease is decided before any async step and is true only when this call had to
        // acquire a session. An existing local session is left untouched afterwards.
        boolean mustRelease = existingLocal == null;
        return ownedFuture.thenCompose(owned -> {
            // A null ownership from acquireAsync means another server holds the player, so the
            // save fails without loading any data.
            if (owned == null) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "saveModuleData for " + uuid + " refused: session is owned by a peer server"));
            }
            // Bind the save to the session's fencing token.
            Supplier<String> fencingGuard = sessionManager.fencingGuardFor(uuid);
            return storageManager.loadPlayerData(uuid).thenCompose(existing -> {
                // Module data is only merged into an existing record; this method never creates a
                // new player record.
                if (existing == null) {
                    return CompletableFuture.<Void>failedFuture(
                            new IllegalStateException(
                                    "Cannot save module data for " + uuid + ": no existing player data found. " +
                                    "The player must have synced at least once before module data can be stored."));
                }
                // The loaded object is changed in place, and put replaces the whole map for this
                // module. Example: saving module b into {a:{x:1}} gives {a:{x:1}, b:data}, and
                // saving a again replaces {x:1} with the new data.
                Map<String, Map<String, Object>> modules = existing.getModuleData();
                if (modules == null) {
                    modules = new HashMap<>();
                    existing.setModuleData(modules);
                }
                modules.put(moduleId, data);
                // The four-argument enqueueSave passes the fencing guard along with the data.
                return storageManager.enqueueSave(uuid, existing, PipelinePriority.FORCESYNC, fencingGuard);
            });
        }).whenComplete((v, ex) -> {
            // The release runs however the chain ends, whenever this call found no existing local
            // session, even when acquisition returned null.
            if (mustRelease) {
                sessionManager.release(uuid);
            }
        });
    }

    @Override
    public CompletableFuture<Void> mergePlayerData(UUID targetUuid, UUID sourceUuid, MergeStrategy strategy) {
        ensureReady();
        if (targetUuid == null) {
            throw new IllegalArgumentException("targetUuid cannot be null");
        }
        if (sourceUuid == null) {
            throw new IllegalArgumentException("sourceUuid cannot be null");
        }
        if (strategy == null) {
            throw new IllegalArgumentException("strategy cannot be null");
        }
        // Both loads start before they are combined, so they run at the same time rather than one
        // after the other.
        CompletableFuture<PlayerData> targetFuture = getPlayerData(targetUuid);
        CompletableFuture<PlayerData> sourceFuture = getPlayerData(sourceUuid);

        return targetFuture.thenCombine(sourceFuture, (target, source) -> {
            // A missing source fails the merge, but a missing target is passed to the strategy as
            // null.
            if (source == null) {
                throw new PlayerDataException(sourceUuid, "Source player has no data: " + sourceUuid);
            }
            return strategy.merge(target, source);
        }).thenCompose(merged -> {
            // A null merge result skips the save, yet the whenComplete stage below still records a
            // MERGE audit entry because no exception occurred.
            if (merged == null) {
                return CompletableFuture.<Void>completedFuture(null);
            }
            // savePlayerData repeats the readiness and null checks; any exception it throws inside
            // this stage fails the returned future.
            return savePlayerData(targetUuid, merged);
        }).whenComplete((v, ex) -> {
            if (ex == null) {
                auditLog.record(targetUuid.toString(), null, AuditEntry.Action.MERGE, "api",
                        "source=" + sourceUuid + " strategy=" + strategy.getClass().getSimpleName());
            }
        });
    }

    @Override
    @NotNull
    public Registration registerStatusContributor(StatusContributor contributor) {
        ensureReady();
        statusContributorRegistry.register(contributor);
        // The token unregisters the same contributor instance, so a second close has no effect.
        return closeToken(() -> statusContributorRegistry.unregister(contributor));
    }

    @Override
    public void unregisterStatusContributor(StatusContributor contributor) {
        // No readiness check, so contributors can be removed at any time once the registry field
        // is set.
        statusContributorRegistry.unregister(contributor);
    }

    @Override
    @NotNull
    public EventBus events() {
        ensureReady();
        // The same bus instance is returned on every call after the API is ready.
        return eventBus;
    }

    protected void ensureReady() {
        // Every method that calls this throws ApiNotAvailableException until ready is true.
        if (!ready) {
            throw new ApiNotAvailableException(
                    "DataSynchronization is not initialized yet. Wait for the plugin to finish loading before calling API methods.");
        }
    }

    protected static de.velnovex.datasynchronization.data.PlayerData toInternalData(PlayerData data) {
        // The internal type is returned as is; any other implementation is copied through its map
        // form, so toMap and fromMap must round-trip every field that storage needs.
        if (data instanceof de.velnovex.datasynchronization.data.PlayerData internal) {
            return internal;
        }
        return de.velnovex.datasynchronization.data.PlayerData.fromMap(data.toMap());
    }

    protected static Registration closeToken(Runnable onClose) {
        // The flag is owned by this single token, so each registration tracks its own closed
        // state.
        AtomicBoolean closed = new AtomicBoolean();
        return new Registration() {
            @Override
            public void close() {
                // compareAndSet lets exactly one close call win, even when several threads close
                // at once. The flag is set before onClose runs, so isClosed is true even if the
                // undo action throws.
                if (closed.compareAndSet(false, true)) {
                    try {
                        // Only Exception subclasses are caught, so an Error thrown by the undo
                        // action still reaches the caller.
                        onClose.run();
                    } catch (Exception ignored) {
                        // Errors while unsubscribing are ignored.
                    }
                }
            }

            @Override
            public boolean isClosed() {
                return closed.get();
            }
        };
    }
}
