/*
 * Wraps another StorageProvider so every data call gets up to three attempts with growing delays
 * and feeds a shared circuit breaker. Each storage method passes a supplier to withResilience,
 * which rejects the call at once while the breaker is open and otherwise starts retryAsync;
 * delayed retries run on one private daemon scheduler thread. Only an operation that fails all its
 * attempts counts toward consecutiveFailures, and five such operations in a row stamp
 * circuitOpenedAt and notify listeners with true. The breaker clears lazily: the first check after
 * 30 s resets it so calls can probe the database, and a later success notifies listeners with
 * false.
 */
package de.velnovex.datasynchronization.storage.impl;

import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage;
import de.velnovex.datasynchronization.storage.StorageProvider;
import de.velnovex.datasynchronization.util.MetricsCollector;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Wraps any {@link StorageProvider} with retry and circuit-breaker logic.
 */
public final class ResilientStorageProvider implements StorageProvider {

    /**
     * Each operation gets MAX_ATTEMPTS attempts in total (attempt 0 to 2), and a failure is only
     * recorded after the last one.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Only the first MAX_ATTEMPTS - 1 entries are read: 100 ms before the second attempt and 500 ms
     * before the third. The array must never be shorter than that.
     */
    private static final long[] BACKOFF_MS = { 100, 500, 2500 };
    /**
     * Counts whole operations, not attempts: five operations that each used up all three attempts,
     * with no success between them, open the circuit.
     */
    private static final int FAILURE_THRESHOLD = 5;
    /**
     * While open, calls fail at once; the message rounds the remainder down to whole seconds, e.g.
     * 12 400 ms left reads "12 seconds".
     */
    private static final long CIRCUIT_OPEN_DURATION_MS = 30_000;

    private final StorageProvider delegate;
    private final Logger logger;
    private final MetricsCollector metrics;
    private final ScheduledExecutorService scheduler;

    // Copy-on-write so several listeners can each react to circuit-breaker
    // transitions while being notified.
    private final CopyOnWriteArrayList<Consumer<Boolean>> circuitBreakerListeners = new CopyOnWriteArrayList<>();

    /**
     * Any success resets this to 0; it keeps growing past the threshold, so a failed probe after
     * the half-open reset (count 6) reopens the circuit at once.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Epoch millis when the circuit opened, or 0 for closed; every reader checks for 0.
     */
    private final AtomicLong circuitOpenedAt = new AtomicLong(0);

