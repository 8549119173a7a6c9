// Stand-in for the Paper server API.
package org.bukkit;

/**
 * A loaded world. The stand-in keeps no blocks, only the identity of the world.
 */
public interface World {

    String getName();

    /** Where players appear who have no other location. */
    Location getSpawnLocation();
}
