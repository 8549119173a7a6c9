/*
 * Defines the asynchronous contract for a player data backend: init takes an executor, shutdown
 * ends use, and single-entry save, load and delete back the default batch save and health check.
 */
package de.velnovex.datasynchronization.storage;

import de.velnovex.datasynchronization.data.PlayerData;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public interface PlayerDataStorage {

    void init(ExecutorService executor) throws Exception;

    void shutdown();

    CompletableFuture<Void> savePlayerData(UUID playerUUID, PlayerData data);

    CompletableFuture<PlayerData> loadPlayerData(UUID playerUUID);

    CompletableFuture<Void> deletePlayerData(UUID playerUUID);

    CompletableFuture<Map<UUID, PlayerData>> loadAllPlayerData();

    /** Default saves the rows one after another and yields the number saved. */
    default CompletableFuture<Integer> savePlayerDataBatch(List<Map.Entry<UUID, PlayerData>> rows) {
        // Starting at zero makes an empty list complete at once with 0.
        CompletableFuture<Integer> acc = CompletableFuture.completedFuture(0);
        for (var row : rows) {
            // Each save starts only after the previous one completes, so rows are written in list
            // order; one failure fails the result and skips later rows.
            acc = acc.thenCompose(n ->
                    savePlayerData(row.getKey(), row.getValue()).thenApply(v -> n + 1));
        }
        return acc;
    }

    /** Backend liveness check - a lookup that must complete within 10 seconds. */
    default void healthCheck() throws Exception {
        // A random UUID looks up an almost surely absent player; only completion within the
        // timeout matters, else get throws.
        loadPlayerData(UUID.randomUUID()).get(10, TimeUnit.SECONDS);
    }
}
