// Stand-in for the Paper server API.
package org.bukkit.scheduler;

/** A task scheduled with the {@link BukkitScheduler}. */
public interface BukkitTask {

    /** Stops further runs; a run in progress completes. */
    void cancel();
}
