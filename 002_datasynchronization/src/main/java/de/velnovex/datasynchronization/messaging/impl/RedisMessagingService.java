/*
 * Carries UUID sync updates and free-form custom topics over Redis publish/subscribe. init starts
 * a virtual thread that holds one blocking subscription on the configured channel, resubscribing
 * when it ends, and hands each parsed UUID to the registered handlers. Publishing borrows a
 * short-lived pooled connection instead. Each custom topic gets its own thread and CustomSub
 * handle, and these are tracked so shutdown can close them together. The volatile active flag is
 * read by every subscriber loop and callback; clearing it stops resubscription and silences
 * delivery.
 */
package de.velnovex.datasynchronization.messaging.impl;

import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.messaging.MessagingService;
import de.velnovex.datasynchronization.messaging.MessagingSubscription;
import de.velnovex.datasynchronization.util.RedisConnectionFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;

/**
 * Redis pub/sub messaging on a shared {@link JedisPool} passed in by the caller.
 */
public final class RedisMessagingService implements MessagingService {

    /**
     * Pause between a failed subscribe and the next attempt, in both the main and the custom
     * loops. A subscription that ends without an exception is retried at once.
     */
    private static final long RECONNECT_DELAY_MS = 5000L;
    /** Prefix prepended to custom messaging topic names. */
    private static final String CUSTOM_PREFIX = "datasync:custom:";

    private final JedisPool pool;
    private final ConfigManager config;
    private final Logger logger;
    private final List<CustomSub> customSubs = new CopyOnWriteArrayList<>();
    /**
     * Set from config by init, so publishUpdate relies on init having run first.
     */
    private String channel;

    private final CopyOnWriteArrayList<Consumer<UUID>> handlers = new CopyOnWriteArrayList<>();

    private volatile boolean active;
    private volatile Thread subscriberThread;
    /**
     * The listener currently subscribed, or null between attempts. shutdown unsubscribes it to
     * release the thread blocked in subscribe.
     */
    private volatile JedisPubSub subscriber;

    public RedisMessagingService(JedisPool pool, ConfigManager config, Logger logger) {
        this.pool = pool;
        this.config = config;
        this.logger = logger;
    }

