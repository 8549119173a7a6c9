/*
 * Layers a local MemoryCacheProvider (l1) in front of another provider (l2). Writes, invalidations
 * and clears go to l1 and then l2. Reads try l1 and, on a miss, copy an l2 hit into l1, where it
 * gets l1's own TTL. size reports l2 alone.
 */
package de.velnovex.datasynchronization.cache.impl;

import de.velnovex.datasynchronization.cache.CacheProvider;
import de.velnovex.datasynchronization.data.PlayerData;

import java.util.UUID;

/**
 * Wraps any CacheProvider with an in-memory L1 layer.
 * Reads check L1 first (fast), falling back to L2 (remote shared cache).
 * Writes go to both L1 and L2.
 */
public final class TieredCacheProvider implements CacheProvider {
    private final MemoryCacheProvider l1;
    private final CacheProvider l2;

    public TieredCacheProvider(MemoryCacheProvider l1, CacheProvider l2) {
        this.l1 = l1;
        this.l2 = l2;
    }

    @Override
    public void init() throws Exception {
        // If l2.init throws, l1 has already started its sweep.
        l1.init();
        l2.init();
    }

    @Override
    public void shutdown() {
        // Errors from each layer's shutdown are swallowed, so a failing l1 cannot stop l2 from
        // shutting down.
        try {
            l1.shutdown();
        } catch (Exception ignored) {
        }
        try {
            l2.shutdown();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void put(UUID uuid, PlayerData data) {
        l1.put(uuid, data);
        l2.put(uuid, data);
    }

    @Override
    public PlayerData get(UUID uuid) {
        PlayerData hit = l1.get(uuid);
        if (hit != null) return hit;
        PlayerData fromL2 = l2.get(uuid);
        if (fromL2 != null) l1.put(uuid, fromL2);
        return fromL2;
    }

    @Override
    public void invalidate(UUID uuid) {
        l1.invalidate(uuid);
        l2.invalidate(uuid);
    }

    @Override
    public void clear() {
        l1.clear();
        l2.clear();
    }

    @Override
    public int size() {
        return l2.size();
    }
}
