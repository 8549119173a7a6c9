package de.velnovex.datasynchronization.session.impl;

import de.velnovex.datasynchronization.session.SessionOwnership;
import de.velnovex.datasynchronization.session.SessionOwnershipService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import de.velnovex.datasynchronization.util.RedisConnectionFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.params.SetParams;

/**
 * Redis-backed session ownership. TTL-based key with atomic NX claim and
 * fencing token. Handoff is event-driven via the release publish channel —
 * no polling on the joiner side.
 *
 * <h3>Fencing token</h3>
 * The value stored at {@code datasync:session:{uuid}} is formatted as
 * {@code "{serverId}|{fencingToken}"}. The fencing token is sourced from an
 * atomic {@code INCR} on a dedicated counter key, so a later claim always has
 * a higher token than any earlier one. {@link #heartbeat(SessionOwnership)}
 * only renews the key if the stored value still matches the caller's
 * server id and token; a node whose key expired and was taken over by a peer
 * gets false back and stops believing in the session.
 */
public final class RedisSessionOwnershipService implements SessionOwnershipService {

    private static final String SESSION_KEY_PREFIX = "datasync:session:";
    private static final String FENCE_KEY = "datasync:session:fence";
    private static final String RELEASE_CHANNEL = "datasync:session-released";
    private final JedisPool pool;
    private final Logger logger;
    private final long ttlMillis;
    private final long heartbeatMillis;

    /**
     * Per-process awaiters registered by {@link #awaitHandoff(UUID)}. The
     * publish-on-release subscriber completes them; if a PUBLISH is missed,
     * the timeout in {@link #awaitHandoff(UUID)} still resolves the future.
     */
    private final ConcurrentMap<UUID, CompletableFuture<Void>> awaiters = new ConcurrentHashMap<>();
    /**
     * Set and cleared by the subscriber thread; shutdown closes it to break a blocked subscribe.
     */
    private volatile Jedis subscriberConnection;
    private volatile JedisPubSub subscriber;
    private volatile Thread subscriberThread;

    private final String serverId;

    public RedisSessionOwnershipService(JedisPool pool, Logger logger,
                                        long ttlMillis, long heartbeatMillis,
                                        String serverId) {
        this.pool = pool;
        this.logger = logger;
        this.ttlMillis = ttlMillis;
        this.heartbeatMillis = heartbeatMillis;
        this.serverId = serverId;
    }

    @Override public long heartbeatIntervalMillis() { return heartbeatMillis; }
    @Override public long ttlMillis() { return ttlMillis; }
    @Override public String backendType() { return "redis"; }

    private static final String LEADER_KEY_PREFIX = "datasync:leader:";

