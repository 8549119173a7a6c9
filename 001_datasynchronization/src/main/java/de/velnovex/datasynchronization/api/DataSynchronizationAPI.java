/*
 * Declares the contract other plugins use to reach synchronized player data: module registration,
 * loading, saving, purging and restoring player data, pausing sync, messaging between plugins and
 * servers, cache control, migration to and from files, session ownership and an event bus. Most
 * data operations return a CompletableFuture, so callers chain on completion rather than block.
 * Several futures carry @Nullable on their type argument, so they may complete with null and
 * callers must check. Module, status contributor and listener registration hand back a
 * Registration handle, and explicit unregister methods exist alongside them.
 */
package de.velnovex.datasynchronization.api;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.data.PlayerData;
import de.velnovex.datasynchronization.api.data.Snapshot;
import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.SyncKey;
import de.velnovex.datasynchronization.api.module.SyncKeys;
import de.velnovex.datasynchronization.api.module.SyncModule;
import de.velnovex.datasynchronization.api.module.SyncModuleMetrics;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Public API for the DataSynchronization plugin.
 * Provides read/write access to player data and modules.
 *
 * <p>Obtain via {@link DataSynchronizationProvider#get()}.</p>
 */
public interface DataSynchronizationAPI {

    // --- Module registration ---

    @NotNull Registration registerModule(SyncModule module);

    /**
     * The Class argument fixes the type parameter T of the returned key, so the key's value type
     * is chosen by the caller at the call site.
     */
    @NotNull <T> SyncKey<T> syncKey(@NotNull String moduleName, @NotNull Class<T> type);

    @NotNull SyncKeys syncKeys(@NotNull String moduleName);

    void unregisterModule(String moduleName);

    @Nullable SyncModule getModule(String moduleName);

    Collection<SyncModule> getRegisteredModules();

    Collection<SyncModule> getActiveModules();

    // --- Player data ---

    CompletableFuture<@Nullable PlayerData> getPlayerData(UUID playerId);

    /**
     * Results come as a list of Long-to-PlayerData entries rather than a map, so the type allows
     * equal keys and keeps the entries in list order; limit is passed through as the requested
     * size.
     */
    CompletableFuture<List<Map.Entry<Long, PlayerData>>> getPlayerHistory(UUID playerId, int limit);

    CompletableFuture<Void> savePlayerData(UUID playerId, PlayerData data);

    CompletableFuture<Void> purgePlayerData(UUID playerId);

    CompletableFuture<Void> restoreSnapshot(UUID playerId, PlayerData snapshot);

    CompletableFuture<@Nullable PlayerData> forceSyncPlayer(UUID playerId);

    // --- Pause control ---

    void setSyncPaused(UUID playerId, boolean paused);

    boolean isSyncPaused(UUID playerId);

    // --- Options ---

    CompletableFuture<@Nullable Map<String, Object>> exportPlayerData(UUID playerId);

    CompletableFuture<Void> importPlayerData(UUID playerId, Map<String, Object> data);

    CompletableFuture<Void> patchPlayerField(UUID playerId, String path, Object value);

    // --- Meta ---

    boolean isReady();

    String getStorageType();

    SyncMetrics getMetrics();

    // --- Cross-Plugin Messaging ---

    void publishCustomMessage(String channel, String payload);

    @NotNull Registration onCustomMessage(String channel, Consumer<String> listener);

    void publishUpdate(UUID uuid);

    @NotNull Registration onUpdate(Consumer<UUID> listener);

    // --- Cache & Bulk ---

    int getCacheSize();

    void clearCache();

    void clearCache(UUID playerId);

    CompletableFuture<Map<UUID, PlayerData>> loadAllPlayerData();

    CompletableFuture<List<UUID>> findInactivePlayersSince(long timestamp);

    // --- Migration ---

    CompletableFuture<Integer> exportToFile(File file);

    /**
     * Unlike exportToFile, which completes with a single Integer, this completes with an int
     * array, so callers read individual elements rather than one total.
     */
    CompletableFuture<int[]> importFromFile(File file);

    // --- Configuration introspection ---

    SyncConfiguration getConfiguration();

    String getServerName();

    SyncDataSettings getSyncDataSettings();

    // --- Session ---

    void acquireSession(UUID playerId);

    void releaseSession(UUID playerId);

    CompletableFuture<Void> awaitSessionHandoff(UUID uuid);

    CompletableFuture<Integer> saveAllOnlinePlayers();

    /**
     * Overload of the method above that also takes a ProgressCallback, which is given current and
     * total counts; the future still completes with an Integer.
     */
    CompletableFuture<Integer> saveAllOnlinePlayers(ProgressCallback progressCallback);

    // --- API Versioning ---

    String getAPIVersion();

    int getAPIVersionMajor();

    int getAPIVersionMinor();

    // --- Module Management ---

    void setModuleEnabled(String moduleName, boolean enabled);

    boolean isModuleEnabled(String moduleName);

    Set<String> getDisabledModules();

    @Nullable SyncModuleMetrics getModuleMetrics(String moduleName);

    Map<String, SyncModuleMetrics> getAllModuleMetrics();

    // --- Session Management ---

    boolean isSessionOwned(UUID playerId);

    void forceReleaseSession(UUID playerId);

    // --- Messaging Health ---

    boolean isMessagingServiceHealthy();

    String getMessagingServiceType();

    // --- Granular Module Data Operations ---

    CompletableFuture<@Nullable Map<String, Object>> loadModuleData(UUID playerId, String moduleId);

    CompletableFuture<Void> saveModuleData(UUID playerId, String moduleId, Map<String, Object> data);

    // --- Merge & Export ---

    CompletableFuture<Void> mergePlayerData(UUID targetUuid, UUID sourceUuid, MergeStrategy strategy);

    CompletableFuture<Integer> exportToFile(File file, ProgressCallback callback);

    // --- Status Contributors ---

    @NotNull Registration registerStatusContributor(StatusContributor contributor);

    /**
     * Removes a contributor directly, as an alternative to the Registration handle returned by
     * registerStatusContributor.
     */
    void unregisterStatusContributor(StatusContributor contributor);

    // --- Event Bus ---

    @NotNull EventBus events();

    // --- Snapshots ---

    @NotNull CompletableFuture<List<Snapshot>> getPlayerSnapshots(UUID playerId, int limit);
}
