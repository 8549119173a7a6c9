package de.velnovex.datasynchronization.api.module;

/**
 * Declarative description of a periodic task owned by a {@code SyncModule}.
 *
 * <p>Use the factory methods {@link #async(String, Runnable, long)} and
 * {@link #sync(String, Runnable, long)} so the call site reads as
 * {@code ModuleTask.async("save-inventory-pool", this::flushPool, 1200)}.
 *
 * @param name          identifier of the task
 * @param task          the work to run
 * @param intervalTicks interval between executions (20 ticks = 1 s)
 * @param delayTicks    initial delay before the first execution
 * @param async         {@code true} runs off the main server thread, {@code false} on it
 */
public record ModuleTask(
        String name,
        Runnable task,
        long intervalTicks,
        long delayTicks,
        boolean async) {

    /**
     * Convenience factory - async task that fires every {@code intervalTicks} after the same
     * delay.
     */
    public static ModuleTask async(final String name, final Runnable task, final long intervalTicks) {
        // The first run also waits one interval: async("x", r, 1200) first fires after 1200 ticks
        // (60 s), then every 1200 ticks after that.
        return new ModuleTask(name, task, intervalTicks, intervalTicks, true);
    }

    /**
     * Convenience factory - sync (main-thread) task that fires every {@code intervalTicks}
     * after the same delay.
     */
    public static ModuleTask sync(final String name, final Runnable task, final long intervalTicks) {
        // Same delay rule as async, but the task runs on the main server thread, so long work here
        // stalls ticks.
        return new ModuleTask(name, task, intervalTicks, intervalTicks, false);
    }
}
