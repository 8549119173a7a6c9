// Stand-in for the Paper server API.
package io.papermc.paper.threadedregions.scheduler;

/** A task scheduled with one of the Folia schedulers. */
public interface ScheduledTask {

    /** Stops further runs; a run in progress completes. */
    CancelledState cancel();

    /** The outcome of {@link #cancel()}. */
    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        RUNNING,
        ALREADY_EXECUTED,
        NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY
    }
}
