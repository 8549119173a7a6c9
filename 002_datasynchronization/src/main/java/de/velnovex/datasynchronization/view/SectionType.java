/*
 * Maps each backup category shown in the view GUI to its tab label, tab icon, the ViewAction its
 * tab button carries and the set of snapshot keys whose values it displays. The constants are
 * declared in the same order as the SECTION_ entries of ViewAction, one to one.
 */
package de.velnovex.datasynchronization.view;

import java.util.Set;

import org.bukkit.Material;

/**
 * Backup categories surfaced as tabs in the navigation toolbar of the view GUI.
 *
 * <p>Each section has a display name, a tab icon, the {@link ViewAction} its tab
 * triggers and the snapshot keys it covers.
 */
public enum SectionType {
    INVENTORY("Inventory", Material.CHEST, ViewAction.SECTION_INVENTORY,
        Set.of("inventory")),
    /**
     * One tab covers two snapshot keys, so armor and off-hand data are shown together.
     */
    ARMOR("Armor & Offhand", Material.IRON_CHESTPLATE, ViewAction.SECTION_ARMOR,
        Set.of("armor", "offHand")),
    ENDERCHEST("Ender Chest", Material.ENDER_CHEST, ViewAction.SECTION_ENDERCHEST,
        Set.of("enderChest")),
    /**
     * Twelve scalar player values share this single tab.
     */
    STATS("Stats", Material.NETHER_STAR, ViewAction.SECTION_STATS,
        Set.of("gameMode", "level", "exp",
            "totalExperience", "score", "health",
            "healthScale", "foodLevel", "saturation",
            "exhaustion", "remainingAir", "maximumAir")),
    EFFECTS("Potion Effects", Material.BREWING_STAND, ViewAction.SECTION_EFFECTS,
        Set.of("potionEffects")),
    LOCATION("Location & Bed Spawn", Material.COMPASS, ViewAction.SECTION_LOCATION,
        Set.of("location", "bedSpawnLocation")),
    FLIGHT("Flight State", Material.ELYTRA, ViewAction.SECTION_FLIGHT,
        Set.of("allowFlight", "flying",
            "flySpeed", "walkSpeed")),
    RECIPES("Recipe Book", Material.KNOWLEDGE_BOOK, ViewAction.SECTION_RECIPES,
        Set.of("discoveredRecipes")),
    MODULES("Sync Modules", Material.COMMAND_BLOCK, ViewAction.SECTION_MODULES,
        Set.of("modules")),
    ATTRIBUTES("Attributes", Material.GOLDEN_APPLE, ViewAction.SECTION_ATTRIBUTES,
        Set.of("attributes")),
    STATISTICS("Statistics", Material.BOOK, ViewAction.SECTION_STATISTICS,
        Set.of("statistics"));

    private final String displayName;
    private final Material tabMaterial;
    private final ViewAction action;
    /**
     * Built with Set.of, so it cannot be modified, a repeated key fails enum initialisation with
     * IllegalArgumentException, and iteration order is unspecified rather than the order written
     * above.
     */
    private final Set<String> dataKeys;

    SectionType(String displayName, Material tabMaterial, ViewAction action, Set<String> dataKeys) {
        this.displayName = displayName;
        this.tabMaterial = tabMaterial;
        this.action = action;
        this.dataKeys = dataKeys;
    }

    public String displayName() { return displayName; }
    public Material tabMaterial() { return tabMaterial; }
    /**
     * ItemFactory stores this action's name on the tab item, and ViewAction.fromToken turns it
     * back into the constant on click.
     */
    public ViewAction action() { return action; }

    /** Snapshot keys this section covers. */
    public Set<String> dataKeys() { return dataKeys; }
}
