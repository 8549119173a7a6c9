/*
 * Provides the ownership contract with no backend: every claim succeeds at once with a locally
 * increasing token, every heartbeat reports the session still held, and release, handoff waits,
 * init and shutdown do nothing. The TTL and heartbeat values are only stored and handed back.
 */
package de.velnovex.datasynchronization.session.impl;

import de.velnovex.datasynchronization.session.SessionOwnership;
import de.velnovex.datasynchronization.session.SessionOwnershipService;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

public final class NoOpSessionOwnershipService implements SessionOwnershipService {

    /**
     * Counts per instance from zero, so the first claim gets token 1, and nothing is shared
     * between servers.
     */
    private final AtomicLong tokens = new AtomicLong();
    private final long ttlMillis;
    private final long heartbeatMillis;

    public NoOpSessionOwnershipService(long ttlMillis, long heartbeatMillis) {
        this.ttlMillis = ttlMillis;
        this.heartbeatMillis = heartbeatMillis;
    }

    @Override public void init() {}
    @Override public void shutdown() {}

    @Override
    public CompletableFuture<SessionOwnership> claim(UUID uuid, String serverId) {
        // No existing holder is checked, so repeated claims for one UUID all succeed with rising
        // tokens.
        return CompletableFuture.completedFuture(
                new SessionOwnership(uuid, serverId, tokens.incrementAndGet()));
    }

    @Override
    public CompletableFuture<Boolean> heartbeat(SessionOwnership ownership) {
        return CompletableFuture.completedFuture(true);
    }

    @Override public void release(SessionOwnership ownership) {}

    @Override public CompletableFuture<Void> awaitHandoff(UUID uuid) {
        // Completes at once, so callers never wait for a handoff.
        return CompletableFuture.completedFuture(null);
    }

    @Override public long heartbeatIntervalMillis() { return heartbeatMillis; }
    @Override public long ttlMillis() { return ttlMillis; }
    @Override public String backendType() { return "none"; }
}
