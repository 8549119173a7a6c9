package de.velnovex.datasynchronization.scheduler;

import de.velnovex.datasynchronization.api.annotation.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Per-entity scheduler. Each {@link Entity} owns its own scheduler that exists only
 * while the entity is alive; on Folia the retired callback fires when the entity is
 * removed. On Bukkit the plugin scheduler is used and retired is ignored.
 */
public final class EntityScheduler {

    /**
     * Null on Folia. Every method returns through the entity-scheduler branch there before using
     * this field.
     */
    private final BukkitScheduler bukkitScheduler = FoliaScheduler.isFolia() ? null : Bukkit.getScheduler();

    EntityScheduler() {}

    @SuppressWarnings("deprecation")
    public TaskWrapper run(Entity entity, Plugin plugin, Runnable task, @Nullable Runnable retired) {
        if (!FoliaScheduler.isFolia()) {
            // On Bukkit the task runs on the main thread regardless of the entity, and retired
            // never fires.
            return new TaskWrapper(bukkitScheduler.runTask(plugin, task));
        }
        return new TaskWrapper(entity.getScheduler().run(plugin, o -> task.run(), retired));
    }

    @SuppressWarnings("deprecation")
    public TaskWrapper runDelayed(Entity entity, Plugin plugin, Runnable task, @Nullable Runnable retired, long delayTicks) {
        // The delay is kept at one tick or more on both platforms.
        final long delay = Math.max(1, delayTicks);
        if (!FoliaScheduler.isFolia()) {
            return new TaskWrapper(bukkitScheduler.runTaskLater(plugin, task, delay));
        }
        return new TaskWrapper(entity.getScheduler().runDelayed(plugin, o -> task.run(), retired, delay));
    }

    @SuppressWarnings("deprecation")
    public TaskWrapper runAtFixedRate(Entity entity, Plugin plugin, Runnable task, @Nullable Runnable retired,
                                      long initialDelayTicks, long periodTicks) {
        // Both values are clamped to at least one tick, in the same units on both paths.
        final long initial = Math.max(1, initialDelayTicks);
        final long period = Math.max(1, periodTicks);
        if (!FoliaScheduler.isFolia()) {
            return new TaskWrapper(bukkitScheduler.runTaskTimer(plugin, task, initial, period));
        }
        return new TaskWrapper(entity.getScheduler().runAtFixedRate(plugin, o -> task.run(), retired, initial, period));
    }
}
