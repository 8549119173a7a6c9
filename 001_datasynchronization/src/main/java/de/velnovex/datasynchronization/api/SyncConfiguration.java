/*
 * Record holding storage, cache, messaging, connection pool, history, purge and sync settings.
 */
package de.velnovex.datasynchronization.api;

import java.util.Collections;
import java.util.Set;

public record SyncConfiguration(
    String storageMethod,
    String cacheType,
    int cacheTtlMinutes,
    String messagingService,
    boolean autoPushUpdates,
    String serverName,
    int maxPoolSize,
    int minIdle,
    long maxLifetimeMs,
    long connectionTimeoutMs,
    String tablePrefix,
    int maxHistoryPerPlayer,
    boolean autoPurgeEnabled,
    int autoPurgeDays,
    int autoPurgeCheckHours,
    boolean kickOnFailedSync,
    boolean skipInventorySyncInCreative,
    int syncMinutes,
    Set<String> enabledSyncModules
) {
    /**
     * Null becomes an empty set, so the accessor never returns null; otherwise the set is wrapped
     * in an unmodifiable view, which blocks changes through this record but still shows later
     * changes to the set passed in.
     */
    public SyncConfiguration {
        enabledSyncModules = enabledSyncModules != null ? Collections.unmodifiableSet(enabledSyncModules) : Collections.emptySet();
    }
}
