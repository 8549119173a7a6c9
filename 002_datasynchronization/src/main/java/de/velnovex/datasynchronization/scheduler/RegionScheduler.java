/*
 * Gives one API for running tasks tied to a world position on both Folia and non-Folia servers,
 * and returns TaskWrapper handles. The constructor picks one backend once and leaves the other
 * field null. Every method then re-checks FoliaScheduler.isFolia() to use the matching backend.
 * Without Folia, the world, chunk and location arguments are ignored, and tasks run on the main
 * server thread through BukkitScheduler.
 */
package de.velnovex.datasynchronization.scheduler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class RegionScheduler {

    private final org.bukkit.scheduler.BukkitScheduler bukkitScheduler;
    private final io.papermc.paper.threadedregions.scheduler.RegionScheduler regionScheduler;

    /**
     * Package-private, so instances are created only within this package.
     */
    RegionScheduler() {
        if (FoliaScheduler.isFolia()) {
            this.bukkitScheduler = null;
            this.regionScheduler = org.bukkit.Bukkit.getRegionScheduler();
        } else {
            this.bukkitScheduler = org.bukkit.Bukkit.getScheduler();
            this.regionScheduler = null;
        }
    }

    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        if (!FoliaScheduler.isFolia()) {
            bukkitScheduler.runTask(plugin, task);
            return;
        }
        regionScheduler.execute(plugin, world, chunkX, chunkZ, task);
    }

    public void execute(Plugin plugin, Location location, Runnable task) {
        if (!FoliaScheduler.isFolia()) {
            bukkitScheduler.runTask(plugin, task);
            return;
        }
        regionScheduler.execute(plugin, location, task);
    }

    public TaskWrapper run(Plugin plugin, Location location, Runnable task) {
        if (!FoliaScheduler.isFolia()) {
            return new TaskWrapper(bukkitScheduler.runTask(plugin, task));
        }
        // Folia passes a ScheduledTask to a Consumer; the adapter drops it and runs the Runnable.
        return new TaskWrapper(regionScheduler.run(plugin, location, t -> task.run()));
    }

    public TaskWrapper runDelayed(Plugin plugin, Location location, Runnable task, long delayTicks) {
        // Delays are clamped to at least one tick, so 0 or a negative value runs on the next tick.
        long delay = Math.max(1L, delayTicks);
        if (!FoliaScheduler.isFolia()) {
            return new TaskWrapper(bukkitScheduler.runTaskLater(plugin, task, delay));
        }
        return new TaskWrapper(regionScheduler.runDelayed(plugin, location, t -> task.run(), delay));
    }

    public TaskWrapper runAtFixedRate(Plugin plugin, Location location, Runnable task,
                                       long initialDelayTicks, long periodTicks) {
        // Both values clamp to 1; e.g. (0, 0) starts after 1 tick and repeats every tick.
        long initial = Math.max(1L, initialDelayTicks);
        long period = Math.max(1L, periodTicks);
        if (!FoliaScheduler.isFolia()) {
            return new TaskWrapper(bukkitScheduler.runTaskTimer(plugin, task, initial, period));
        }
        return new TaskWrapper(regionScheduler.runAtFixedRate(plugin, location, t -> task.run(), initial, period));
    }
}
