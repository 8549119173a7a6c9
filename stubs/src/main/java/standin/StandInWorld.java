// Part of the stand-in server (implements the Paper server API).
package standin;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A world with a name and a spawn point at (0.5, 64, 0.5). It holds no
 * blocks.
 */
public final class StandInWorld implements World {

    private final String name;

    public StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
