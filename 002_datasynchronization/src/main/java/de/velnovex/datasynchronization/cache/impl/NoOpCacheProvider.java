package de.velnovex.datasynchronization.cache.impl;

import de.velnovex.datasynchronization.cache.CacheProvider;
import de.velnovex.datasynchronization.data.PlayerData;

import java.util.UUID;

/**
 * No-op cache. Always misses, never stores anything.
 */
public final class NoOpCacheProvider implements CacheProvider {

    @Override
    public void init() {
        // Nothing to initialize
    }

    @Override
    public void shutdown() {
        // Nothing to shut down
    }

    @Override
    public void put(UUID uuid, PlayerData data) {
        // No-op
    }

    @Override
    public PlayerData get(UUID uuid) {
        return null;
    }

    @Override
    public void invalidate(UUID uuid) {
        // No-op
    }

    @Override
    public void clear() {
        // No-op
    }

    @Override
    public int size() {
        return 0;
    }
}
