package de.velnovex.datasynchronization.pipeline;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * A bounded worker pool that runs data operations while guaranteeing a
 * <b>per-player ordering contract</b> — tasks for the same {@link UUID} execute strictly in
 * submit order and never overlap. Different players run in parallel on the worker threads;
 * when the pool is saturated, further submissions queue up instead of spawning unbounded work.
 *
 * <p>Design:
 * <ul>
 *   <li>One FIFO {@link Deque} per UUID (per-UUID mailbox).</li>
 *   <li>A global {@link PriorityQueue} of <em>heads</em> — the front task of each idle
 *       mailbox. Ordering: higher {@link PipelinePriority#weight()} first, FIFO within a
 *       priority. Because only heads are ever in the queue, a UUID can never have two
 *       tasks in flight — that is the ordering guarantee.</li>
 *   <li>Workers are virtual threads that block on a single {@link ReentrantLock}-guarded
 *       section and dispatch tasks via {@link PipelineTask#invoke()}.</li>
 *   <li>Backpressure: queued depth is capped at {@code maxQueueDepth};
 *       submissions over the cap are completed exceptionally with
 *       {@link RejectedExecutionException} rather than growing the queue without bound.</li>
 * </ul>
 *
 * <p>Isolation: {@link #cancelAllFor(UUID, String)} cancels one player's not-yet-started
 * tasks; only the single in-flight task (if any) is left to finish —
 * others' mailboxes and the worker pool are untouched.</p>
 */
public final class AsyncPipeline {

    private final Logger logger;
    private final int workers;
    private final int maxQueueDepth;

    // ─── State — guarded by `lock` ────────────────────────────────────────────
    private final Map<UUID, Deque<PipelineTask<?>>> buckets = new HashMap<>();
    /**
     * Weights are negated so the heaviest priority polls first; for example QUIT (3) sorts as -3,
     * ahead of INTERVAL (1) at -1. Within one priority the lower seq wins.
     */
    private final PriorityQueue<PipelineTask<?>> ready = new PriorityQueue<>(
            Comparator.<PipelineTask<?>>comparingInt(t -> -t.priority().weight())
                    .thenComparingLong(PipelineTask::seq));
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled whenever a head enters the ready heap; idle workers wait on it.
     */
    private final Condition hasWork = lock.newCondition();

    // Counts and monitoring counters (the counters are also updated outside the lock).
    private final AtomicInteger queued = new AtomicInteger();
    /**
     * Counts tasks whose supplier has been started and whose completion has not yet advanced the
     * mailbox.
     */
    private final AtomicInteger running = new AtomicInteger();
    private final LongAdder rejected = new LongAdder();
    private final LongAdder coalesced = new LongAdder();
    private final AtomicInteger peakQueued = new AtomicInteger();
    private final AtomicBoolean shuttingDown = new AtomicBoolean();

    /**
     * Stays null until start() runs, which is why shutdown() checks for null.
     */
    private Thread[] workerThreads;

    public AsyncPipeline(Logger logger, int workers, int maxQueueDepth) {
        if (workers < 1) throw new IllegalArgumentException("workers must be >= 1");
        if (maxQueueDepth < 1) throw new IllegalArgumentException("maxQueueDepth must be >= 1");
        this.logger = logger;
        this.workers = workers;
        this.maxQueueDepth = maxQueueDepth;
    }

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    public void start() {
        workerThreads = new Thread[workers];
        for (int i = 0; i < workers; i++) {
            workerThreads[i] = Thread.ofVirtual()
                    .name("datasync-pipeline-" + i)
                    .start(this::workLoop);
        }
        logger.fine("Async pipeline started (workers: " + workers
                + ", max-queue-depth: " + maxQueueDepth + ").");
    }

    /** Stops the pipeline: queued-but-not-started tasks are failed, workers are stopped. */
    public void shutdown() {
        // Only the first caller drains and joins; repeated calls return at once.
        if (!shuttingDown.compareAndSet(false, true)) return;
        int drained = 0;
        lock.lock();
        try {
            for (Deque<PipelineTask<?>> bucket : buckets.values()) {
                final PipelineTask<?> head = bucket.peekFirst();
                for (PipelineTask<?> pending : bucket) {
                    // A head missing from the heap is in flight and is left to finish.
                    if (pending == head && !ready.contains(head)) continue;
                    pending.failWith(new RejectedExecutionException("Pipeline shutting down; task drained"));
                    drained++;
                }
            }
            // Once buckets are cleared, completions of in-flight tasks find no mailbox and return
            // early in onComplete.
            buckets.clear();
            ready.clear();
            // Wakes every waiting worker so each sees shuttingDown and leaves its loop.
            hasWork.signalAll();
        } finally {
            lock.unlock();
        }
        if (drained > 0) {
            logger.warning("Pipeline shutdown drained " + drained + " pending task(s).");
        }
        if (workerThreads != null) {
            for (Thread t : workerThreads) {
                try {
                    // Waits up to 3 s per worker, so with 4 workers shutdown can block for about
                    // 12 s.
                    t.join(3000L);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set and stops waiting for the remaining workers.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // ─── Monitoring ───────────────────────────────────────────────────────────

    /** Number of admitted tasks waiting for a worker (not yet started). */
    public int queuedSize() { return queued.get(); }

    /** Number of tasks currently executing on a worker. */
    public int runningSize() { return running.get(); }

    /** Highest queued depth observed. */
    public int peakQueued() { return peakQueued.get(); }

    /** Cumulative number of submissions rejected by backpressure. */
    public long rejectedCount() { return rejected.sum(); }

    /** Cumulative number of submissions merged by FIFO coalescing. */
    public long coalescedCount() { return coalesced.sum(); }

    public int maxQueueDepth() { return maxQueueDepth; }

    public int workerCount() { return workers; }

    // ─── Cancellation ─────────────────────────────────────────────────────────

    /**
     * Cancels all queued, not-yet-started tasks of a player (their futures complete
     * exceptionally with {@link RejectedExecutionException}). The single in-flight task of
     * that player, if any, is left to finish.
     *
     * @return the number of cancelled tasks
     */
    public int cancelAllFor(UUID uuid, String reason) {
        int dropped = 0;
        lock.lock();
        try {
            final Deque<PipelineTask<?>> bucket = buckets.get(uuid);
            if (bucket == null) return 0;
            // The head is in flight if it is no longer in the ready heap.
            final PipelineTask<?> head = bucket.peekFirst();
            // A worker removes the head from the heap when it polls it, so a head that is missing
            // from the heap is in flight.
            final boolean headRunning = head != null && !ready.contains(head);
            final Iterator<PipelineTask<?>> it = bucket.iterator();
            // Skip the in-flight head; its completion still pops it from this mailbox.
            if (headRunning && it.hasNext()) it.next(); // leave the in-flight task running
            while (it.hasNext()) {
                final PipelineTask<?> pending = it.next();
                // Only a waiting head can be in the heap; for the other tasks this removal finds
                // nothing.
                ready.remove(pending);
                pending.failWith(new RejectedExecutionException(reason));
                it.remove();
                // Cancelled tasks never reach a worker's decrement, so they leave the queued count
                // here.
                queued.decrementAndGet();
                dropped++;
            }
            // An empty, idle mailbox is dropped so the next submit sees the player as idle. A
            // mailbox with a running head is kept for onComplete.
            if (!headRunning) {
                buckets.remove(uuid); // mailbox empty and idle
            }
        } finally {
            lock.unlock();
        }
        return dropped;
    }

    // ─── Submission ───────────────────────────────────────────────────────────

    /**
     * Submits a task. Backpressure-rejected submissions are completed exceptionally with
     * {@link RejectedExecutionException} and counted ({@link #rejectedCount()});
     * submissions during shutdown likewise.
     */
    public <T> CompletableFuture<T> submit(PipelineTask<T> task) {
        if (shuttingDown.get()) {
            task.failWith(new RejectedExecutionException("Pipeline is shutting down"));
            return task.result();
        }
        boolean rejectedNow = false;
        boolean closedNow = false;
        lock.lock();
        try {
            // The cap counts only tasks not yet picked up by a worker; in-flight tasks do not
            // count. With a depth of 100 and 100 waiting, the 101st submission is rejected.
            if (shuttingDown.get()) {
                closedNow = true;
            } else if (queued.get() >= maxQueueDepth) {
                rejectedNow = true;
            } else {
                final Deque<PipelineTask<?>> bucket = buckets.computeIfAbsent(task.uuid(), k -> new ArrayDeque<>());
                // An empty mailbox means nothing is queued or running for this player, so the new
                // task is the head.
                final boolean wasIdle = bucket.isEmpty();
                bucket.addLast(task);
                final int newQueued = queued.incrementAndGet();
                peakQueued.accumulateAndGet(newQueued, Math::max);
                if (wasIdle) {
                    // Only heads enter the heap, so a player can never have two tasks in flight.
                    ready.add(task);
                    hasWork.signal();
                }
            }
        } finally {
            lock.unlock();
        }
        // The future is failed after unlocking because its dependent callbacks run synchronously
        // on this thread.
        if (closedNow) {
            task.failWith(new RejectedExecutionException("Pipeline is shutting down"));
        }
        if (rejectedNow) {
            rejected.increment();
            task.failWith(new RejectedExecutionException(
                    "Pipeline queue full (" + maxQueueDepth + "), submission rejected"));
        }
        return task.result();
    }

    /**
     * Submits a <b>coalesceable</b> task. If the most recent queued (not yet running) task
     * of the same UUID is coalesceable and runs at the <b>same {@link PipelinePriority}</b>,
     * it is replaced by this task rather than executed: the older submitter's future completes
     * with the new task's result, and the new task (with its newer {@link PipelineTask#seq()})
     * simply occupies the older one's mailbox slot.
     *
     * <p>Priority differences are <em>not</em> coalesced: a {@code FORCESYNC}/{@code QUIT}
     * task is never swallowed by a queued {@code INTERVAL}. If nothing can be replaced, the
     * task is appended normally.</p>
     */
    public <T> CompletableFuture<T> submitCoalescing(PipelineTask<T> task) {
        if (shuttingDown.get()) {
            task.failWith(new RejectedExecutionException("Pipeline is shutting down"));
            return task.result();
        }
        // The flag is set before enqueueing so later submissions for this player can merge into
        // this task.
        task.coalesceable = true;
        PipelineTask<?> replaced = null;
        lock.lock();
        try {
            final Deque<PipelineTask<?>> bucket = buckets.get(task.uuid());
            if (bucket != null && !bucket.isEmpty()) {
                final PipelineTask<?> tail = bucket.peekLast();
                final PipelineTask<?> head = bucket.peekFirst();
                // The tail can be running only if it is also the head and has already left the
                // heap.
                final boolean tailIsRunning = (tail == head) && !ready.contains(head);
                if (!tailIsRunning && tail.priority() == task.priority() && tail.coalesceable) {
                    // Swap: the new task takes the queued predecessor's slot (its seq is newer).
                    bucket.removeLast();
                    bucket.addLast(task);
                    // A waiting head sits in the heap, so the heap entry must be swapped as well.
                    if (tail == head) {
                        ready.remove(tail);
                        ready.add(task);
                    }
                    replaced = tail;
                }
            }
        } finally {
            lock.unlock();
        }
        if (replaced != null) {
            final PipelineTask<?> supersededTask = replaced;
            // The superseded submitter receives the new task's outcome, success or failure. This
            // is wired up outside the lock.
            task.result().whenComplete((v, ex) -> {
                if (ex != null) supersededTask.failWith(ex);
                else {
                    @SuppressWarnings("unchecked")
                    final CompletableFuture<Object> f = (CompletableFuture<Object>) supersededTask.result();
                    f.complete(v);
                }
            });
            coalesced.increment();
            return task.result();
        }
        // If nothing was merged, the normal path applies, including the shutdown check and
        // backpressure.
        return submit(task);
    }

    // ─── Worker loop ──────────────────────────────────────────────────────────

    private void workLoop() {
        while (!shuttingDown.get()) {
            final PipelineTask<?> task;
            lock.lock();
            try {
                // The loop re-checks after each wakeup, because a signal can be spurious or
                // another worker may have taken the task.
                while (ready.isEmpty() && !shuttingDown.get()) {
                    try {
                        hasWork.await();
                    } catch (InterruptedException e) {
                        // An interrupt ends this worker for good; the remaining workers continue.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (shuttingDown.get()) return;
                task = ready.poll();
                if (task == null) continue;
            } finally {
                lock.unlock();
            }
            // Tasks move from queued to running outside the lock; the two counters may briefly
            // disagree.
            queued.decrementAndGet();
            running.incrementAndGet();
            // This returns once the supplier hands back its future, so the worker goes back to the
            // heap without waiting for the operation to finish.
            runTask(task);
        }
    }

    /** Dispatches the task and, once it completes, advances its UUID mailbox. */
    @SuppressWarnings("unchecked")
    private void runTask(PipelineTask<?> task) {
        try {
            // The callback runs on the thread that completes the supplier's future, or here at
            // once if that future is already done.
            task.invoke().whenComplete((value, ex) -> {
                try {
                    if (ex != null) task.failWith(ex);
                    else task.completeWith(value);
                } finally {
                    // The finally block ensures the mailbox advances even if completing the result
                    // throws.
                    onComplete(task.uuid());
                }
            });
        } catch (Throwable synchronousFailure) {
            // The supplier may throw before returning a future.
            task.failWith(synchronousFailure);
            // Without this the player's mailbox would never advance after a throwing supplier.
            onComplete(task.uuid());
        }
    }

    /** Promotes the next task of the UUID mailbox to the ready heap (or idles the mailbox). */
    private void onComplete(UUID uuid) {
        // This decrement comes before any mailbox lookup, so it still happens after shutdown has
        // cleared the buckets.
        running.decrementAndGet();
        lock.lock();
        try {
            final Deque<PipelineTask<?>> bucket = buckets.get(uuid);
            if (bucket == null) return;
            // The finished task is always the head, since only the head ever runs.
            bucket.pollFirst(); // remove the completed head
            if (bucket.isEmpty()) {
                buckets.remove(uuid);
            } else {
                // The next task becomes a head and competes in the heap by its own priority and
                // seq.
                ready.add(bucket.peekFirst()); // next task becomes schedulable
                hasWork.signal();
            }
        } finally {
            lock.unlock();
        }
    }
}
