package de.velnovex.datasynchronization.scheduler;

import de.velnovex.datasynchronization.api.annotation.Nullable;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.scheduler.BukkitTask;

/**
 * Platform-neutral handle for a task scheduled through {@link FoliaScheduler}: a Bukkit task on
 * Paper/Spigot, a {@link ScheduledTask} on Folia. The handle may be empty, since Folia's entity
 * scheduler returns null when the entity is already retired.
 */
public final class TaskWrapper {

    private final @Nullable BukkitTask bukkitTask;
    private final @Nullable ScheduledTask foliaTask;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public TaskWrapper(@Nullable BukkitTask bukkitTask) {
        this.bukkitTask = bukkitTask;
        this.foliaTask = null;
    }

    public TaskWrapper(@Nullable ScheduledTask foliaTask) {
        this.bukkitTask = null;
        this.foliaTask = foliaTask;
    }

    /**
     * Cancels the task. Idempotent and never throws, so it can be called from inside the task
     * itself or while shutting down.
     */
    public void cancel() {
        if (!cancelled.compareAndSet(false, true)) return;
        try {
            if (bukkitTask != null) bukkitTask.cancel();
            if (foliaTask != null) foliaTask.cancel();
        } catch (Throwable ignored) {
            // The scheduler may already be shut down on plugin disable; nothing is left to stop.
        }
    }
}
