// Part of the stand-in server (implements the Paper server API).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;

/**
 * The statistics of one player: untyped ones, per material and per entity type, checked as
 * Bukkit checks them.
 */
public final class StandInStatistics {

    private final Map<String, Integer> values = new ConcurrentHashMap<>();

    public int get(Statistic statistic) {
        return values.getOrDefault(untyped(statistic), 0);
    }

    public int get(Statistic statistic, Material material) {
        return values.getOrDefault(perMaterial(statistic, material), 0);
    }

    public int get(Statistic statistic, EntityType entityType) {
        return values.getOrDefault(perEntity(statistic, entityType), 0);
    }

    public void set(Statistic statistic, int value) {
        put(untyped(statistic), value);
    }

    public void set(Statistic statistic, Material material, int value) {
        put(perMaterial(statistic, material), value);
    }

    public void set(Statistic statistic, EntityType entityType, int value) {
        put(perEntity(statistic, entityType), value);
    }

    private void put(String key, int value) {
        if (value < 0) throw new IllegalArgumentException("Value must be greater than or equal to 0");
        values.put(key, value);
    }

    private static String untyped(Statistic statistic) {
        if (statistic == null) throw new IllegalArgumentException("Statistic cannot be null");
        if (statistic.getType() != Statistic.Type.UNTYPED) {
            throw new IllegalArgumentException("Must supply additional parameter for this statistic");
        }
        return statistic.name();
    }

    private static String perMaterial(Statistic statistic, Material material) {
        if (statistic == null || material == null) throw new IllegalArgumentException("Statistic and Material cannot be null");
        Statistic.Type type = statistic.getType();
        if (type != Statistic.Type.BLOCK && type != Statistic.Type.ITEM) {
            throw new IllegalArgumentException("This statistic does not take a Material parameter");
        }
        // The stub accepts a material when isBlock or isItem matches the statistic type; the
        // server instead looks up the game's own statistic for that material and throws only when
        // none is found, so a few materials may be accepted or rejected differently.
        if (type == Statistic.Type.BLOCK ? !material.isBlock() : !material.isItem()) {
            throw new IllegalArgumentException("The supplied Material " + material + " does not have a corresponding statistic");
        }
        return statistic.name() + "/" + material.name();
    }

    private static String perEntity(Statistic statistic, EntityType entityType) {
        if (statistic == null || entityType == null) throw new IllegalArgumentException("Statistic and EntityType cannot be null");
        if (statistic.getType() != Statistic.Type.ENTITY) {
            throw new IllegalArgumentException("This statistic does not take an EntityType parameter");
        }
        if (entityType == EntityType.UNKNOWN) {
            throw new IllegalArgumentException("The supplied EntityType " + entityType + " does not have a corresponding statistic");
        }
        return statistic.name() + "/" + entityType.name();
    }
}
