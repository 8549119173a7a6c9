/*
 * Keeps PlayerData in a concurrent map, with each entry stamped with an absolute expiry time when
 * it is put. Expired entries are dropped lazily when get finds them, and in bulk by a background
 * sweep that init schedules every five minutes; without init, only get removes them. shutdown
 * stops the sweep and empties the map.
 */
package de.velnovex.datasynchronization.cache.impl;

import de.velnovex.datasynchronization.cache.CacheProvider;
import de.velnovex.datasynchronization.data.PlayerData;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Simple in-memory PlayerData cache with TTL support.
 */
public final class MemoryCacheProvider implements CacheProvider {

    private final ConcurrentHashMap<UUID, CacheEntry> cache = new ConcurrentHashMap<>();
    private final long ttlMillis;
    private ScheduledExecutorService cleanupExecutor;

    public MemoryCacheProvider(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    @Override
    public void init() {
        // A daemon thread, so the sweep does not keep the JVM alive on its own.
        cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> Thread.ofPlatform().daemon().name("datasync-cache-cleanup").unstarted(r));
        cleanupExecutor.scheduleAtFixedRate(this::evictExpired, 5, 5, TimeUnit.MINUTES);
    }

    @Override
    public void shutdown() {
        if (cleanupExecutor != null) {
            cleanupExecutor.shutdownNow();
        }
        cache.clear();
    }

    @Override
    public void put(UUID uuid, PlayerData data) {
        // Expiry is put time plus ttlMillis: with ttlMillis 60000 and a put at 1000, expiry is
        // 61000. A later put for the same UUID replaces the entry and restarts its TTL.
        cache.put(uuid, new CacheEntry(data, System.currentTimeMillis() + ttlMillis));
    }

    @Override
    public PlayerData get(UUID uuid) {
        CacheEntry entry = cache.get(uuid);
        if (entry == null) {
            return null;
        }
        // The comparison is strict: a get at 61000 still returns the data, while at 61001 it
        // removes the entry and returns null.
        if (System.currentTimeMillis() > entry.expiry) {
            cache.remove(uuid);
            return null;
        }
        return entry.data;
    }

    @Override
    public void invalidate(UUID uuid) {
        cache.remove(uuid);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public int size() {
        return cache.size();
    }

    private void evictExpired() {
        long now = System.currentTimeMillis();
        cache.entrySet().removeIf(entry -> now > entry.getValue().expiry);
    }

    private static final class CacheEntry {
        final PlayerData data;
        final long expiry;

        CacheEntry(PlayerData data, long expiry) {
            this.data = data;
            this.expiry = expiry;
        }
    }
}
