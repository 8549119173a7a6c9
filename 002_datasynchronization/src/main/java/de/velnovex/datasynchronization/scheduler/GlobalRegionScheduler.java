/*
 * Runs plugin work on Folia's global region, or on the Bukkit main-thread scheduler elsewhere,
 * choosing by FoliaScheduler.isFolia(). The package-private constructor fetches only the matching
 * backend and leaves the other field null. Each method tests the same flag first, so that null
 * field is never used. FoliaScheduler.getGlobalRegionScheduler() creates the instance lazily, and
 * its runGlobal, runGlobalLater and runGlobalRepeating helpers call into it.
 */
package de.velnovex.datasynchronization.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Server-wide global region scheduler.
 *
 * <p>On Folia this corresponds to the {@code GlobalRegionScheduler}.
 * On Spigot/Paper all calls are forwarded to the regular Bukkit scheduler.</p>
 */
public final class GlobalRegionScheduler {

    private final BukkitScheduler bukkitScheduler;
    private final io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler globalRegionScheduler;

    GlobalRegionScheduler() {
        if (!FoliaScheduler.isFolia()) {
            this.bukkitScheduler = Bukkit.getScheduler();
            this.globalRegionScheduler = null;
        } else {
            this.bukkitScheduler = null;
            this.globalRegionScheduler = Bukkit.getGlobalRegionScheduler();
        }
    }

    @SuppressWarnings("deprecation")
    public void execute(Plugin plugin, Runnable task) {
        if (!FoliaScheduler.isFolia()) {
            bukkitScheduler.runTask(plugin, task);
            return;
        }
        globalRegionScheduler.execute(plugin, task);
    }

    @SuppressWarnings("deprecation")
    public TaskWrapper run(Plugin plugin, Runnable task) {
        if (!FoliaScheduler.isFolia()) {
            return new TaskWrapper(bukkitScheduler.runTask(plugin, task));
        }
        return new TaskWrapper(globalRegionScheduler.run(plugin, o -> task.run()));
    }

    @SuppressWarnings("deprecation")
    public TaskWrapper runDelayed(Plugin plugin, Runnable task, long delayTicks) {
        // Zero or negative delays are raised to 1, so a requested 0 becomes a one-tick delay on
        // both backends.
        final long delay = Math.max(1, delayTicks);
        if (!FoliaScheduler.isFolia()) {
            return new TaskWrapper(bukkitScheduler.runTaskLater(plugin, task, delay));
        }
        return new TaskWrapper(globalRegionScheduler.runDelayed(plugin, o -> task.run(), delay));
    }

    @SuppressWarnings("deprecation")
    public TaskWrapper runAtFixedRate(Plugin plugin, Runnable task, long initialDelayTicks, long periodTicks) {
        // The first delay and the period are clamped to at least one tick. Folia's global
        // scheduler takes ticks, so unlike AsyncScheduler no conversion to milliseconds is made.
        final long initial = Math.max(1, initialDelayTicks);
        final long period = Math.max(1, periodTicks);
        if (!FoliaScheduler.isFolia()) {
            return new TaskWrapper(bukkitScheduler.runTaskTimer(plugin, task, initial, period));
        }
        return new TaskWrapper(globalRegionScheduler.runAtFixedRate(plugin, o -> task.run(), initial, period));
    }

    public void cancelTasks(Plugin plugin) {
        if (!FoliaScheduler.isFolia()) {
            bukkitScheduler.cancelTasks(plugin);
        } else {
            globalRegionScheduler.cancelTasks(plugin);
        }
    }
}
