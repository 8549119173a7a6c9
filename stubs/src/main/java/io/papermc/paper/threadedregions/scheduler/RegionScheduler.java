// Stand-in for the Paper server API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Folia's scheduler for the region that owns a location; delays in ticks. */
public interface RegionScheduler {

    void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run);

    void execute(Plugin plugin, Location location, Runnable run);

    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                 long initialDelayTicks, long periodTicks);
}
