// Stand-in for the Paper server API.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * An entity in a world.
 */
public interface Entity extends CommandSender, PersistentDataHolder {

    /** A copy of the entity's location. */
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    /**
     * Paper: moves the entity; the future completes with true once it is there.
     */
    CompletableFuture<Boolean> teleportAsync(Location location);

    /** Paper/Folia: the scheduler whose tasks follow this entity. */
    EntityScheduler getScheduler();
}
