// Part of the stand-in server (stand-in for the Paper server API).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The stand-in server's scheduler: one main thread ("Server thread") that ticks every 50 ms and
 * runs the due synchronous tasks, and a thread pool for asynchronous ones. Paper's global-region,
 * region, entity and async schedulers run over the same threads (one region: the main thread).
 * With Folia the {@link BukkitScheduler} methods throw, as on Folia.
 */
public final class StandInScheduler implements BukkitScheduler {

    private static final long TICK_MS = 50;

    /** Which scheduler a task came from; cancelTasks of one scheduler cancels only its own kind. */
    private enum Kind { BUKKIT, GLOBAL, REGION, ASYNC }

    final boolean folia;
    private final Thread mainThread;
    private final ExecutorService asyncPool;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            (a, b) -> a.nextTick != b.nextTick ? Long.compare(a.nextTick, b.nextTick) : Integer.compare(a.id, b.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> pending = new ArrayList<>();
    private long currentTick;
    private volatile boolean running = true;

    private final GlobalRegionScheduler global = new Global();
    private final RegionScheduler region = new Region();
    private final AsyncScheduler async = new Async();

    StandInScheduler(boolean folia) {
        this.folia = folia;
        AtomicInteger workers = new AtomicInteger();
        this.asyncPool = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "Craft Scheduler Thread - " + workers.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        this.mainThread = new Thread(this::tickLoop, "Server thread");
        this.mainThread.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    // ─── Main loop ─────────────────────────────────────────────────────────

    private void tickLoop() {
        long start = System.nanoTime();
        while (running) {
            List<Task> due = new ArrayList<>();
            synchronized (queue) {
                currentTick++;
                // Tasks scheduled since the last tick get their tick now, in scheduling order.
                for (Task task : pending) {
                    task.nextTick = currentTick + task.delay;
                    queue.add(task);
                }
                pending.clear();
                while (!queue.isEmpty() && queue.peek().nextTick <= currentTick) {
                    due.add(queue.poll());
                }
            }
            for (Task task : due) {
                if (task.cancelled) {
                    continue;
                }
                if (task.sync) {
                    task.runNow();
                    requeue(task);
                } else {
                    requeue(task);
                    asyncPool.execute(task::runNow);
                }
            }
            long next = start + currentTick * TICK_MS * 1_000_000L;
            long sleepMs = (next - System.nanoTime()) / 1_000_000L;
            if (sleepMs > 0) {
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void requeue(Task task) {
        if (task.period > 0 && !task.cancelled) {
            synchronized (queue) {
                task.nextTick = currentTick + task.period;
                queue.add(task);
            }
        }
    }

    private <T extends Task> T schedule(T task) {
        if (!task.sync && task.delay == 0 && task.period == 0) {
            // An immediate asynchronous task does not wait for the next tick.
            asyncPool.execute(task::runNow);
            return task;
        }
        synchronized (queue) {
            pending.add(task);
        }
        return task;
    }

    /** Runs the call on the main thread (inline if already there) and waits for its result. */
    <T> T callSync(Callable<T> call) {
        if (!running) {
            throw new IllegalStateException("The server has stopped");
        }
        if (isMainThread()) {
            try {
                return call.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        schedule(new ServerTask(Kind.BUKKIT, null, true, 0, 0, t -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        }));
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Runs the call on the async pool and waits for it. */
    void runAsyncAndWait(Runnable call) {
        try {
            CompletableFuture.runAsync(call, asyncPool).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Cancels every queued task; the threads keep running for the next server in this JVM. */
    void cancelAll() {
        synchronized (queue) {
            queue.forEach(t -> t.cancelled = true);
            pending.forEach(t -> t.cancelled = true);
            queue.clear();
            pending.clear();
        }
    }

    void shutdown() {
        cancelAll();
        running = false;
        if (!isMainThread()) {
            try {
                mainThread.join(5_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        asyncPool.shutdown();
        try {
            asyncPool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void cancelTasks(Plugin plugin, Kind... kinds) {
        List<Kind> which = List.of(kinds);
        synchronized (queue) {
            for (Task task : queue) {
                if (task.plugin == plugin && which.contains(task.kind)) {
                    task.cancelled = true;
                }
            }
            for (Task task : pending) {
                if (task.plugin == plugin && which.contains(task.kind)) {
                    task.cancelled = true;
                }
            }
            queue.removeIf(t -> t.cancelled);
            pending.removeIf(t -> t.cancelled);
        }
    }

    // ─── BukkitScheduler ───────────────────────────────────────────────────

    private void notOnFolia() {
        if (folia) {
            throw new UnsupportedOperationException("Not supported on Folia: use the region, entity, global or async scheduler");
        }
    }

    private ServerTask bukkit(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        notOnFolia();
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // This stub throws an IllegalStateException, where Bukkit's scheduler throws an
            // IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        // As in Bukkit: a period of 0 means every tick, a negative one means no repetition.
        long repeat = period == 0 ? 1 : Math.max(0, period);
        return schedule(new ServerTask(Kind.BUKKIT, plugin, sync, Math.max(0, delay), repeat, t -> runnable.run()));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return bukkit(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return bukkit(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return bukkit(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return bukkit(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return bukkit(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return bukkit(plugin, task, false, delay, period);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        notOnFolia();
        cancelTasks(plugin, Kind.values());
    }

    /** Called when a plug-in is disabled (also with Folia). */
    void cancelAllTasks(Plugin plugin) {
        cancelTasks(plugin, Kind.values());
    }

    // ─── Paper / Folia schedulers ──────────────────────────────────────────

    GlobalRegionScheduler global() {
        return global;
    }

    RegionScheduler region() {
        return region;
    }

    AsyncScheduler async() {
        return async;
    }

    private RegionTask paper(Kind kind, Plugin plugin, boolean sync, long delay, long period, Consumer<ScheduledTask> body) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        return schedule(new RegionTask(kind, plugin, sync, delay, period, body));
    }

    private static long positive(long ticks, String what) {
        if (ticks <= 0) {
            throw new IllegalArgumentException(what + " ticks may not be <= 0");
        }
        return ticks;
    }

    private static long toTicks(long time, TimeUnit unit) {
        // Async delays and periods are rounded up to whole 50 ms ticks and run from the tick loop,
        // while Paper's async scheduler times them in the given unit. For example, 120 ms gives
        // (120 + 49) / 50 = 3 ticks, so the task runs after about 150 ms.
        long ms = unit.toMillis(time);
        return ms <= 0 ? 0 : (ms + TICK_MS - 1) / TICK_MS;
    }

    private final class Global implements GlobalRegionScheduler {

        @Override
        public void execute(Plugin plugin, Runnable run) {
            paper(Kind.GLOBAL, plugin, true, 0, 0, t -> run.run());
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return paper(Kind.GLOBAL, plugin, true, 0, 0, task);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            return paper(Kind.GLOBAL, plugin, true, positive(delayTicks, "Delay"), 0, task);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                            long periodTicks) {
            return paper(Kind.GLOBAL, plugin, true, positive(initialDelayTicks, "Initial delay"),
                    positive(periodTicks, "Period"), task);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            StandInScheduler.this.cancelTasks(plugin, Kind.GLOBAL);
        }
    }

    private final class Region implements RegionScheduler {

        @Override
        public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
            paper(Kind.REGION, plugin, true, 0, 0, t -> run.run());
        }

        @Override
        public void execute(Plugin plugin, Location location, Runnable run) {
            paper(Kind.REGION, plugin, true, 0, 0, t -> run.run());
        }

        @Override
        public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
            return paper(Kind.REGION, plugin, true, 0, 0, task);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                        long delayTicks) {
            return paper(Kind.REGION, plugin, true, positive(delayTicks, "Delay"), 0, task);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                            long initialDelayTicks, long periodTicks) {
            return paper(Kind.REGION, plugin, true, positive(initialDelayTicks, "Initial delay"),
                    positive(periodTicks, "Period"), task);
        }
    }

    private final class Async implements AsyncScheduler {

        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return paper(Kind.ASYNC, plugin, false, 0, 0, task);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            return paper(Kind.ASYNC, plugin, false, toTicks(delay, unit), 0, task);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay,
                                            long period, TimeUnit unit) {
            if (period <= 0) {
                throw new IllegalArgumentException("Period may not be <= 0");
            }
            return paper(Kind.ASYNC, plugin, false, toTicks(initialDelay, unit), Math.max(1, toTicks(period, unit)), task);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            StandInScheduler.this.cancelTasks(plugin, Kind.ASYNC);
        }
    }

    // ─── Tasks ─────────────────────────────────────────────────────────────

    /** A scheduled task; period 0 means it runs once. */
    private abstract class Task {

        final int id = ids.incrementAndGet();
        final Kind kind;
        final Plugin plugin;
        final boolean sync;
        final long delay;
        final long period;
        final Consumer<Task> body;
        long nextTick;
        volatile boolean cancelled;
        volatile boolean executed;

        Task(Kind kind, Plugin plugin, boolean sync, long delay, long period, Consumer<Task> body) {
            this.kind = kind;
            this.plugin = plugin;
            this.sync = sync;
            this.delay = delay;
            this.period = period;
            this.body = body;
        }

        void runNow() {
            if (cancelled) {
                return;
            }
            try {
                body.accept(this);
            } catch (Throwable e) {
                if (plugin != null) {
                    plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " v"
                            + plugin.getDescription().getVersion() + " generated an exception", e);
                } else {
                    Bukkit.getLogger().log(Level.WARNING, "Server task #" + id + " generated an exception", e);
                }
            } finally {
                executed = period == 0;
            }
        }

        /** @return false if it was cancelled already */
        boolean markCancelled() {
            if (cancelled) {
                return false;
            }
            cancelled = true;
            synchronized (queue) {
                queue.remove(this);
                pending.remove(this);
            }
            return true;
        }
    }

    private final class ServerTask extends Task implements BukkitTask {

        ServerTask(Kind kind, Plugin plugin, boolean sync, long delay, long period, Consumer<Task> body) {
            super(kind, plugin, sync, delay, period, body);
        }

        @Override
        public void cancel() {
            markCancelled();
        }
    }

    private final class RegionTask extends Task implements ScheduledTask {

        RegionTask(Kind kind, Plugin plugin, boolean sync, long delay, long period, Consumer<ScheduledTask> body) {
            super(kind, plugin, sync, delay, period, t -> body.accept((ScheduledTask) t));
        }

        @Override
        public CancelledState cancel() {
            if (cancelled) {
                return CancelledState.CANCELLED_ALREADY;
            }
            if (executed) {
                return CancelledState.ALREADY_EXECUTED;
            }
            // A task that is running now still gets CANCELLED_BY_CALLER here, where Paper reports
            // RUNNING for a one-shot task or NEXT_RUNS_CANCELLED for a repeating one.
            markCancelled();
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }
}
