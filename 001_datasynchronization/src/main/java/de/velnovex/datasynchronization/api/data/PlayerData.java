/*
 * Holds one player's synchronized state as opaque strings, numbers, flags, two small records and
 * maps, and converts it to and from a tree of maps and lists keyed by the K_ constants. Instances
 * are filled in one of two ways. The Builder hands every field to the protected setters in
 * build(). fromMap runs populateFromMap, which applies per-field defaults and size caps and logs
 * and skips unreadable entries. builder(PlayerData) joins the two paths: it runs the source
 * through toMap and fromMap, then copies the result into a fresh Builder, so a copy gets the same
 * normalization as stored data. Bukkit is only touched when a SerializedLocation is converted from
 * or to a live Location.
 */
package de.velnovex.datasynchronization.api.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Snapshot of a player's synchronized state: inventory, armor, off hand,
 * ender chest, experience, health, food, air, potion effects, locations,
 * flight settings, game mode, discovered recipes, persistent data,
 * attributes, statistics and module-specific data.
 *
 * <p>Use {@link #builder()} to create new instances, or
 * {@link #builder(PlayerData)} to create a modified copy.</p>
 */
public class PlayerData {

    /**
     * Shared by every instance; it only reports caps being hit and entries being skipped in
     * populateFromMap, and none of those cases throws.
     */
    private static final Logger LOGGER = Logger.getLogger("DataSync");

    /** Hard cap on deserialized list/map sizes to prevent OOM from corrupted data. */
    private static final int MAX_POTION_EFFECTS = 256;
    /**
     * These caps limit how many raw entries populateFromMap examines, not how many it keeps:
     * invalid entries inside the limit still use up a slot, so a capped result can be shorter than
     * the cap.
     */
    private static final int MAX_DISCOVERED_RECIPES = 4096;
    private static final int MAX_ATTRIBUTES = 64;
    private static final int MAX_STATISTICS = 8192;

    /* ── Map keys ────── */
    public static final String K_INVENTORY        = "inventory";
    /**
     * Each K_ constant is the key for one field in both toMap and populateFromMap; renaming one
     * makes maps written before the rename read back with that field at its default.
     */
    public static final String K_ARMOR            = "armor";
    public static final String K_OFF_HAND         = "offHand";
    public static final String K_ENDER_CHEST      = "enderChest";
    public static final String K_GAME_MODE        = "gameMode";
    public static final String K_LEVEL            = "level";
    public static final String K_EXP              = "exp";
    public static final String K_TOTAL_EXPERIENCE = "totalExperience";
    public static final String K_SCORE            = "score";
    public static final String K_HEALTH           = "health";
    public static final String K_HEALTH_SCALE     = "healthScale";
    public static final String K_FOOD_LEVEL       = "foodLevel";
    public static final String K_SATURATION       = "saturation";
    public static final String K_EXHAUSTION       = "exhaustion";
    public static final String K_REMAINING_AIR    = "remainingAir";
    public static final String K_MAXIMUM_AIR      = "maximumAir";
    public static final String K_POTION_EFFECTS   = "potionEffects";
    public static final String K_LOCATION         = "location";
    public static final String K_BED_SPAWN_LOC    = "bedSpawnLocation";
    public static final String K_ALLOW_FLIGHT     = "allowFlight";
    public static final String K_FLYING           = "flying";
    public static final String K_FLY_SPEED        = "flySpeed";
    public static final String K_WALK_SPEED       = "walkSpeed";
    /**
     * The keys from here down to K_MODULES are left out of toMap's result when their field is null
     * (and, for the three maps, also when empty), so readers must treat their absence as normal.
     */
    public static final String K_DISCOVERED_RECIPES = "discoveredRecipes";
    public static final String K_PERSISTENT_DATA  = "persistentData";
    public static final String K_ATTRIBUTES        = "attributes";
    public static final String K_STATISTICS        = "statistics";
    public static final String K_MODULES           = "modules";

    /**
     * Inventory, armor, off-hand, ender-chest and persistent-data contents are kept as strings
     * that this class never parses; it only carries them through maps and the builder.
     */
    private String inventory;
    private String armor;
    private String offHand;
    private String enderChest;
    /**
     * Stored as whatever string was supplied or read; nothing here checks it against actual game
     * modes.
     */
    private String gameMode;
    private int level;
    private float exp;
    private int totalExperience;
    private int score;
    private double health;
    /**
     * These initializers for healthScale, flySpeed and walkSpeed only show on an instance made by
     * the protected constructor and never populated, since both build() and populateFromMap assign
     * all three.
     */
    private double healthScale = 20;
    private int foodLevel;
    private float saturation;
    private float exhaustion;
    private int remainingAir;
    private int maximumAir;
    /**
     * May be null when built without effects; populateFromMap always leaves it as a non-null list,
     * possibly empty.
     */
    private List<SerializedPotionEffect> potionEffects;
    /**
     * Null means no location was set or the stored one could not be read; toMap then writes an
     * explicit null under K_LOCATION.
     */
    private SerializedLocation location;
    private SerializedLocation bedSpawnLocation;
    private boolean allowFlight;
    private boolean flying;
    private float flySpeed = 0.1f;
    private float walkSpeed = 0.2f;
    /**
     * Null and empty differ here: toMap omits a null list but writes an empty one, and
     * populateFromMap turns any present list into a new list, so an empty recipe list survives a
     * round trip as empty.
     */
    private List<String> discoveredRecipes;
    private String persistentData;
    /**
     * Unlike the recipe list, an empty attributes or statistics map is omitted by toMap and
     * therefore reads back as null.
     */
    private Map<String, Double> attributes;
    private Map<String, Long> statistics;

    /** Module-specific data keyed by module ID. */
    private Map<String, Map<String, Object>> moduleData = new HashMap<>();

    /**
     * Protected so subclasses can add fields and reuse populateFromMap; other callers get
     * instances from the Builder or fromMap, which both start from this empty instance.
     */
    protected PlayerData() {}

    /* ── Getters ────────────────────────────────────────────── */

    public String getInventory()                     { return inventory; }
    public String getArmor()                         { return armor; }
    public String getOffHand()                       { return offHand; }
    public String getEnderChest()                    { return enderChest; }
    public String getGameMode()                      { return gameMode; }
    public int getLevel()                            { return level; }
    public float getExp()                            { return exp; }
    public int getTotalExperience()                  { return totalExperience; }
    public int getScore()                            { return score; }
    public double getHealth()                        { return health; }
    public double getHealthScale()                   { return healthScale; }
    public int getFoodLevel()                        { return foodLevel; }
    public float getSaturation()                     { return saturation; }
    public float getExhaustion()                     { return exhaustion; }
    public int getRemainingAir()                     { return remainingAir; }
    public int getMaximumAir()                       { return maximumAir; }
    /**
     * The list and map getters return the field itself, not a copy, so changing what they return
     * changes this instance and any later toMap output.
     */
    public List<SerializedPotionEffect> getPotionEffects() { return potionEffects; }
    public SerializedLocation getLocation()          { return location; }
    public SerializedLocation getBedSpawnLocation()  { return bedSpawnLocation; }
    public boolean isAllowFlight()                   { return allowFlight; }
    public boolean isFlying()                        { return flying; }
    public float getFlySpeed()                       { return flySpeed; }
    public float getWalkSpeed()                      { return walkSpeed; }
    public List<String> getDiscoveredRecipes()       { return discoveredRecipes; }
    public Map<String, Double> getAttributes()       { return attributes; }
    public Map<String, Long> getStatistics()         { return statistics; }
    /** @return persistent data string, or {@code null} if not present */
    public String getPersistentData() { return persistentData; }
    /**
     * Returns module-specific data keyed by module ID.
     * The returned map is the internal reference – do not modify it.
     * Use {@link #builder(PlayerData)} to create a modified copy.
     */
    public Map<String, Map<String, Object>> getModuleData() { return moduleData != null ? moduleData : Map.of(); }
    /** Sets module-specific data; {@code null} is replaced by an empty map. */
    public void setModuleData(Map<String, Map<String, Object>> v) { this.moduleData = v != null ? v : new HashMap<>(); }

    /**
     * Setters used by {@link Builder#build()} to populate new instances.
     */
    protected void setInventory(String v)                  { inventory = v; }
    protected void setArmor(String v)                      { armor = v; }
    protected void setOffHand(String v)                    { offHand = v; }
    protected void setEnderChest(String v)                 { enderChest = v; }
    protected void setGameMode(String v)                   { gameMode = v; }
    protected void setLevel(int v)                         { level = v; }
    protected void setTotalExperience(int v)               { totalExperience = v; }
    protected void setScore(int v)                         { score = v; }
    protected void setExp(float v)                         { exp = v; }
    protected void setHealthScale(double v)                { healthScale = v; }
    protected void setHealth(double v)                     { health = v; }
    protected void setFoodLevel(int v)                     { foodLevel = v; }
    protected void setExhaustion(float v)                  { exhaustion = v; }
    protected void setSaturation(float v)                  { saturation = v; }
    protected void setRemainingAir(int v)                  { remainingAir = v; }
    protected void setMaximumAir(int v)                    { maximumAir = v; }
    /**
     * Collection setters store the caller's reference as is, so a list or map given to the Builder
     * is shared with the built instance.
     */
    protected void setPotionEffects(List<SerializedPotionEffect> v) { potionEffects = v; }
    protected void setLocation(SerializedLocation v)       { location = v; }
    protected void setBedSpawnLocation(SerializedLocation v) { bedSpawnLocation = v; }
    protected void setAllowFlight(boolean v)               { allowFlight = v; }
    protected void setFlying(boolean v)                    { flying = v; }
    protected void setFlySpeed(float v)                    { flySpeed = v; }
    protected void setWalkSpeed(float v)                   { walkSpeed = v; }
    protected void setDiscoveredRecipes(List<String> v)    { discoveredRecipes = v; }
    protected void setAttributes(Map<String, Double> v)    { attributes = v; }
    protected void setStatistics(Map<String, Long> v)      { statistics = v; }
    protected void setPersistentData(String v)             { persistentData = v; }

    /* ── Nested types ── */

    /**
     * A serialized location that stores the world name instead of a
     * {@link World} reference.
     * Resolves the world on demand via {@link SerializedLocation#toBukkit()}.
     */
    public record SerializedLocation(String world, double x, double y, double z, float yaw, float pitch) {
        /**
         * Captures the world by name only, so the record holds no World reference; the Location
         * passed in must carry a world, because its name is read directly.
         */
        public static SerializedLocation fromBukkit(Location loc) {
            return new SerializedLocation(
                    loc.getWorld().getName(),
                    loc.getX(), loc.getY(), loc.getZ(),
                    loc.getYaw(), loc.getPitch());
        }

        /**
         * Returns null rather than throwing when no loaded world has the stored name, so every
         * caller must check the result before using it.
         */
        public Location toBukkit() {
            World w = Bukkit.getWorld(world);
            if (w == null) return null; // World not (yet) loaded
            return new Location(w, x, y, z, yaw, pitch);
        }

        /* ── Serialization helpers ───────────────────────────── */

        public Map<String, Object> toMap() {
            // Coordinates go in as boxed Double and yaw and pitch as Float, matching the record
            // components; these keys must stay in step with fromMap below.
            Map<String, Object> map = new HashMap<>();
            map.put("world", world);
            map.put("x",     x);
            map.put("y",     y);
            map.put("z",     z);
            map.put("yaw",   yaw);
            map.put("pitch", pitch);
            return map;
        }

        /** @throws IllegalArgumentException if {@code world} is missing from map */
        public static SerializedLocation fromMap(Map<String, Object> map) {
            // A world value that is not a String makes this cast throw ClassCastException;
            // populateFromMap catches that as well as the missing-world case and leaves the
            // location unchanged.
            String w = (String) map.get("world");
            if (w == null) throw new IllegalArgumentException("Missing 'world' in location data");
            // Only the world is required; missing values fall back to x 0, y 64, z 0 and zero
            // rotation. For example {"world": "lobby", "x": 5} yields ("lobby", 5, 64, 0, 0, 0).
            return new SerializedLocation(
                    w,
                    MapUtil.getDouble(map, "x", 0),
                    MapUtil.getDouble(map, "y", 64),
                    MapUtil.getDouble(map, "z", 0),
                    MapUtil.getFloat(map, "yaw", 0),
                    MapUtil.getFloat(map, "pitch", 0));
        }
    }

    /**
     * Serializable representation of a potion effect.
     */
    public record SerializedPotionEffect(String type, int duration, int amplifier, boolean ambient, boolean particles) {

        /* ── Serialization helpers ───────────────────────────── */

        public Map<String, Object> toMap() {
            // Produces one element of the K_POTION_EFFECTS list written by PlayerData.toMap; the
            // keys must match those read in fromMap below.
            Map<String, Object> map = new HashMap<>();
            map.put("type",      type);
            map.put("duration",  duration);
            map.put("amplifier", amplifier);
            map.put("ambient",   ambient);
            map.put("particles", particles);
            return map;
        }

        /** @throws IllegalArgumentException if {@code type} is missing from map */
        public static SerializedPotionEffect fromMap(Map<String, Object> map) {
            // Only the type is required; a non-String type throws ClassCastException, which
            // populateFromMap catches per entry, so one bad effect does not lose the others.
            String t = (String) map.get("type");
            if (t == null) throw new IllegalArgumentException("Missing 'type' in potion effect data");
            // Defaults are duration 200, amplifier 0, not ambient, particles shown; e.g. {"type":
            // "speed"} becomes ("speed", 200, 0, false, true).
            return new SerializedPotionEffect(
                    t,
                    MapUtil.getInt(map, "duration", 200),
                    MapUtil.getInt(map, "amplifier", 0),
                    MapUtil.getBoolean(map, "ambient", false),
                    MapUtil.getBoolean(map, "particles", true));
        }
    }

    /* ── toMap ───────────────────────────────────────────────── */

    /**
     * Serializes this PlayerData into a plain {@code Map} tree
     * of {@code String}, {@code int}, {@code float}, {@code double},
     * {@code boolean}, {@code List}, and {@code Map} values.
     */
    public Map<String, Object> toMap() {
        // A HashMap is used because it accepts null values, which are stored here for absent
        // strings and locations.
        Map<String, Object> map = new HashMap<>();

        // The five string fields and all primitives are written unconditionally, nulls and zeros
        // included, so these keys are always present in the result.
        map.put(K_INVENTORY,          inventory);
        map.put(K_ARMOR,              armor);
        map.put(K_OFF_HAND,           offHand);
        map.put(K_ENDER_CHEST,        enderChest);
        map.put(K_GAME_MODE,          gameMode);
        map.put(K_LEVEL,              level);
        map.put(K_EXP,                exp);
        map.put(K_TOTAL_EXPERIENCE,   totalExperience);
        map.put(K_SCORE,              score);
        map.put(K_HEALTH,             health);
        map.put(K_HEALTH_SCALE,       healthScale);
        map.put(K_FOOD_LEVEL,         foodLevel);
        map.put(K_SATURATION,         saturation);
        map.put(K_EXHAUSTION,         exhaustion);
        map.put(K_REMAINING_AIR,      remainingAir);
        map.put(K_MAXIMUM_AIR,        maximumAir);

        // potionEffects (always write – empty list when null)
        List<Map<String, Object>> effects = new ArrayList<>();
        // A null effect list and an empty one serialize identically, so after a round trip both
        // come back as an empty list.
        if (potionEffects != null) {
            for (SerializedPotionEffect e : potionEffects) {
                // Each element is a fresh map from the record, so the written list shares no
                // objects with potionEffects.
                effects.add(e.toMap());
            }
        }
        map.put(K_POTION_EFFECTS, effects);

        // Unlike the optional keys further down, a missing location is kept as an explicit null
        // value rather than being left out.
        map.put(K_LOCATION,       location != null ? location.toMap() : null);
        map.put(K_BED_SPAWN_LOC,  bedSpawnLocation != null ? bedSpawnLocation.toMap() : null);
        map.put(K_ALLOW_FLIGHT,   allowFlight);
        map.put(K_FLYING,         flying);
        map.put(K_FLY_SPEED,      flySpeed);
        map.put(K_WALK_SPEED,     walkSpeed);

        // discoveredRecipes (omitted when null)
        if (discoveredRecipes != null) {
            // Copied so that later changes to discoveredRecipes do not alter the returned map, and
            // the reverse.
            map.put(K_DISCOVERED_RECIPES, new ArrayList<>(discoveredRecipes));
        }

        // persistentData (omitted when null)
        if (persistentData != null) {
            map.put(K_PERSISTENT_DATA, persistentData);
        }

        // attributes (omitted when null or empty)
        if (attributes != null && !attributes.isEmpty()) {
            // A one-level copy suffices because the keys and values are immutable String, Double
            // and Long objects.
            map.put(K_ATTRIBUTES, new HashMap<>(attributes));
        }

        // statistics (omitted when null or empty)
        if (statistics != null && !statistics.isEmpty()) {
            map.put(K_STATISTICS, new HashMap<>(statistics));
        }

        // module data (omitted when null or empty)
        if (moduleData != null && !moduleData.isEmpty()) {
            // The helper copies the outer map and each module's inner map, but not the values
            // inside the inner maps, so mutable values such as nested lists stay shared with
            // moduleData.
            map.put(K_MODULES, deepCopyModuleData(moduleData));
        }

        // The result can be passed straight back to fromMap; builder(PlayerData) relies on exactly
        // that round trip.
        return map;
    }

    /**
     * Creates a deep copy of the module-data structure so that later
     * mutations on the source do not affect the serialized snapshot.
     */
    private static Map<String, Map<String, Object>> deepCopyModuleData(
            Map<String, Map<String, Object>> source) {
        // Sized from the source; every inner map must be non-null, because it is handed directly
        // to the HashMap copy constructor.
        Map<String, Map<String, Object>> copy = new HashMap<>(source.size());
        for (Map.Entry<String, Map<String, Object>> entry : source.entrySet()) {
            copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        return copy;
    }

    /* ── fromMap ─────────────────────────────────────────────── */

    /**
     * Restores a PlayerData instance from a plain {@code Map} tree.
     */
    public static PlayerData fromMap(Map<String, Object> map) {
        // Always creates a base PlayerData, so a subclass with extra fields must construct itself
        // and call populateFromMap.
        PlayerData data = new PlayerData();
        data.populateFromMap(map);
        return data;
    }

    /**
     * Fills this instance's fields from a deserialized map.
     * Used by {@link #fromMap(Map)} internally.
     */
    protected void populateFromMap(Map<String, Object> map) {
        inventory  = MapUtil.getString(map, K_INVENTORY);
        armor      = MapUtil.getString(map, K_ARMOR);
        offHand    = MapUtil.getString(map, K_OFF_HAND);
        enderChest = MapUtil.getString(map, K_ENDER_CHEST);
        gameMode   = MapUtil.getString(map, K_GAME_MODE);
        // Numeric fallbacks such as health 20, food 20, saturation 5 and 300 air match the
        // Builder's field defaults, so a missing key reads the same as a builder field that was
        // never set.
        level      = MapUtil.getInt(map, K_LEVEL, 0);
        exp        = MapUtil.getFloat(map, K_EXP, 0);
        totalExperience = MapUtil.getInt(map, K_TOTAL_EXPERIENCE, 0);
        score      = MapUtil.getInt(map, K_SCORE, 0);
        health     = MapUtil.getDouble(map, K_HEALTH, 20);
        healthScale = MapUtil.getDouble(map, K_HEALTH_SCALE, 20.0);
        foodLevel  = MapUtil.getInt(map, K_FOOD_LEVEL, 20);
        saturation = MapUtil.getFloat(map, K_SATURATION, 5);
        exhaustion = MapUtil.getFloat(map, K_EXHAUSTION, 0);
        remainingAir = MapUtil.getInt(map, K_REMAINING_AIR, 300);
        maximumAir = MapUtil.getInt(map, K_MAXIMUM_AIR, 300);

        // Potion effects with DoS cap
        potionEffects = new ArrayList<>();
        // potionEffects has just been reset, so a missing or unreadable K_POTION_EFFECTS entry
        // still leaves an empty list rather than null or an earlier value.
        List<?> effectsList = MapUtil.getList(map, K_POTION_EFFECTS);
        if (effectsList != null) {
            // Oversized input is logged once and truncated, not rejected; e.g. 300 stored effects
            // produce one warning and only the first 256 are parsed.
            if (effectsList.size() > MAX_POTION_EFFECTS) {
                LOGGER.warning("Potion-effects list has " + effectsList.size()
                    + " entries (cap: " + MAX_POTION_EFFECTS + "); truncating.");
            }
            int limit = Math.min(effectsList.size(), MAX_POTION_EFFECTS);
            for (int i = 0; i < limit; i++) {
                // Elements for which castMap returns null are skipped without a warning, yet still
                // count toward the limit.
                Map<String, Object> entry = MapUtil.castMap(effectsList.get(i));
                if (entry != null) {
                    // The try sits inside the loop so a corrupt entry is logged and skipped while
                    // the following entries are still read.
                    try {
                        potionEffects.add(SerializedPotionEffect.fromMap(entry));
                    } catch (Exception e) {
                        LOGGER.warning("Skipping corrupt potion effect entry during deserialization: " + e.getMessage());
                    }
                }
            }
        }

        // Location
        Map<String, Object> locMap = MapUtil.getMap(map, K_LOCATION);
        // A failure leaves the field unchanged (null on a fresh instance) instead of aborting the
        // whole load; the bed spawn location below is handled the same way, independently of this
        // one.
        if (locMap != null) {
            try {
                location = SerializedLocation.fromMap(locMap);
            } catch (Exception e) {
                LOGGER.warning("Failed to deserialize player location: " + e.getMessage());
            }
        }

        Map<String, Object> bedMap = MapUtil.getMap(map, K_BED_SPAWN_LOC);
        if (bedMap != null) {
            try {
                bedSpawnLocation = SerializedLocation.fromMap(bedMap);
            } catch (Exception e) {
                LOGGER.warning("Failed to deserialize bed spawn location: " + e.getMessage());
            }
        }

        allowFlight = MapUtil.getBoolean(map, K_ALLOW_FLIGHT, false);
        flying      = MapUtil.getBoolean(map, K_FLYING, false);
        // The speed defaults of 0.1 and 0.2 match the field initializers and the Builder.
        flySpeed    = MapUtil.getFloat(map, K_FLY_SPEED, 0.1f);
        walkSpeed   = MapUtil.getFloat(map, K_WALK_SPEED, 0.2f);

        // Discovered recipes – defensive cap + defensive copy
        List<?> rawList = MapUtil.getList(map, K_DISCOVERED_RECIPES);
        // An absent list leaves discoveredRecipes untouched, while a present one, even if empty,
        // yields a new list.
        if (rawList != null) {
            if (rawList.size() > MAX_DISCOVERED_RECIPES) {
                LOGGER.warning("Recipe-book list has " + rawList.size()
                    + " entries (cap: " + MAX_DISCOVERED_RECIPES + "); truncating.");
            }
            // The limit counts raw entries, so non-String entries among the first 4096 are dropped
            // and still use up the cap; e.g. 4100 entries with 10 numbers among the first 4096
            // give 4086 recipes.
            int limit = Math.min(rawList.size(), MAX_DISCOVERED_RECIPES);
            List<String> recipes = new ArrayList<>(limit);
            for (int i = 0; i < limit; i++) {
                if (rawList.get(i) instanceof String s) {
                    recipes.add(s);
                }
            }
            discoveredRecipes = recipes;
        }

        // Persistent data (may be null)
        String pdc = MapUtil.getString(map, K_PERSISTENT_DATA);
        // Assigned only when present, so an instance that already held persistent data keeps it
        // when the key is missing; a fresh one stays null.
        if (pdc != null) persistentData = pdc;

        // Attributes (may be null or empty)
        Object attrsObj = map.get(K_ATTRIBUTES);
        // Read through a pattern match so that key and value types can be checked entry by entry;
        // a value that is not a map is ignored and attributes stays as it was.
        if (attrsObj instanceof Map<?, ?> rawAttrs) {
            if (rawAttrs.size() > MAX_ATTRIBUTES) {
                LOGGER.warning("Attributes map has " + rawAttrs.size()
                    + " entries (cap: " + MAX_ATTRIBUTES + "); truncating.");
            }
            // The initial capacity is clamped as well, so a huge stored map cannot force a huge
            // allocation here.
            Map<String, Double> attrs = new HashMap<>(Math.min(rawAttrs.size(), MAX_ATTRIBUTES));
            int remaining = MAX_ATTRIBUTES;
            for (Map.Entry<?, ?> e : rawAttrs.entrySet()) {
                // remaining starts at the cap and drops for every entry, valid or not: with 64,
                // entries 1 to 64 see 64 down to 1 and pass, and the 65th sees 0 and ends the
                // loop. Which entries survive depends on the source map's iteration order.
                if (remaining-- <= 0) break;
                // Any Number is accepted and converted with doubleValue, so an Integer 4 becomes
                // 4.0; entries with other key or value types are dropped.
                if (e.getKey() instanceof String k && e.getValue() instanceof Number n) {
                    attrs.put(k, n.doubleValue());
                }
            }
            attributes = attrs;
        }

        // Statistics (may be null or empty)
        Object statsObj = map.get(K_STATISTICS);
        if (statsObj instanceof Map<?, ?> rawStats) {
            if (rawStats.size() > MAX_STATISTICS) {
                LOGGER.warning("Statistics map has " + rawStats.size()
                    + " entries (cap: " + MAX_STATISTICS + "); truncating.");
            }
            Map<String, Long> stats = new HashMap<>(Math.min(rawStats.size(), MAX_STATISTICS));
            int remaining = MAX_STATISTICS;
            for (Map.Entry<?, ?> e : rawStats.entrySet()) {
                // Same counting as for attributes, with at most 8192 entries examined.
                if (remaining-- <= 0) break;
                if (e.getKey() instanceof String k && e.getValue() instanceof Number n) {
                    // longValue truncates fractional numbers, so a stored 12.9 becomes 12.
                    stats.put(k, n.longValue());
                }
            }
            statistics = stats;
        }

        // Module data (may be null or empty)
        Map<String, Object> modulesRaw = MapUtil.getMap(map, K_MODULES);
        // An unreadable module map is logged and skipped as a whole, leaving moduleData as it was,
        // which is the empty map on a fresh instance.
        if (modulesRaw != null) {
            try {
                Map<String, Map<String, Object>> modules = new HashMap<>(modulesRaw.size());
                for (Map.Entry<String, Object> e : modulesRaw.entrySet()) {
                    // Modules whose value castMap does not return as a map are dropped one at a
                    // time without a warning.
                    Map<String, Object> inner = MapUtil.castMap(e.getValue());
                    if (inner != null) {
                        modules.put(e.getKey(), inner);
                    }
                }
                // Copied again so moduleData holds its own outer and inner maps, whatever castMap
                // returned.
                moduleData = deepCopyModuleData(modules);
            } catch (Exception e) {
                LOGGER.warning("Failed to deserialize module data: " + e.getMessage());
            }
        }
    }

    /* ── Builder ──────────────────────────────────────────────── */

    public static Builder builder() {
        // Every field starts at the Builder's defaults, such as health 20 and 300 air, and keeps
        // them unless set.
        return new Builder();
    }

    /**
     * Creates a {@link Builder} pre-populated with the same values as the
     * given {@code PlayerData}. The source instance is copied via
     * {@link #toMap()} + {@link #fromMap(Map)}.
     */
    public static Builder builder(PlayerData source) {
        // The round trip gives the builder lists, maps and records not shared with source (apart
        // from values inside module maps). It also applies fromMap's rules: null potion effects
        // become an empty list, empty attribute or statistic maps become null, and unreadable or
        // over-cap entries are dropped.
        PlayerData copy = PlayerData.fromMap(source.toMap());
        Builder b = new Builder();
        b.inventory = copy.inventory;
        b.armor = copy.armor;
        b.offHand = copy.offHand;
        b.enderChest = copy.enderChest;
        b.gameMode = copy.gameMode;
        b.level = copy.level;
        b.exp = copy.exp;
        b.totalExperience = copy.totalExperience;
        b.score = copy.score;
        b.health = copy.health;
        b.healthScale = copy.healthScale;
        b.foodLevel = copy.foodLevel;
        b.saturation = copy.saturation;
        b.exhaustion = copy.exhaustion;
        b.remainingAir = copy.remainingAir;
        b.maximumAir = copy.maximumAir;
        // These references belong only to the throwaway copy, so passing them to the builder
        // cannot affect source.
        b.potionEffects = copy.potionEffects;
        b.location = copy.location;
        b.bedSpawnLocation = copy.bedSpawnLocation;
        b.allowFlight = copy.allowFlight;
        b.flying = copy.flying;
        b.flySpeed = copy.flySpeed;
        b.walkSpeed = copy.walkSpeed;
        b.discoveredRecipes = copy.discoveredRecipes;
        b.persistentData = copy.persistentData;
        b.attributes = copy.attributes;
        b.statistics = copy.statistics;
        // A non-null map matters here because moduleData(String, Map) puts into this map directly.
        b.moduleData = copy.moduleData != null ? copy.moduleData : new HashMap<>();
        return b;
    }

    /**
     * A mutable builder that holds no locks; each setter returns this for chaining. build() can be
     * called repeatedly, and each call creates a new PlayerData that shares the builder's current
     * list and map references.
     */
    public static final class Builder {
        private String inventory;
        private String armor;
        private String offHand;
        private String enderChest;
        private String gameMode;
        private int level;
        private float exp;
        private int totalExperience;
        private int score;
        /**
         * These defaults mirror populateFromMap's fallbacks, so a bare built instance and one read
         * from an empty map have the same numbers and flags.
         */
        private double health = 20;
        private double healthScale = 20;
        private int foodLevel = 20;
        private float saturation = 5;
        private float exhaustion;
        private int remainingAir = 300;
        private int maximumAir = 300;
        /**
         * Left null unless set, and build() passes that null through, whereas populateFromMap
         * always supplies a list.
         */
        private List<SerializedPotionEffect> potionEffects;
        private SerializedLocation location;
        private SerializedLocation bedSpawnLocation;
        private boolean allowFlight;
        private boolean flying;
        private float flySpeed = 0.1f;
        private float walkSpeed = 0.2f;
        private List<String> discoveredRecipes;
        private String persistentData;
        private Map<String, Double> attributes;
        private Map<String, Long> statistics;
        /**
         * Starts as an empty HashMap so the single-module overload can add to it at once. After
         * the whole-map overload, single-module calls write into the caller's map, which must then
         * be mutable.
         */
        private Map<String, Map<String, Object>> moduleData = new HashMap<>();

        /**
         * Private, so Builder instances come only from the two builder() factory methods.
         */
        private Builder() {}

        public Builder inventory(String inventory) { this.inventory = inventory; return this; }
        public Builder armor(String armor) { this.armor = armor; return this; }
        public Builder offHand(String offHand) { this.offHand = offHand; return this; }
        public Builder enderChest(String enderChest) { this.enderChest = enderChest; return this; }
        public Builder gameMode(String gameMode) { this.gameMode = gameMode; return this; }
        public Builder level(int level) { this.level = level; return this; }
        public Builder exp(float exp) { this.exp = exp; return this; }
        public Builder totalExperience(int totalExperience) { this.totalExperience = totalExperience; return this; }
        public Builder score(int score) { this.score = score; return this; }
        public Builder health(double health) { this.health = health; return this; }
        public Builder healthScale(double healthScale) { this.healthScale = healthScale; return this; }
        public Builder foodLevel(int foodLevel) { this.foodLevel = foodLevel; return this; }
        public Builder saturation(float saturation) { this.saturation = saturation; return this; }
        public Builder exhaustion(float exhaustion) { this.exhaustion = exhaustion; return this; }
        public Builder remainingAir(int remainingAir) { this.remainingAir = remainingAir; return this; }
        public Builder maximumAir(int maximumAir) { this.maximumAir = maximumAir; return this; }
        /**
         * Stores the caller's list without copying; the built PlayerData will hold this same list.
         */
        public Builder potionEffects(List<SerializedPotionEffect> potionEffects) { this.potionEffects = potionEffects; return this; }
        public Builder location(SerializedLocation location) { this.location = location; return this; }
        public Builder bedSpawnLocation(SerializedLocation bedSpawnLocation) { this.bedSpawnLocation = bedSpawnLocation; return this; }
        public Builder allowFlight(boolean allowFlight) { this.allowFlight = allowFlight; return this; }
        public Builder flying(boolean flying) { this.flying = flying; return this; }
        public Builder flySpeed(float flySpeed) { this.flySpeed = flySpeed; return this; }
        public Builder walkSpeed(float walkSpeed) { this.walkSpeed = walkSpeed; return this; }
        public Builder discoveredRecipes(List<String> discoveredRecipes) { this.discoveredRecipes = discoveredRecipes; return this; }
        public Builder persistentData(String persistentData) { this.persistentData = persistentData; return this; }
        public Builder attributes(Map<String, Double> attributes) { this.attributes = attributes; return this; }
        public Builder statistics(Map<String, Long> statistics) { this.statistics = statistics; return this; }
        /** Sets all module-specific data. */
        public Builder moduleData(Map<String, Map<String, Object>> moduleData) { this.moduleData = moduleData; return this; }
        /** Sets module-specific data for a single module. */
        public Builder moduleData(String moduleId, Map<String, Object> data) { this.moduleData.put(moduleId, data); return this; }

        /**
         * Every field goes through a protected setter, nulls included; only setModuleData changes
         * its input, turning null into an empty map, so a null given to moduleData(Map) still
         * builds.
         */
        public PlayerData build() {
            PlayerData data = new PlayerData();
            data.setInventory(inventory);
            data.setArmor(armor);
            data.setOffHand(offHand);
            data.setEnderChest(enderChest);
            data.setGameMode(gameMode);
            data.setLevel(level);
            data.setExp(exp);
            data.setTotalExperience(totalExperience);
            data.setScore(score);
            data.setHealth(health);
            data.setHealthScale(healthScale);
            data.setFoodLevel(foodLevel);
            data.setSaturation(saturation);
            data.setExhaustion(exhaustion);
            data.setRemainingAir(remainingAir);
            data.setMaximumAir(maximumAir);
            data.setPotionEffects(potionEffects);
            data.setLocation(location);
            data.setBedSpawnLocation(bedSpawnLocation);
            data.setAllowFlight(allowFlight);
            data.setFlying(flying);
            data.setFlySpeed(flySpeed);
            data.setWalkSpeed(walkSpeed);
            data.setDiscoveredRecipes(discoveredRecipes);
            data.setPersistentData(persistentData);
            data.setAttributes(attributes);
            data.setStatistics(statistics);
            data.setModuleData(moduleData);
            return data;
        }
    }
}
