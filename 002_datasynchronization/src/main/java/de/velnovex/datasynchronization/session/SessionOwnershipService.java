/*
 * Backend contract for claiming, heartbeating and releasing per-player session ownership, plus
 * named leader leases for cluster-wide jobs.
 */
package de.velnovex.datasynchronization.session;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface SessionOwnershipService {

    void init() throws Exception;

    void shutdown();

    CompletableFuture<SessionOwnership> claim(UUID uuid, String serverId);

    CompletableFuture<Boolean> heartbeat(SessionOwnership ownership);

    void release(SessionOwnership ownership);

    CompletableFuture<Void> awaitHandoff(UUID uuid);

    default CompletableFuture<SessionOwnership> currentOwner(UUID uuid) {
        // By default no current owner is reported.
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    long heartbeatIntervalMillis();

    long ttlMillis();

    String backendType();

    default CompletableFuture<Boolean> tryAcquireLeadership(String jobName, long ttlMillis) {
        // By default leadership is always granted, so a backend without election lets every server
        // run leader-only jobs.
        return java.util.concurrent.CompletableFuture.completedFuture(true);
    }
}