    @Override
    public void init() throws Exception {
        this.channel = config.getRedisChannel();

        active = true;
        // Each pass builds a fresh listener and stores it in subscriber before subscribing, so
        // shutdown can reach the one in use.
        subscriberThread = Thread.ofVirtual().name("datasync-redis-messaging").start(() -> {
            while (active) {
                JedisPubSub sub = new JedisPubSub() {
                    @Override
                    public void onMessage(String ch, String message) {
                        // Messages still in flight after shutdown has cleared active are ignored.
                        if (!active) {
                            return;
                        }
                        UUID uuid;
                        try {
                            // A payload that is not a UUID is logged and dropped without reaching
                            // any handler.
                            uuid = UUID.fromString(message);
                        } catch (IllegalArgumentException ex) {
                            logger.warning("Discarded malformed Redis sync message: " + message);
                            return;
                        }
                        for (Consumer<UUID> h : handlers) {
                            try {
                                h.accept(uuid);
                            } catch (Exception hx) {
                                logger.warning("Sync update handler failed: " + hx.getMessage());
                            }
                        }
                    }
                };
                this.subscriber = sub;
                try (Jedis jedis = RedisConnectionFactory.subscriberConnection(pool)) {
                    // Blocks this thread, holding its own connection, until unsubscribed or the
                    // connection fails.
                    jedis.subscribe(sub, channel);
                } catch (Exception ex) {
                    // A failure after shutdown is expected, so only an active loop warns and
                    // waits. An interrupt during the wait ends the thread and keeps its interrupt
                    // status.
                    if (active) {
                        logger.warning("Redis messaging subscriber disconnected, reconnecting in 5s: " + ex.getMessage());
                        try {
                            Thread.sleep(RECONNECT_DELAY_MS);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                } finally {
                    subscriber = null;
                }
            }
        });
        logger.fine("Redis messaging service initialized (shared pool, channel: " + channel + ").");
    }

    @Override
    public void shutdown() {
        // Cleared first, so neither the main loop nor any custom loop resubscribes once its
        // subscription ends.
        active = false;
        JedisPubSub sub = this.subscriber;
        if (sub != null) {
            try {
                sub.unsubscribe();
            } catch (Exception ignored) {
            }
        }
        for (CustomSub cs : customSubs) {
            cs.close();
        }
        customSubs.clear();
        if (subscriberThread != null) {
            // Interrupting wakes the main loop if it is sleeping before a reconnect, so it can
            // exit.
            subscriberThread.interrupt();
        }
    }

    @Override
    public boolean isHealthy() {
        // An inactive service or a closed pool reports unhealthy without a round trip. Otherwise a
        // PING on a pooled connection must answer PONG, and any exception counts as unhealthy.
        if (!active || pool == null || pool.isClosed()) {
            return false;
        }
        try (Jedis jedis = pool.getResource()) {
            return "PONG".equals(jedis.ping());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void publishUpdate(UUID uuid) {
        // A pooled connection is used here because the subscriber's connection is held inside
        // subscribe. Failures are logged, not thrown.
        try (Jedis jedis = pool.getResource()) {
            jedis.publish(channel, uuid.toString());
        } catch (Exception e) {
            logger.warning("Failed to publish messaging update via Redis: " + e.getMessage());
        }
    }

    @Override
    public Runnable addUpdateHandler(Consumer<UUID> handler) {
        handlers.add(handler);
        return () -> handlers.remove(handler);
    }

    // ── Custom messaging channels ───────────────────────────────────────────

    @Override
    public void publishCustomMessage(String customChannel, String data) {
        try (Jedis jedis = pool.getResource()) {
            // Topics are namespaced, e.g. topic "chat" is published on "datasync:custom:chat".
            jedis.publish(CUSTOM_PREFIX + customChannel, data);
        } catch (Exception e) {
            logger.warning("Failed to publish custom message on '" + customChannel + "': " + e.getMessage());
        }
    }

    @Override
    public MessagingSubscription onCustomMessage(String customChannel, Consumer<String> listener) {
        String fullChannel = CUSTOM_PREFIX + customChannel;
        // alive belongs to this subscription alone. The loop runs only while both it and the
        // service-wide active flag are set.
        AtomicBoolean alive = new AtomicBoolean(true);
        // Holds the current attempt's listener so close can unsubscribe it from another thread.
        AtomicReference<JedisPubSub> currentSub = new AtomicReference<>();

        Thread thread = Thread.ofVirtual()
                .name("datasync-redis-custom-" + customChannel)
                .start(() -> {
                    while (active && alive.get()) {
                        JedisPubSub sub = new JedisPubSub() {
                            @Override
                            public void onMessage(String ch, String message) {
                                if (!active || !alive.get()) return;
                                try {
                                    listener.accept(message);
                                } catch (Exception ex) {
                                    logger.warning("Failed to handle custom message on '" + ch + "': " + ex.getMessage());
                                }
                            }
                        };
                        currentSub.set(sub);
                        try (Jedis jedis = RedisConnectionFactory.subscriberConnection(pool)) {
                            // Blocks until unsubscribed or the connection fails. Unlike the main
                            // loop, failures here are retried without a log line.
                            jedis.subscribe(sub, fullChannel);
                        } catch (Exception ex) {
                            if (active && alive.get()) {
                                try {
                                    Thread.sleep(RECONNECT_DELAY_MS);
                                } catch (InterruptedException ie) {
                                    Thread.currentThread().interrupt();
                                    return;
                                }
                            }
                        } finally {
                            currentSub.set(null);
                        }
                    }
                });

        CustomSub handle = new CustomSub(thread, currentSub, alive);
        customSubs.add(handle);
        // Closing the handle and dropping it from customSubs means a later shutdown does not close
        // it again.
        return () -> {
            handle.close();
            customSubs.remove(handle);
        };
    }

    /** Per-subscription state — closed flag + the JedisPubSub currently bound to this thread. */
    private static final class CustomSub {
        private final Thread thread;
        private final AtomicReference<JedisPubSub> currentSub;
        private final AtomicBoolean alive;

        CustomSub(Thread thread, AtomicReference<JedisPubSub> currentSub, AtomicBoolean alive) {
            this.thread = thread;
            this.currentSub = currentSub;
            this.alive = alive;
        }

        void close() {
            // compareAndSet makes close idempotent: only the first call, whether from shutdown or
            // the subscription, unsubscribes and interrupts.
            if (!alive.compareAndSet(true, false)) {
                return;
            }
            JedisPubSub sub = currentSub.get();
            if (sub != null) {
                try { sub.unsubscribe(); } catch (Exception ignored) {}
            }
            // The interrupt wakes a thread sleeping before a reconnect, so it returns instead of
            // resubscribing.
            thread.interrupt();
        }
    }
}
