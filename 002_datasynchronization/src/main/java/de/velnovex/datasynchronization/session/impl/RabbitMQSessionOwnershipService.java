package de.velnovex.datasynchronization.session.impl;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.MessageProperties;

import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.session.SessionOwnership;
import de.velnovex.datasynchronization.session.SessionOwnershipService;
import de.velnovex.datasynchronization.util.RabbitMQConnectionManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * RabbitMQ best-effort cluster-wide session ownership / handoff service.
 *
 * <ul>
 *   <li>Claims and releases are published to a fanout exchange and
 *       applied locally. There is no shared state, so concurrent claims for the
 *       same UUID from two servers <strong>may both "succeed"</strong> (each on
 *       its own node) until they hear each other's CLAIM messages.</li>
 *   <li>What this service does give: fast handoff signaling (RELEASE wakes
 *       {@link #awaitHandoff(UUID)} on the other nodes) and best-effort dedup —
 *       a node that sees a peer's CLAIM for a session it holds drops its own
 *       claim on the next heartbeat.</li>
 *   <li>There is no server-side TTL: if the owner dies hard other nodes never
 *       see a RELEASE. Awaiters proceed after a fixed handoff timeout.</li>
 * </ul>
 */
public final class RabbitMQSessionOwnershipService implements SessionOwnershipService {

    /**
     * Appended to the configured exchange name, so "sync" becomes "sync.session"; the per-server
     * queue then adds ".{serverId}".
     */
    private static final String EXCHANGE_SUFFIX = ".session";
    /**
     * Upper bound on how long awaitHandoff waits for a peer's RELEASE, since an owner that dies
     * hard never sends one.
     */
    private static final long AWAIT_TIMEOUT_MS = 5000L;

    private final ConfigManager config;
    private final Logger logger;
    private final RabbitMQConnectionManager connectionManager;
    private final long ttlMillis;
    private final long heartbeatMillis;

    /**
     * Written once in init, then read by publish and shutdown from other threads.
     */
    private volatile Channel channel;
    private String exchange;
    private volatile String ownServerId;

    private final AtomicLong tokens = new AtomicLong();
    /** UUIDs this node currently owns (claimed locally, not yet released). */
    private final Set<UUID> ownedUuids = ConcurrentHashMap.newKeySet();
    /** UUIDs claimed by a peer while owned here — the next heartbeat returns false. */
    private final Set<UUID> superseded = ConcurrentHashMap.newKeySet();

    /**
     * One future per uuid a peer has claimed; a peer RELEASE completes it, and awaitHandoff waits
     * on it.
     */
    private final ConcurrentMap<UUID, CompletableFuture<Void>> pendingReleases = new ConcurrentHashMap<>();

    public RabbitMQSessionOwnershipService(ConfigManager config, Logger logger,
                                           RabbitMQConnectionManager connectionManager,
                                           long ttlMillis, long heartbeatMillis) {
        this.config = config;
        this.logger = logger;
        this.connectionManager = connectionManager;
        this.ttlMillis = ttlMillis;
        this.heartbeatMillis = heartbeatMillis;
    }

    @Override public long heartbeatIntervalMillis() { return heartbeatMillis; }
    @Override public long ttlMillis() { return ttlMillis; }
    @Override public String backendType() { return "rabbitmq"; }

    @Override
    public void init() throws Exception {
        this.exchange = config.getRabbitExchange() + EXCHANGE_SUFFIX;
        this.ownServerId = config.getServerName();
        this.channel = connectionManager.createChannel();

        channel.exchangeDeclare(exchange, "fanout", true);
        // Durable, not exclusive, not auto-deleted and named per server, so each node keeps its
        // own copy of every fanout message.
        String queueName = exchange + "." + ownServerId;
        channel.queueDeclare(queueName, true, false, false, null);
        channel.queueBind(queueName, exchange, "");

        DeliverCallback cb = (consumerTag, delivery) -> {
            String msg = new String(delivery.getBody(), StandardCharsets.UTF_8);
            handleMessage(msg);
        };
        // Messages are auto-acknowledged and handleMessage catches its own failures, so a bad
        // message is logged once and never redelivered.
        channel.basicConsume(queueName, true, cb, consumerTag -> {});

        // Best-effort means best-effort: a concurrent claim from two servers
        // is NOT prevented (no atomic check). Only the CLAIM/RELEASE
        // broadcasts keep them from staying partitioned for long.
        logger.warning("RabbitMQ session ownership is BEST-EFFORT — no atomic claim, "
                + "no server-side TTL. Concurrent claims across servers can briefly "
                + "both succeed. Use redis cache/messaging for strong single-writer "
                + "guarantees.");
        logger.info("RabbitMQ session ownership service initialized (queue: "
                + queueName + ").");
    }

    private void handleMessage(String message) {
        try {
            if (message.startsWith("CLAIM:")) {
                Parsed p = parseTagged(message, 6);
                if (p == null) return;
                // Our own CLAIM comes back through the fanout; matching on the configured server
                // name filters it out.
                if (ownServerId.equals(p.serverId)) return;
                // A peer claimed. If we ourselves held this uuid, mark it
                // superseded so the next heartbeat returns false.
                if (ownedUuids.contains(p.uuid)) {
                    superseded.add(p.uuid);
                    logger.warning("Session for " + p.uuid + " was claimed by peer "
                            + p.serverId + " while this server held it — dropping local claim.");
                }
                // putIfAbsent keeps an existing future, so callers already waiting on an earlier
                // peer claim stay attached to it.
                pendingReleases.putIfAbsent(p.uuid, new CompletableFuture<>());
                return;
            }
            if (message.startsWith("RELEASE:")) {
                Parsed p = parseTagged(message, 8);
                if (p == null) return;
                // Ignore our own echo — we already cleaned up locally.
                if (ownServerId.equals(p.serverId)) return;
                // Removing before completing means a later awaitHandoff for this uuid finds no
                // entry and returns at once.
                CompletableFuture<Void> f = pendingReleases.remove(p.uuid);
                if (f != null) f.complete(null);
            }
        } catch (Exception e) {
            logger.warning("Failed to handle session message: " + e.getMessage());
        }
    }

    private record Parsed(String serverId, UUID uuid) {}

    /** Parses "{serverId}:{uuid}" payloads after stripping the leading tag. */
    private static Parsed parseTagged(String message, int offset) {
        String body = message.substring(offset);
        int sep = body.lastIndexOf(':');
        if (sep < 0) return null;
        String srv = body.substring(0, sep);
        try {
            return new Parsed(srv, UUID.fromString(body.substring(sep + 1)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void shutdown() {
        // Wake up anyone still waiting so callers don't hang past shutdown.
        pendingReleases.values().forEach(f -> f.complete(null));
        pendingReleases.clear();
        ownedUuids.clear();
        superseded.clear();
        try {
            Channel ch = channel;
            if (ch != null && ch.isOpen()) ch.close();
        } catch (Exception e) {
            logger.warning("Error closing RabbitMQ session channel: " + e.getMessage());
        }
    }

    @Override
    public CompletableFuture<SessionOwnership> claim(UUID uuid, String serverId) {
        try {
            // publish returns quietly when the channel is closed or the send fails, so the claim
            // still succeeds locally without any broadcast.
            publish("CLAIM:" + serverId + ":" + uuid);
            // Optimistic local view — a peer's later CLAIM marks it superseded.
            ownedUuids.add(uuid);
            // Clears a mark left by an earlier peer claim, so the fresh claim is not dropped on
            // its first heartbeat.
            superseded.remove(uuid);
            return CompletableFuture.completedFuture(
                    new SessionOwnership(uuid, serverId, tokens.incrementAndGet()));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<Boolean> heartbeat(SessionOwnership ownership) {
        // remove both tests and consumes the mark, so only one heartbeat returns false per peer
        // claim.
        if (superseded.remove(ownership.uuid())) {
            // A peer claimed after us — the newer claim wins.
            ownedUuids.remove(ownership.uuid());
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public void release(SessionOwnership ownership) {
        ownedUuids.remove(ownership.uuid());
        superseded.remove(ownership.uuid());
        // Drops any peer-claim entry for this uuid, so a later awaitHandoff on this node returns
        // at once.
        pendingReleases.remove(ownership.uuid());
        publish("RELEASE:" + ownership.serverId() + ":" + ownership.uuid());
    }

    @Override
    public CompletableFuture<Void> awaitHandoff(UUID uuid) {
        // No peer claim seen for this uuid → nothing to wait for.
        CompletableFuture<Void> pending = pendingReleases.get(uuid);
        if (pending == null) return CompletableFuture.completedFuture(null);
        // orTimeout fails this shared future itself, so the handler removes the entry to keep
        // later waits from reusing it, and the load goes on with null.
        return pending
                .orTimeout(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .exceptionally(ex -> {
                    logger.warning("Session handoff wait timed out for " + uuid
                            + " after " + AWAIT_TIMEOUT_MS + "ms — proceeding with load.");
                    pendingReleases.remove(uuid);
                    return null;
                });
    }

    private void publish(String message) {
        Channel ch = channel;
        // Before init or after shutdown the message is dropped without logging.
        if (ch == null || !ch.isOpen()) return;
        try {
            ch.basicPublish(exchange, "", MessageProperties.PERSISTENT_TEXT_PLAIN,
                    message.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warning("Failed to publish session signal: " + e.getMessage());
        }
    }
}
