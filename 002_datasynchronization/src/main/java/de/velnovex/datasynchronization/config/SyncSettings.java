/*
 * Holds seventeen on/off flags, one for each part of a player's state that can be synced. The
 * constructor sets them all and matching getters read them. all() builds the default set. With
 * only final fields and no setters, an instance never changes after it is built.
 */
package de.velnovex.datasynchronization.config;

/**
 * Which sections of a player's state are captured and applied, from the {@code sync-data}
 * section of config.yml. Immutable.
 */
public final class SyncSettings {

    private final boolean inventory;
    private final boolean armor;
    private final boolean offHand;
    private final boolean enderChest;
    private final boolean gamemode;
    private final boolean experience;
    private final boolean health;
    private final boolean food;
    private final boolean air;
    private final boolean potionEffects;
    private final boolean location;
    private final boolean bedSpawn;
    private final boolean flight;
    private final boolean recipeBook;
    private final boolean persistentData;
    private final boolean attributes;
    /**
     * The only flag that all() switches off.
     */
    private final boolean statistics;

    /**
     * All parameters are booleans passed by position, so two swapped arguments still compile. The
     * order matches the field order, with statistics last.
     */
    public SyncSettings(boolean inventory, boolean armor, boolean offHand, boolean enderChest,
                        boolean gamemode, boolean experience, boolean health, boolean food,
                        boolean air, boolean potionEffects, boolean location, boolean bedSpawn,
                        boolean flight, boolean recipeBook, boolean persistentData,
                        boolean attributes, boolean statistics) {
        this.inventory = inventory;
        this.armor = armor;
        this.offHand = offHand;
        this.enderChest = enderChest;
        this.gamemode = gamemode;
        this.experience = experience;
        this.health = health;
        this.food = food;
        this.air = air;
        this.potionEffects = potionEffects;
        this.location = location;
        this.bedSpawn = bedSpawn;
        this.flight = flight;
        this.recipeBook = recipeBook;
        this.persistentData = persistentData;
        this.attributes = attributes;
        this.statistics = statistics;
    }

    /**
     * Settings used when config.yml has no {@code sync-data} section: the same as an empty
     * section, i.e. every section on except statistics, which is opt-in
     * ({@code sync-data.statistics} defaults to false).
     */
    public static SyncSettings all() {
        // Sixteen true values followed by false, so only the last parameter, statistics, is
        // disabled.
        return new SyncSettings(true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, false);
    }

    /**
     * Each getter returns the flag exactly as it was passed to the constructor.
     */
    public boolean isInventory() { return inventory; }

    public boolean isArmor() { return armor; }

    public boolean isOffHand() { return offHand; }

    public boolean isEnderChest() { return enderChest; }

    public boolean isGamemode() { return gamemode; }

    public boolean isExperience() { return experience; }

    public boolean isHealth() { return health; }

    public boolean isFood() { return food; }

    public boolean isAir() { return air; }

    public boolean isPotionEffects() { return potionEffects; }

    public boolean isLocation() { return location; }

    public boolean isBedSpawn() { return bedSpawn; }

    public boolean isFlight() { return flight; }

    public boolean isRecipeBook() { return recipeBook; }

    public boolean isPersistentData() { return persistentData; }

    public boolean isAttributes() { return attributes; }

    public boolean isStatistics() { return statistics; }
}
