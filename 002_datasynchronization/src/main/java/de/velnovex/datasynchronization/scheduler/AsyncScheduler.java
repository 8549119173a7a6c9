/*
 * Runs plugin work off the tick threads on one of two backends, picked by
 * FoliaScheduler.isFolia(): Folia's async scheduler or the Bukkit scheduler's asynchronous
 * methods. The package-private constructor fetches only the backend for the detected platform.
 * Each method repeats the same check, so the field left null is never read. Instances come lazily
 * from FoliaScheduler.getAsyncScheduler().
 */
package de.velnovex.datasynchronization.scheduler;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Server-wide async scheduler. Bridges Folia's {@code io.papermc.paper.threadedregions.scheduler.AsyncScheduler}
 * to the equivalent Bukkit scheduler calls when not on Folia.
 */
public final class AsyncScheduler {

    private final BukkitScheduler bukkitScheduler;
    private final io.papermc.paper.threadedregions.scheduler.AsyncScheduler asyncScheduler;

    @SuppressWarnings("deprecation")
    AsyncScheduler() {
        if (!FoliaScheduler.isFolia()) {
            this.bukkitScheduler = Bukkit.getScheduler();
            this.asyncScheduler = null;
        } else {
            this.bukkitScheduler = null;
            this.asyncScheduler = Bukkit.getAsyncScheduler();
        }
    }

    public TaskWrapper runNow(Plugin plugin, Runnable task) {
        if (!FoliaScheduler.isFolia()) {
            return new TaskWrapper(bukkitScheduler.runTaskAsynchronously(plugin, task));
        }
        return new TaskWrapper(asyncScheduler.runNow(plugin, o -> task.run()));
    }

    public TaskWrapper runDelayed(Plugin plugin, Runnable task, long delay, TimeUnit unit) {
        if (!FoliaScheduler.isFolia()) {
            // Bukkit counts delays in ticks of 50 ms, so the delay is converted and truncated: 120
            // ms gives 2 ticks, while 30 ms gives 0 and is raised to one tick.
            final long ticks = Math.max(1, unit.toMillis(delay) / 50L);
            return new TaskWrapper(bukkitScheduler.runTaskLaterAsynchronously(plugin, task, ticks));
        }
        return new TaskWrapper(asyncScheduler.runDelayed(plugin, o -> task.run(), delay, unit));
    }

    public TaskWrapper runAtFixedRate(Plugin plugin, Runnable task, long initialDelayTicks, long periodTicks) {
        final long initial = Math.max(1, initialDelayTicks);
        final long period = Math.max(1, periodTicks);
        if (!FoliaScheduler.isFolia()) {
            return new TaskWrapper(bukkitScheduler.runTaskTimerAsynchronously(plugin, task, initial, period));
        }
        // Folia's async scheduler takes wall-clock time, so the clamped tick counts are multiplied
        // by 50: an initial delay of 20 ticks becomes 1000 ms.
        return new TaskWrapper(asyncScheduler.runAtFixedRate(plugin, o -> task.run(),
                initial * 50L, period * 50L, TimeUnit.MILLISECONDS));
    }

    public void cancelTasks(Plugin plugin) {
        if (!FoliaScheduler.isFolia()) {
            bukkitScheduler.cancelTasks(plugin);
        } else {
            asyncScheduler.cancelTasks(plugin);
        }
    }
}
