/*
 * Catalogue of player stats that the stat editor can change, one record per stat: a chest slot, a
 * stat key, the icon material, a display name, a value type, bounds, a small and a large
 * increment, and a default value. STATS is a fixed list of sixteen entries whose slots all fit a
 * 54-slot chest. bySlot maps a clicked slot back to its entry. GAME_MODE_CYCLE gives the order in
 * which game-mode names are stepped through.
 */
package de.velnovex.datasynchronization.edit;

import java.util.List;

import org.bukkit.Material;

/**
 * Static catalogue of stats the in-GUI stat editor exposes. Every entry has
 * its own bounds and increment steps.
 *
 * <p>Display {@code slot} indices fit a 54-slot chest.
 */
public record StatDef(
        int slot,
        String key,
        Material material,
        String displayName,
        Type type,
        double minValue,
        double maxValue,
        double smallStep,
        double largeStep,
        Object defaultValue) {

    /**
     * Value kinds a stat can have; in STATS every BOOLEAN and GAME_MODE entry has zero for its
     * minimum, maximum and both steps, so those four numbers carry meaning only for the numeric
     * kinds.
     */
    public enum Type {
        INTEGER,
        FLOAT,
        DOUBLE,
        BOOLEAN,
        GAME_MODE
    }

    /**
     * Game-mode cycle order used by the stat editor.
     */
    public static final List<String> GAME_MODE_CYCLE = List.of(
            "SURVIVAL", "CREATIVE", "ADVENTURE", "SPECTATOR");

    /**
     * Curated stat catalogue, looked up by its {@code slot} field.
     */
    public static final List<StatDef> STATS = List.of(
            new StatDef(0,  "gameMode",          Material.GRASS_BLOCK, "Game Mode",    Type.GAME_MODE, 0, 0, 0, 0, "SURVIVAL"),
            new StatDef(2,  "allowFlight",       Material.ELYTRA,      "Allow Flight", Type.BOOLEAN,   0, 0, 0, 0, false),
            new StatDef(3,  "flying",            Material.FEATHER,     "Flying",       Type.BOOLEAN,   0, 0, 0, 0, false),

            new StatDef(9,  "health",            Material.REDSTONE,    "Health",       Type.DOUBLE,    0, 1024, 0.5, 5, 20.0d),
            new StatDef(11, "foodLevel",         Material.COOKED_BEEF, "Food Level",   Type.INTEGER,   0, 20, 1, 5, 20),
            new StatDef(12, "saturation",        Material.GOLDEN_APPLE,"Saturation",   Type.FLOAT,     0, 20, 0.5, 5, 5.0d),
            new StatDef(13, "exhaustion",        Material.BONE,        "Exhaustion",   Type.FLOAT,     0, 40, 0.5, 5, 0.0d),
            new StatDef(15, "remainingAir",      Material.KELP,        "Remaining Air",Type.INTEGER,  -20, 1000, 10, 100, 300),
            new StatDef(16, "maximumAir",        Material.SEAGRASS,    "Maximum Air",  Type.INTEGER,   0, 1000, 10, 100, 300),

            new StatDef(18, "level",             Material.EXPERIENCE_BOTTLE, "XP Level",  Type.INTEGER, 0, 21863, 1, 10, 0),
            new StatDef(20, "exp",               Material.GLASS_BOTTLE,      "XP Progress", Type.FLOAT,  0, 1, 0.05, 0.25, 0.0d),
            new StatDef(22, "totalExperience",   Material.BOOK,              "Total XP",   Type.INTEGER, 0, Integer.MAX_VALUE, 100, 1_000, 0),
            new StatDef(24, "score",             Material.EMERALD,           "Score",      Type.INTEGER, 0, Integer.MAX_VALUE, 10,  100, 0),

            new StatDef(27, "healthScale",       Material.HEART_OF_THE_SEA,  "Health Scale",  Type.DOUBLE,  1, 1024, 0.5, 5, 20.0d),
            new StatDef(29, "flySpeed",          Material.FIREWORK_ROCKET,   "Fly Speed",     Type.FLOAT,  -1, 1, 0.05, 0.25, 0.1f),
            new StatDef(31, "walkSpeed",         Material.LEATHER_BOOTS,     "Walk Speed",    Type.FLOAT,  -1, 1, 0.05, 0.25, 0.2f)
    );

    /** Returns the stat shown at the given slot, or null if there is none. */
    public static StatDef bySlot(int slot) {
        // Linear scan over the sixteen entries; their slots are all distinct, so at most one can
        // match, e.g. bySlot(12) returns the saturation entry.
        for (StatDef def : STATS) {
            if (def.slot == slot) return def;
        }
        // Any slot without an entry, such as 1, 4 or anything above 31, yields null, so callers
        // must check the result before use.
        return null;
    }
}