    public ResilientStorageProvider(StorageProvider delegate, Logger logger, MetricsCollector metrics) {
        this.delegate = delegate;
        this.logger = logger;
        this.metrics = metrics;
        // Daemon thread, so pending retries never keep the JVM alive; with a single thread, each
        // delayed retry starts its delegate call here.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "datasync-retry-scheduler");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Called with {@code true} when the circuit opens (DB unavailable) and
     * {@code false} once an operation succeeds again. Multiple listeners are supported.
     *
     * @param listener the consumer to add
     * @return a handle that removes the listener again when run
     */
    public Runnable addCircuitBreakerListener(Consumer<Boolean> listener) {
        // Removal matches by equals on the first occurrence, so a listener added twice needs both
        // handles run.
        circuitBreakerListeners.add(listener);
        return () -> circuitBreakerListeners.remove(listener);
    }

    /**
     * @deprecated use {@link #addCircuitBreakerListener} – this replaces every
     *             previously registered listener.
     */
    @Deprecated
    public void setCircuitBreakerListener(Consumer<Boolean> listener) {
        circuitBreakerListeners.clear();
        if (listener != null) {
            circuitBreakerListeners.add(listener);
        }
    }

    @Override
    public void init(ExecutorService executor) throws Exception {
        // Lifecycle calls pass straight through, with no retry and no effect on the failure count.
        delegate.init(executor);
    }

    @Override
    public void shutdown() {
        // Plain shutdown still runs retries already scheduled, and awaitTermination gives them up
        // to 5 s before shutdownNow drops the rest. Any retry scheduled after this point is
        // rejected. The delegate shuts down last so in-flight retries can still reach it.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) scheduler.shutdownNow();
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        delegate.shutdown();
    }

    @Override
    public void healthCheck() throws Exception {
        // Not wrapped, so a failing health check neither retries nor trips the breaker.
        delegate.healthCheck();
    }

    @Override
    public CompletableFuture<Void> savePlayerData(UUID playerUuid, PlayerData data) {
        // Each storage method from here on wraps its delegate call in a supplier, so every retry
        // makes a fresh delegate call with the same arguments.
        return withResilience(() -> delegate.savePlayerData(playerUuid, data));
    }

    @Override
    public CompletableFuture<Integer> savePlayerDataBatch(List<Map.Entry<UUID, PlayerData>> rows) {
        return withResilience(() -> delegate.savePlayerDataBatch(rows));
    }

    @Override
    public CompletableFuture<PlayerData> loadPlayerData(UUID playerUuid) {
        return withResilience(() -> delegate.loadPlayerData(playerUuid));
    }

    @Override
    public CompletableFuture<Void> deletePlayerData(UUID playerUuid) {
        return withResilience(() -> delegate.deletePlayerData(playerUuid));
    }

    @Override
    public CompletableFuture<Map<UUID, PlayerData>> loadAllPlayerData() {
        return withResilience(delegate::loadAllPlayerData);
    }

    @Override
    public CompletableFuture<Integer> streamAllPlayerData(BiConsumer<UUID, PlayerData> consumer) {
        // A retry calls the delegate again with the same consumer, so rows delivered during a
        // failed attempt may reach it again.
        return withResilience(() -> delegate.streamAllPlayerData(consumer));
    }

    @Override
    public CompletableFuture<Void> saveHistory(UUID playerUuid, PlayerData data, long epochMillis) {
        return withResilience(() -> delegate.saveHistory(playerUuid, data, epochMillis));
    }

    @Override
    public CompletableFuture<List<Map.Entry<Long, PlayerData>>> loadHistory(UUID playerUuid, int limit) {
        return withResilience(() -> delegate.loadHistory(playerUuid, limit));
    }

    @Override
    public CompletableFuture<Void> cleanupHistory(UUID playerUuid, int maxSnapshots) {
        return withResilience(() -> delegate.cleanupHistory(playerUuid, maxSnapshots));
    }

    @Override public CompletableFuture<Boolean> setHistoryPinned(UUID uuid, long timestamp, boolean pinned) { return withResilience(() -> delegate.setHistoryPinned(uuid, timestamp, pinned)); }
    @Override public CompletableFuture<Set<Long>> loadPinnedHistoryTimestamps(UUID uuid) { return withResilience(() -> delegate.loadPinnedHistoryTimestamps(uuid)); }
    @Override
    public CompletableFuture<Void> deleteHistory(UUID playerUuid) {
        return withResilience(() -> delegate.deleteHistory(playerUuid));
    }

    @Override
    public CompletableFuture<List<UUID>> findInactivePlayersSince(long cutoffMillis) {
        return withResilience(() -> delegate.findInactivePlayersSince(cutoffMillis));
    }

    @Override
    public CompletableFuture<Map<UUID, Long>> getAllHistorySizes() {
        return withResilience(delegate::getAllHistorySizes);
    }

    @Override
    public CompletableFuture<Long> countPlayerData() {
        return withResilience(delegate::countPlayerData);
    }

    @Override
    public CompletableFuture<List<OverviewPlayerDataStorage.OverviewRow>> loadOverviewPage(int offset, int limit,
            OverviewPlayerDataStorage.OverviewSort sort) {
        return withResilience(() -> delegate.loadOverviewPage(offset, limit, sort));
    }

    @Override
    public CompletableFuture<OverviewPlayerDataStorage.OverviewPageResult> loadOverviewPageAfter(
            OverviewPlayerDataStorage.OverviewCursor cursor, int limit, OverviewPlayerDataStorage.OverviewSort sort) {
        return withResilience(() -> delegate.loadOverviewPageAfter(cursor, limit, sort));
    }

    @Override
    public CompletableFuture<Map<UUID, Long>> getHistorySizesFor(Collection<UUID> playerUuids) {
        return withResilience(() -> delegate.getHistorySizesFor(playerUuids));
    }

    private <T> CompletableFuture<T> withResilience(Supplier<CompletableFuture<T>> operation) {
        if (isCircuitOpen()) {
            // If isCircuitOpen returned true only because another caller won the CAS and cleared
            // the circuit, circuitOpenedAt now reads 0. remaining then goes far negative, and the
            // call proceeds instead of being rejected.
            long remaining = CIRCUIT_OPEN_DURATION_MS - (System.currentTimeMillis() - circuitOpenedAt.get());
            if (remaining > 0) {
                return CompletableFuture.failedFuture(
                        new RuntimeException("Database temporarily unavailable. Please try again in "
                                + (remaining / 1000) + " seconds.")
                );
            }
        }
        return retryAsync(operation, 0);
    }

    private <T> CompletableFuture<T> retryAsync(Supplier<CompletableFuture<T>> operation, int attempt) {
        // Any completed attempt resets the failure count, so a failure followed by a successful
        // second attempt leaves the counter at 0.
        return operation.get().thenApply(result -> {
            onSuccess();
            return result;
        }).exceptionallyCompose(ex -> {
            // Trace: attempt 0 fails and waits 100 ms; attempt 1 fails and waits 500 ms; attempt 2
            // fails, takes the else branch and counts one failure.
            if (attempt < MAX_ATTEMPTS - 1) {
                long delay = BACKOFF_MS[attempt];
                logger.warning("Storage operation failed (attempt " + (attempt + 1) + "/" + MAX_ATTEMPTS
                        + "), retrying in " + delay + "ms: " + getRootMessage(ex));
                metrics.recordRetry();
                // exceptionallyCompose must return a stage right away, while the next attempt
                // starts later, so this future carries that attempt's outcome back to the caller.
                CompletableFuture<T> delayed = new CompletableFuture<>();
                try {
                    scheduler.schedule(() -> {
                        retryAsync(operation, attempt + 1).whenComplete((result, err) -> {
                            if (err != null) delayed.completeExceptionally(err);
                            else delayed.complete(result);
                        });
                    }, delay, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException rex) {
                    // Only reached when the scheduler is shut down; the caller gets this attempt's
                    // error and the failure count stays unchanged.
                    delayed.completeExceptionally(ex);
                }
                return delayed;
            } else {
                // Listeners for the open event run here, before the returned future fails.
                onFailure();
                return CompletableFuture.failedFuture(
                        new RuntimeException("Storage operation failed after " + MAX_ATTEMPTS + " retries", ex)
                );
            }
        });
    }

    private void onSuccess() {
        // getAndSet reads and clears in one step, so only a success that ends a streak of at least
        // five failures fires the close event; earlier successes reset the count silently.
        if (consecutiveFailures.getAndSet(0) >= FAILURE_THRESHOLD) {
            circuitOpenedAt.set(0L);
            logger.info("Circuit breaker CLOSED – DB connection restored.");
            fireCircuitBreaker(false);
        }
    }

    private void onFailure() {
        int failures = consecutiveFailures.incrementAndGet();
        // The !isCircuitOpen check stops the timestamp and the open event from repeating while the
        // circuit is open. That check can itself clear an expired circuit, which then reopens with
        // a fresh timestamp.
        if (failures >= FAILURE_THRESHOLD && !isCircuitOpen()) {
            circuitOpenedAt.set(System.currentTimeMillis());
            logger.severe("Circuit breaker OPEN – " + failures + " consecutive failures. No DB operations for 30s.");
            fireCircuitBreaker(true);
        }
    }

    private void fireCircuitBreaker(boolean open) {
        // Iterate defensively: one bad listener must not block the others.
        for (Consumer<Boolean> listener : circuitBreakerListeners) {
            try {
                // Listeners run on whichever thread completed the operation, and a slow listener
                // delays the caller's future.
                listener.accept(open);
            } catch (Exception e) {
                logger.warning("Circuit-breaker listener failed: " + e.getMessage());
            }
        }
    }

    public boolean isCircuitBreakerOpen() {
        // Not a pure read: if the open period has expired, this call performs the half-open reset
        // itself.
        return isCircuitOpen();
    }

    public int getConsecutiveFailures() {
        return consecutiveFailures.get();
    }

    /**
     * Example: opened 12 000 ms ago gives 18 000. After 30 s it returns 0, even though
     * circuitOpenedAt is cleared only by the next isCircuitOpen or success.
     */
    public long getCircuitBreakerRemainingMs() {
        long openedAt = circuitOpenedAt.get();
        if (openedAt == 0) return 0;
        long remaining = CIRCUIT_OPEN_DURATION_MS - (System.currentTimeMillis() - openedAt);
        return Math.max(0, remaining);
    }

    private boolean isCircuitOpen() {
        long openedAt = circuitOpenedAt.get();
        // Only the CAS below and onSuccess reset circuitOpenedAt to 0.
        if (openedAt == 0) return false;
        // Half-open: after CIRCUIT_OPEN_DURATION_MS the circuit is cleared and
        // operations are let through again to probe the database.
        if (System.currentTimeMillis() - openedAt > CIRCUIT_OPEN_DURATION_MS) {
            // CAS so exactly one concurrent caller clears the circuit and logs "half-open".
            if (circuitOpenedAt.compareAndSet(openedAt, 0L)) {
                logger.info("Circuit breaker half-open, probing database...");
                return false;
            }
            // A caller that lost the CAS reports open. withResilience then rereads the timestamp
            // and, if it is already 0, lets the call through too.
            return true;
        }
        return true;
    }

    private static String getRootMessage(Throwable ex) {
        Throwable root = ex;
        while (root.getCause() != null) root = root.getCause();
        // The deepest cause is used because futures wrap the real error in CompletionException or
        // the RuntimeException above. A null message falls back to the class's simple name.
        String msg = root.getMessage();
        return msg != null ? msg : root.getClass().getSimpleName();
    }
}
