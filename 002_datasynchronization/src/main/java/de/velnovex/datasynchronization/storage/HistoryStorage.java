package de.velnovex.datasynchronization.storage;

import de.velnovex.datasynchronization.data.PlayerData;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Per-player history storage. */
public interface HistoryStorage {

    CompletableFuture<Void> saveHistory(UUID playerUUID, PlayerData data, long timestamp);

    CompletableFuture<List<Map.Entry<Long, PlayerData>>> loadHistory(UUID playerUUID, int limit);

    CompletableFuture<Void> cleanupHistory(UUID playerUUID, int keepCount);

    /** Best-effort: backends that can't flip the bit return {@code false}. */
    default CompletableFuture<Boolean> setHistoryPinned(UUID playerUUID, long timestamp, boolean pinned) {
        return CompletableFuture.completedFuture(false);
    }

    default CompletableFuture<Set<Long>> loadPinnedHistoryTimestamps(UUID playerUUID) {
        // By default no history entries are reported as pinned.
        return CompletableFuture.completedFuture(Set.of());
    }

    CompletableFuture<Void> deleteHistory(UUID playerUUID);

    /** Returns history size per player; the default is empty. */
    default CompletableFuture<Map<UUID, Long>> getAllHistorySizes() {
        return CompletableFuture.completedFuture(Map.of());
    }

    /**
     * Size totals for a specific set of UUIDs. The default implementation
     * falls back to {@link #getAllHistorySizes()} and filters in memory.
     */
    default CompletableFuture<Map<UUID, Long>> getHistorySizesFor(Collection<UUID> uuids) {
        // Null or empty input returns at once, without loading every player's size.
        if (uuids == null || uuids.isEmpty()) {
            return CompletableFuture.completedFuture(Map.of());
        }
        // Loads all sizes and keeps only the requested ones; UUIDs with no entry are left out
        // rather than mapped to zero.
        return getAllHistorySizes().thenApply(all -> {
            // Duplicate UUIDs in the input collapse to a single key.
            Map<UUID, Long> out = new HashMap<>(uuids.size());
            for (UUID u : uuids) {
                Long s = all.get(u);
                if (s != null) out.put(u, s);
            }
            return out;
        });
    }
}
