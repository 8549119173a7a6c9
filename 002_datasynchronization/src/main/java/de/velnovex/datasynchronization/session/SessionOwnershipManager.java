/*
 * Tracks the player sessions this server has claimed, one Holder per UUID, and keeps each claim
 * alive with a fixed-rate heartbeat on a single background thread. acquireAsync claims through
 * SessionOwnershipService and starts the heartbeat. release and shutdown cancel that heartbeat and
 * hand the claim back. When a heartbeat reports the claim lost, the entry is dropped and the
 * registered supersession listeners are told. fencingGuardFor lets a caller capture the token now
 * and check before writing that the same claim is still held.
 */
package de.velnovex.datasynchronization.session;

import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.config.ConfigManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

@Singleton
public final class SessionOwnershipManager {

    private final SessionOwnershipService service;
    private final ConfigManager config;
    private final Logger logger;

    private final ScheduledExecutorService scheduler;

    /**
     * Holds only the claims this server currently owns; removing an entry here is what stops
     * heartbeats from acting on that player.
     */
    private final Map<UUID, Holder> active = new ConcurrentHashMap<>();

    private record Holder(SessionOwnership ownership, ScheduledFuture<?> heartbeatTask,
                          AtomicBoolean inFlight) {
        static Holder of(SessionOwnership ownership, ScheduledFuture<?> heartbeatTask) {
            return new Holder(ownership, heartbeatTask, new AtomicBoolean());
        }
    }

    @Inject
    public SessionOwnershipManager(SessionOwnershipService service, ConfigManager config,
                                    JavaPlugin plugin) {
        this.service = service;
        this.config = config;
        this.logger = plugin.getLogger();
        // Daemon thread, so it does not keep the JVM alive if shutdown is missed; one thread runs
        // the heartbeats of every player.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "datasync-session-hb");
            t.setDaemon(true);
            return t;
        });
    }

    /** Blocking; prefer {@link #acquireAsync}. */
    public SessionOwnership acquire(UUID uuid) {
        return acquireAsync(uuid).join();
    }

    public CompletableFuture<SessionOwnership> acquireAsync(UUID uuid) {
        Holder existing = active.get(uuid);
        // A claim already held is returned without contacting the backend.
        if (existing != null) {
            return CompletableFuture.completedFuture(existing.ownership());
        }
        // handle turns both a failure and a refused claim into a null result, so callers must
        // treat null as running without ownership rather than expect an exceptional future.
        return service.claim(uuid, config.getServerName()).handle((ownership, ex) -> {
            if (ex != null) {
                logger.severe("Session claim failed for " + uuid
                        + " (proceeding WITHOUT ownership — risk of cross-server race): "
                        + ex.getMessage());
                return null;
            }
            if (ownership == null) {
                return null;
            }
            long interval = service.heartbeatIntervalMillis();
            // The first beat fires one interval after the claim, not immediately.
            ScheduledFuture<?> hb = scheduler.scheduleAtFixedRate(
                    () -> heartbeat(uuid, ownership), interval, interval,
                    TimeUnit.MILLISECONDS);
            Holder prev = active.put(uuid, Holder.of(ownership, hb));
            // If another acquire finished in between, its heartbeat is cancelled so that only the
            // newest holder keeps beating.
            if (prev != null && prev.heartbeatTask() != null) {
                prev.heartbeatTask().cancel(false);
            }
            return ownership;
        });
    }

    public java.util.Map<UUID, SessionOwnership> localSnapshot() {
        java.util.Map<UUID, SessionOwnership> out = new java.util.HashMap<>();
        // A copy of the current claims; later changes to the map do not show in it.
        active.forEach((uuid, h) -> out.put(uuid, h.ownership()));
        return out;
    }

    public CompletableFuture<Void> awaitHandoff(UUID uuid) {
        return service.awaitHandoff(uuid);
    }

    public @Nullable SessionOwnership currentLocal(UUID uuid) {
        Holder h = active.get(uuid);
        return h != null ? h.ownership() : null;
    }

    public void release(UUID uuid) {
        // Because the entry is removed first, a heartbeat already queued finds no holder and
        // returns without doing anything.
        Holder h = active.remove(uuid);
        if (h == null) return;
        if (h.heartbeatTask() != null) {
            h.heartbeatTask().cancel(false);
        }
        try {
            service.release(h.ownership());
        } catch (Exception e) {
            logger.warning("Session release failed for " + uuid + ": " + e.getMessage());
        }
    }

    public void shutdown() {
        // The keys are copied because release removes entries from the map during the loop.
        for (UUID uuid : java.util.List.copyOf(active.keySet())) {
            release(uuid);
        }
        scheduler.shutdown();
        try {
            // Waits up to three seconds for queued heartbeats before forcing the executor down.
            if (!scheduler.awaitTermination(3, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag that the wait cleared.
            Thread.currentThread().interrupt();
        }
    }

    public int localSessionCount() {
        return active.size();
    }

    public Supplier<String> fencingGuardFor(UUID uuid) {
        SessionOwnership owned = currentLocal(uuid);
        // Null means there is no local claim, so there is nothing to guard.
        if (owned == null) return null;
        final long expectedToken = owned.fencingToken();
        // The supplier returns null while the claim is unchanged and a reason otherwise; e.g. a
        // captured token 7 with a current token 9 reports superseded.
        return () -> {
            SessionOwnership current = currentLocal(uuid);
            if (current == null) {
                return "local session dropped (expected token " + expectedToken + ")";
            }
            if (current.fencingToken() != expectedToken) {
                return "session superseded (expected token " + expectedToken
                        + ", current " + current.fencingToken() + ")";
            }
            return null;
        };
    }

    private final java.util.List<java.util.function.Consumer<UUID>> supersessionListeners =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    public Runnable addSupersessionListener(java.util.function.Consumer<UUID> listener) {
        supersessionListeners.add(listener);
        // The returned Runnable unregisters this listener.
        return () -> supersessionListeners.remove(listener);
    }

    private void heartbeat(UUID uuid, SessionOwnership ownership) {
        Holder h = active.get(uuid);
        if (h == null) return;
        // compareAndSet lets only one heartbeat per player be pending at a time.
        if (!h.inFlight().compareAndSet(false, true)) {
            logger.fine(() -> "Session heartbeat for " + uuid + " skipped — previous still in flight.");
            return;
        }

        service.heartbeat(ownership).whenComplete((stillOwned, ex) -> {
            // The flag is cleared before any outcome check, so a transport failure does not block
            // later beats.
            h.inFlight().set(false);
            if (ex != null) {
                logger.fine(() -> "Session heartbeat transport failure for " + uuid + ": " + ex.getMessage());
                // A transport error keeps the claim; only a completed answer that is not TRUE,
                // including null, drops it.
                return;
            }
            if (Boolean.TRUE.equals(stillOwned)) {
                return;
            }
            // The two-argument remove succeeds only if the map still holds this exact holder, so a
            // claim re-acquired in the meantime is left alone and no listener is told.
            if (!active.remove(uuid, h)) {
                return;
            }
            logger.warning("Session ownership for " + uuid
                    + " was superseded by a peer — dropping local claim. Future saves on this "
                    + "server will need a re-acquire.");
            if (h.heartbeatTask() != null) {
                h.heartbeatTask().cancel(false);
            }
            for (java.util.function.Consumer<UUID> l : supersessionListeners) {
                // Each listener is isolated, so one failure does not skip the rest.
                try {
                    l.accept(uuid);
                } catch (Exception listenerEx) {
                    logger.warning("Supersession listener failed for " + uuid
                            + ": " + listenerEx.getMessage());
                }
            }
        });
    }
}
