/*
 * Stores each PlayerData as a JSON string in Redis under datasync:cache:<uuid>, with an expiry set
 * by SETEX, so every server using the same Redis shares the entries. Each operation borrows a
 * connection from a pool this class does not own and returns it when its try block ends. Failures
 * are logged and turned into a miss, a no-op or a fallback value; only init lets them escape. get
 * deletes entries it cannot decode, and size scans the keys but reuses its last count for five
 * seconds.
 */
package de.velnovex.datasynchronization.cache.impl;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.velnovex.datasynchronization.cache.CacheProvider;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.util.JsonCodec;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

/**
 * Redis-based PlayerData cache stored as JSON with a per-entry TTL.
 */
public final class RedisCacheProvider implements CacheProvider {

    private static final String KEY_PREFIX = "datasync:cache:";
    private static final long SIZE_CACHE_TTL_MILLIS = 5_000L;

    private final Logger logger;
    private final Gson gson;
    private final JedisPool pool;
    private final int ttlSeconds;
    private volatile CachedSize cachedSize;

    private record CachedSize(int value, long expiryMillis) {
    }

    public RedisCacheProvider(JedisPool pool, Logger logger, long ttlMillis) {
        this.pool = pool;
        this.logger = logger;
        this.gson = JsonCodec.gson();
        // Redis expiry is in whole seconds, so ttlMillis is rounded up with a floor of one: 1500
        // ms gives 2 s, and 0 or a negative value gives 1 s.
        this.ttlSeconds = Math.max(1, (int) Math.ceil(ttlMillis / 1000.0));
    }

    @Override
    public void init() throws Exception {
        // Test connection
        try (Jedis jedis = pool.getResource()) {
            // init fails with the pool's exception if Redis cannot be reached.
            jedis.ping();
        }
        logger.info("Redis cache initialized (shared pool).");
    }

    @Override
    public void shutdown() {
        // The pool is shared and not closed here.
    }

    @Override
    public void put(UUID uuid, PlayerData data) {
        try (Jedis jedis = pool.getResource()) {
            String key = KEY_PREFIX + uuid.toString();
            String json = gson.toJson(data.toMap());
            jedis.setex(key, ttlSeconds, json);
        } catch (Exception e) {
            logger.warning("Redis cache put failed for " + uuid + ": " + e.getMessage());
        }
    }

    @Override
    public PlayerData get(UUID uuid) {
        String key = KEY_PREFIX + uuid.toString();
        String json;
        try (Jedis jedis = pool.getResource()) {
            json = jedis.get(key);
        } catch (Exception e) {
            // A connection error is reported as null, the same result as an absent key.
            logger.warning("Redis cache get failed for " + uuid + ": " + e.getMessage());
            return null;
        }

        if (json == null) {
            return null;
        }

        try {
            Map<String, Object> map = JsonCodec.fromJsonMap(json, gson);
            if (map == null) {
                return null;
            }
            return PlayerData.fromMap(map);
        } catch (com.google.gson.JsonParseException | IllegalArgumentException | ClassCastException e) {
            // Corrupt cache entry: log and evict so the next read repopulates cleanly.
            logger.warning("Redis cache entry for " + uuid + " is corrupt, evicting: " + e.getMessage());
            try (Jedis jedis = pool.getResource()) {
                jedis.del(key);
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    @Override
    public void invalidate(UUID uuid) {
        try (Jedis jedis = pool.getResource()) {
            jedis.del(KEY_PREFIX + uuid.toString());
        } catch (Exception e) {
            logger.warning("Redis cache invalidate failed for " + uuid + ": " + e.getMessage());
        }
    }

    @Override
    public void clear() {
        try (Jedis jedis = pool.getResource()) {
            // SCAN walks the key space in batches (COUNT 100 is only a hint) until the cursor
            // returns to "0". Each batch's matches are deleted as the walk goes, so only keys with
            // this prefix are removed.
            ScanParams params = new ScanParams().match(KEY_PREFIX + "*").count(100);
            String cursor = "0";
            do {
                ScanResult<String> result = jedis.scan(cursor, params);
                cursor = result.getCursor();
                if (!result.getResult().isEmpty()) {
                    jedis.del(result.getResult().toArray(new String[0]));
                }
            } while (!"0".equals(cursor));
        } catch (Exception e) {
            logger.warning("Redis cache clear failed: " + e.getMessage());
        }
    }

    @Override
    public int size() {
        long now = System.currentTimeMillis();
        CachedSize snapshot = cachedSize;
        // Within five seconds of the last successful scan, the stored count is returned without
        // touching Redis.
        if (snapshot != null && now < snapshot.expiryMillis()) {
            return snapshot.value();
        }
        try (Jedis jedis = pool.getResource()) {
            int count = 0;
            ScanParams params = new ScanParams().match(KEY_PREFIX + "*").count(100);
            String cursor = "0";
            do {
                ScanResult<String> result = jedis.scan(cursor, params);
                cursor = result.getCursor();
                count += result.getResult().size();
            } while (!"0".equals(cursor));
            // Only a completed scan refreshes the snapshot; concurrent callers may scan at the
            // same time, and the last to finish wins.
            cachedSize = new CachedSize(count, now + SIZE_CACHE_TTL_MILLIS);
            return count;
        } catch (Exception e) {
            logger.warning("Redis cache size check failed: " + e.getMessage());
            // On failure, the previous count is returned even if it is stale, or 0 if no scan has
            // succeeded yet.
            return snapshot != null ? snapshot.value() : 0;
        }
    }

}
