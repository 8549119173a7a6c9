// Stand-in for the Paper server API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * The server scheduler. Synchronous tasks run on the main thread, which ticks every 50 ms;
 * asynchronous tasks run on a thread pool. Delays and periods are in ticks.
 */
public interface BukkitScheduler {

    /** Runs the task on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Cancels every task of the plug-in. */
    void cancelTasks(Plugin plugin);
}
