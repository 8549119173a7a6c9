package de.velnovex.datasynchronization.pipeline;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * One executable unit of the async pipeline (see {@link AsyncPipeline}): a supplier that
 * returns the future of one data operation, scheduling priority, the owning player's UUID
 * (for the per-player ordering contract) and a monotonic sequence number (FIFO tie-break
 * within a priority).
 *
 * <p>The task is result-typed: the submit() API returns the pipeline caller's own
 * {@link CompletableFuture} which is completed when the supplier's future completes — the
 * outcome is forwarded.</p>
 */
public final class PipelineTask<T> {

    private final UUID uuid;
    private final PipelinePriority priority;
    private final long seq;
    private final Supplier<CompletableFuture<T>> action;
    private final CompletableFuture<T> result;

    // Set by AsyncPipeline#submitCoalescing: the task may be merged with a queued
    // predecessor instead of being executed.
    boolean coalesceable;

    /**
     * The counter is shared by all tasks, so seq reflects construction order across every player,
     * not submit order.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    public PipelineTask(UUID uuid, PipelinePriority priority, Supplier<CompletableFuture<T>> action) {
        this.uuid = uuid;
        this.priority = priority;
        this.seq = SEQ.incrementAndGet();
        this.action = action;
        this.result = new CompletableFuture<>();
        // A plain field, written by submitCoalescing before it takes the pipeline lock and read
        // under that lock.
        this.coalesceable = false;
    }

    public UUID uuid() {
        return uuid;
    }

    public PipelinePriority priority() {
        return priority;
    }

    public long seq() {
        return seq;
    }

    /** The future callers await; completed with the supplier's outcome. */
    public CompletableFuture<T> result() {
        return result;
    }

    /** Starts the supplier (the data operation). Called once by the worker. */
    @SuppressWarnings("unchecked")
    CompletableFuture<Object> invoke() {
        // The double cast lets the pipeline handle tasks of mixed result types. Each supplier is
        // invoked once per dispatch.
        return (CompletableFuture<Object>) (CompletableFuture<?>) action.get();
    }

    @SuppressWarnings("unchecked")
    void completeWith(Object value) {
        // Completing an already-completed future has no effect, so the first outcome wins.
        result.complete((T) value);
    }

    void failWith(Throwable ex) {
        // Likewise a no-op if the result has already been completed or cancelled.
        result.completeExceptionally(ex);
    }
}
