/*
 * Declares asynchronous whole-store operations on player data: streaming every entry to a
 * callback, counting entries, and listing players inactive since a cutoff time.
 */
package de.velnovex.datasynchronization.storage;

import de.velnovex.datasynchronization.data.PlayerData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

public interface BulkPlayerDataStorage {

    CompletableFuture<Integer> streamAllPlayerData(BiConsumer<UUID, PlayerData> consumer);

    CompletableFuture<Long> countPlayerData();

    CompletableFuture<List<UUID>> findInactivePlayersSince(long cutoffMillis);
}
