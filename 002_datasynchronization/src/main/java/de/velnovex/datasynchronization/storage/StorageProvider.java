package de.velnovex.datasynchronization.storage;

/**
 * Storage backend contract combining per-player data, history, bulk and overview
 * storage capabilities used by {@link StorageManager}.
 */
public interface StorageProvider extends PlayerDataStorage, HistoryStorage, BulkPlayerDataStorage, OverviewPlayerDataStorage {
}