    @Override
    public CompletableFuture<Boolean> tryAcquireLeadership(String jobName, long ttlMillis) {
        // Leadership lasts until the key expires; nothing here renews or deletes it, and a holder
        // re-calling gets false.
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                // EX takes whole seconds with a floor of 1, so 1500 ms and 500 ms both give 1 s.
                long ttlSec = Math.max(1L, ttlMillis / 1000L);
                String result = jedis.set(
                        LEADER_KEY_PREFIX + jobName,
                        serverId,
                        SetParams.setParams().nx().ex(ttlSec)
                );
                return "OK".equals(result);
            } catch (Exception e) {
                logger.warning("tryAcquireLeadership(" + jobName + ") failed: " + e.getMessage()
                        + " — falling back to local execution");
                return true; // fail-open for availability
            }
        });
    }

    @Override
    public void init() throws Exception {
        // Ping once to fail fast if the pool is misconfigured.
        try (Jedis jedis = pool.getResource()) {
            jedis.ping();
        }
        // Runs after the ping, so a misconfigured pool fails init before any thread starts.
        startSubscriber();
        logger.info("Redis session ownership service initialized.");
    }

    @Override
    public void shutdown() {
        JedisPubSub sub = subscriber;
        if (sub != null) {
            // Unsubscribing ends the blocking subscribe so the thread returns; closing the
            // connection next also breaks a subscribe still blocked.
            try { sub.unsubscribe(); } catch (Exception ignored) {}
        }
        Jedis conn = subscriberConnection;
        if (conn != null) {
            try { conn.close(); } catch (Exception ignored) {}
        }
        Thread t = subscriberThread;
        if (t != null) {
            // Waits at most 1 s, then completes awaiters whether or not the thread has stopped.
            t.interrupt();
            try { t.join(1000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        // Complete any pending awaiters so callers don't hang past shutdown.
        for (CompletableFuture<Void> f : awaiters.values()) f.complete(null);
        awaiters.clear();
    }

    @Override
    public CompletableFuture<SessionOwnership> claim(UUID uuid, String serverId) {
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                // INCR runs before SET NX, so a failed claim still uses up a token; tokens keep
                // rising but are not contiguous.
                long token = jedis.incr(FENCE_KEY);
                String payload = serverId + "|" + token;
                String result = jedis.set(
                        SESSION_KEY_PREFIX + uuid,
                        payload,
                        SetParams.setParams().nx().px(ttlMillis)
                );
                // When another owner holds the key the future completes with null rather than
                // failing; Redis errors do fail it.
                if ("OK".equals(result)) {
                    return new SessionOwnership(uuid, serverId, token);
                }
                return null;
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> heartbeat(SessionOwnership ownership) {
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                // Atomic renewal: partitioned replicas of a peer take-over
                // will have a different token value, so even if they claim
                // under the same serverId the stored value won't match and
                // the heartbeat correctly returns false.
                String script =
                        "local v = redis.call('get', KEYS[1]) " +
                        "if v == ARGV[1] then   redis.call('pexpire', KEYS[1], ARGV[2])   return 1 " +
                        "else   return 0 end";
                Object res = jedis.eval(script,
                        List.of(SESSION_KEY_PREFIX + ownership.uuid()),
                        List.of(ownership.serverId() + "|" + ownership.fencingToken(),
                                String.valueOf(ttlMillis())));
                // Only 1 counts; an expired key or one holding another serverId|token returns 0,
                // and the caller must stop treating the session as its own.
                return res instanceof Long l && l == 1L;
            }
        });
    }

    @Override
    public void release(SessionOwnership ownership) {
        try (Jedis jedis = pool.getResource()) {
            // Only delete if we still own it (fencing token matches).
            String script =
                    "if redis.call('get', KEYS[1]) == ARGV[1] then   return redis.call('del', KEYS[1]) else   return 0 end";
            // Compare and delete run as one script, so a key a peer took over between GET and DEL
            // is never removed.
            Object deleted = jedis.eval(script,
                    List.of(SESSION_KEY_PREFIX + ownership.uuid()),
                    List.of(ownership.serverId() + "|" + ownership.fencingToken()));
            // Fire the release publish so any joiners already waiting in
            // awaitHandoff wake up immediately. Dropped signals are fine —
            // the joiner's timeout still applies.
            if (deleted instanceof Long d && d == 1L) {
                jedis.publish(RELEASE_CHANNEL, ownership.uuid().toString());
            }
        } catch (Exception e) {
            logger.warning("Failed to release session for " + ownership.uuid()
                    + ": " + e.getMessage());
        }
    }

    @Override
    public CompletableFuture<Void> awaitHandoff(UUID uuid) {
        // Registered before the existence check, so a RELEASE arriving between the check and the
        // return still completes this future.
        CompletableFuture<Void> future = awaiters.computeIfAbsent(uuid, k -> new CompletableFuture<>());

        // If there's no existing session key, nobody owns this player, and a key of this server's
        // own is no handoff — complete immediately so we don't sit on the timeout.
        try (Jedis jedis = pool.getResource()) {
            // No key means no live owner; the key's TTL also ends a dead owner's claim, which is
            // what the timeout falls back on.
            String owner = jedis.get(SESSION_KEY_PREFIX + uuid);
            if (owner == null || owner.startsWith(serverId + "|")) {
                completeAndRemove(uuid);
                return CompletableFuture.completedFuture(null);
            }
        } catch (Exception e) {
            // Don't block the load when Redis is briefly unavailable.
            logger.warning("Session existence check failed for " + uuid + ": " + e.getMessage());
            completeAndRemove(uuid);
            return CompletableFuture.completedFuture(null);
        }

        // orTimeout fails the shared future itself, so the handler removes it from awaiters and
        // resolves the load with null on any exception.
        return future
                .orTimeout(5000L, TimeUnit.MILLISECONDS)
                .exceptionally(ex -> {
                    awaiters.remove(uuid);
                    if (ex instanceof TimeoutException) {
                        logger.warning("Session handoff wait timed out for " + uuid
                                + " after 5000ms — proceeding with load (TTL-based takeover).");
                    }
                    return null;
                });
    }

    @Override
    public CompletableFuture<SessionOwnership> currentOwner(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                String payload = jedis.get(SESSION_KEY_PREFIX + uuid);
                if (payload == null) return null;
                // Splits on the last '|', so "a|b|42" gives server "a|b" and token 42; a payload
                // without a number after it reads as no owner.
                int sep = payload.lastIndexOf('|');
                if (sep < 0) {
                    // Payload without a token separator — treat as no owner.
                    return null;
                }
                String srv = payload.substring(0, sep);
                long token;
                try {
                    token = Long.parseLong(payload.substring(sep + 1));
                } catch (NumberFormatException nfe) {
                    return null;
                }
                return new SessionOwnership(uuid, srv, token);
            }
        });
    }

    private void completeAndRemove(UUID uuid) {
        CompletableFuture<Void> f = awaiters.remove(uuid);
        if (f != null) f.complete(null);
    }

    private void startSubscriber() {
        // Only RELEASE_CHANNEL messages that parse as a uuid complete an awaiter; anything else is
        // ignored.
        subscriber = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                if (!RELEASE_CHANNEL.equals(channel)) return;
                try {
                    UUID uuid = UUID.fromString(message);
                    completeAndRemove(uuid);
                } catch (IllegalArgumentException ignored) {
                    // Malformed publish — drop silently.
                }
            }
        };
        Thread t = new Thread(() -> {
            // Subscribing blocks this thread and holds its connection for the
            // whole subscription. The reconnect loop adds some resilience to
            // transient network drops.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    subscriberConnection = RedisConnectionFactory.subscriberConnection(pool);
                    subscriberConnection.subscribe(subscriber, RELEASE_CHANNEL);
                    // A normal return after unsubscribe ends the thread; only an exception leads
                    // to a reconnect.
                    return; // subscribe blocks until unsubscribe/disconnect
                } catch (Exception e) {
                    logger.warning("Session subscriber disconnected: " + e.getMessage()
                            + " — reconnecting in 1s. Awaiters fall back to TTL.");
                    try { Thread.sleep(1000L); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt(); return;
                    }
                } finally {
                    // Runs after every attempt, so no connection is held between retries and each
                    // retry makes a fresh one.
                    Jedis c = subscriberConnection;
                    subscriberConnection = null;
                    if (c != null) {
                        try { c.close(); } catch (Exception ignored) {}
                    }
                }
            }
        }, "datasync-session-sub");
        // Daemon, so a thread still subscribed does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        subscriberThread = t;
    }
}
