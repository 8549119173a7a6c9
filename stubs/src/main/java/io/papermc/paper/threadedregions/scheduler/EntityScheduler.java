// Stand-in for the Paper server API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Folia's scheduler of one entity; delays in ticks. When the entity is removed before a run,
 * the task is dropped and {@code retired} runs instead (if given).
 */
public interface EntityScheduler {

    /** @return the task, or null if the entity is already removed */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                 long initialDelayTicks, long periodTicks);
}
