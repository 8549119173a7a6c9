/*
 * Contract for a UUID-keyed PlayerData cache; the implementations shown return null from get on a
 * miss and do their start-up work in init.
 */
package de.velnovex.datasynchronization.cache;

import de.velnovex.datasynchronization.data.PlayerData;

import java.util.UUID;

/**
 * Pluggable cache for PlayerData keyed by UUID.
 */
public interface CacheProvider {

    void init() throws Exception;

    void shutdown();

    void put(UUID uuid, PlayerData data);

    PlayerData get(UUID uuid);

    void invalidate(UUID uuid);

    void clear();

    int size();

}
