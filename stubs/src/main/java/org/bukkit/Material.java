// Stand-in for the Paper server API.
package org.bukkit;

import java.util.Locale;

/**
 * Block and item types: every constant the plug-in names, the three kinds of air and a set of
 * common blocks and items. The key is {@code minecraft:} plus the lower-cased name.
 */
public enum Material implements Keyed {
    /**
     * Holds only these constants, unlike Paper's Material, which has a constant for every block
     * and item of the game; here valueOf throws IllegalArgumentException for any other name that
     * Paper would resolve.
     */
    AIR(Kind.AIR, 64),
    CAVE_AIR(Kind.AIR_BLOCK, 64),
    VOID_AIR(Kind.AIR_BLOCK, 64),
    GRASS_BLOCK(Kind.BLOCK_ITEM, 64),
    ELYTRA(Kind.ITEM, 1),
    FEATHER(Kind.ITEM, 64),
    REDSTONE(Kind.ITEM, 64),
    COOKED_BEEF(Kind.ITEM, 64),
    GOLDEN_APPLE(Kind.ITEM, 64),
    BONE(Kind.ITEM, 64),
    KELP(Kind.BLOCK_ITEM, 64),
    SEAGRASS(Kind.BLOCK_ITEM, 64),
    EXPERIENCE_BOTTLE(Kind.ITEM, 64),
    GLASS_BOTTLE(Kind.ITEM, 64),
    BOOK(Kind.ITEM, 64),
    EMERALD(Kind.ITEM, 64),
    HEART_OF_THE_SEA(Kind.ITEM, 64),
    FIREWORK_ROCKET(Kind.ITEM, 64),
    LEATHER_BOOTS(Kind.ITEM, 1),
    LIME_CONCRETE(Kind.BLOCK_ITEM, 64),
    RED_CONCRETE(Kind.BLOCK_ITEM, 64),
    CHEST(Kind.BLOCK_ITEM, 64),
    IRON_CHESTPLATE(Kind.ITEM, 1),
    ENDER_CHEST(Kind.BLOCK_ITEM, 64),
    NETHER_STAR(Kind.ITEM, 64),
    BREWING_STAND(Kind.BLOCK_ITEM, 64),
    COMPASS(Kind.ITEM, 64),
    KNOWLEDGE_BOOK(Kind.ITEM, 1),
    COMMAND_BLOCK(Kind.BLOCK_ITEM, 64),
    GRAY_STAINED_GLASS_PANE(Kind.BLOCK_ITEM, 64),
    LIGHT_GRAY_STAINED_GLASS_PANE(Kind.BLOCK_ITEM, 64),
    RED_STAINED_GLASS_PANE(Kind.BLOCK_ITEM, 64),
    PLAYER_HEAD(Kind.BLOCK_ITEM, 64),
    BARRIER(Kind.BLOCK_ITEM, 64),
    ZOMBIE_HEAD(Kind.BLOCK_ITEM, 64),
    PAPER(Kind.ITEM, 64),
    CLOCK(Kind.ITEM, 64),
    SKELETON_SKULL(Kind.BLOCK_ITEM, 64),
    IRON_SWORD(Kind.ITEM, 1),
    SHIELD(Kind.ITEM, 1),
    WATER_BUCKET(Kind.ITEM, 1),
    OAK_BOAT(Kind.ITEM, 1),
    SADDLE(Kind.ITEM, 1),
    MINECART(Kind.ITEM, 1),
    SLIME_BLOCK(Kind.BLOCK_ITEM, 64),
    PISTON(Kind.BLOCK_ITEM, 64),
    FISHING_ROD(Kind.ITEM, 1),
    WHEAT(Kind.BLOCK_ITEM, 64),
    WHITE_BANNER(Kind.BLOCK_ITEM, 16),
    BEACON(Kind.BLOCK_ITEM, 64),
    ANVIL(Kind.BLOCK_ITEM, 64),
    FURNACE(Kind.BLOCK_ITEM, 64),
    HOPPER(Kind.BLOCK_ITEM, 64),
    TRAPPED_CHEST(Kind.BLOCK_ITEM, 64),
    RED_BED(Kind.BLOCK_ITEM, 1),
    ENCHANTING_TABLE(Kind.BLOCK_ITEM, 64),
    CAKE(Kind.BLOCK_ITEM, 1),
    LEATHER_HELMET(Kind.ITEM, 1),
    LEATHER_CHESTPLATE(Kind.ITEM, 1),
    LEATHER_LEGGINGS(Kind.ITEM, 1),
    STICK(Kind.ITEM, 64),
    APPLE(Kind.ITEM, 64),
    ENDER_EYE(Kind.ITEM, 64),
    MAP(Kind.ITEM, 64),
    DIAMOND_SWORD(Kind.ITEM, 1),
    POTION(Kind.ITEM, 1),
    GLISTERING_MELON_SLICE(Kind.ITEM, 64),
    NETHERITE_CHESTPLATE(Kind.ITEM, 1),
    RABBIT_FOOT(Kind.ITEM, 64),
    BLAZE_ROD(Kind.ITEM, 64),
    IRON_PICKAXE(Kind.ITEM, 1),
    LEAD(Kind.ITEM, 64),
    NETHERITE_PICKAXE(Kind.ITEM, 1),
    CONDUIT(Kind.BLOCK_ITEM, 64),
    HAY_BLOCK(Kind.BLOCK_ITEM, 64),
    TURTLE_HELMET(Kind.ITEM, 1),
    FIRE_CHARGE(Kind.ITEM, 64),
    OBSIDIAN(Kind.BLOCK_ITEM, 64),
    CARROT_ON_A_STICK(Kind.ITEM, 1),
    ARROW(Kind.ITEM, 64),
    TARGET(Kind.BLOCK_ITEM, 64),
    LIME_WOOL(Kind.BLOCK_ITEM, 64),
    WRITABLE_BOOK(Kind.ITEM, 1),
    REDSTONE_TORCH(Kind.BLOCK_ITEM, 64),
    TORCH(Kind.BLOCK_ITEM, 64),
    COMPARATOR(Kind.BLOCK_ITEM, 64),
    NAME_TAG(Kind.ITEM, 64),
    STONE(Kind.BLOCK_ITEM, 64),
    COBBLESTONE(Kind.BLOCK_ITEM, 64),
    DIRT(Kind.BLOCK_ITEM, 64),
    SAND(Kind.BLOCK_ITEM, 64),
    GRAVEL(Kind.BLOCK_ITEM, 64),
    OAK_LOG(Kind.BLOCK_ITEM, 64),
    OAK_PLANKS(Kind.BLOCK_ITEM, 64),
    OAK_LEAVES(Kind.BLOCK_ITEM, 64),
    OAK_SAPLING(Kind.BLOCK_ITEM, 64),
    GLASS(Kind.BLOCK_ITEM, 64),
    CRAFTING_TABLE(Kind.BLOCK_ITEM, 64),
    BARREL(Kind.BLOCK_ITEM, 64),
    SHULKER_BOX(Kind.BLOCK_ITEM, 1),
    WHITE_WOOL(Kind.BLOCK_ITEM, 64),
    COAL_ORE(Kind.BLOCK_ITEM, 64),
    IRON_ORE(Kind.BLOCK_ITEM, 64),
    DIAMOND_ORE(Kind.BLOCK_ITEM, 64),
    DIAMOND_BLOCK(Kind.BLOCK_ITEM, 64),
    WATER(Kind.BLOCK, 64),
    LAVA(Kind.BLOCK, 64),
    FIRE(Kind.BLOCK, 64),
    COAL(Kind.ITEM, 64),
    IRON_INGOT(Kind.ITEM, 64),
    GOLD_INGOT(Kind.ITEM, 64),
    DIAMOND(Kind.ITEM, 64),
    NETHERITE_INGOT(Kind.ITEM, 64),
    STRING(Kind.ITEM, 64),
    SUGAR_CANE(Kind.BLOCK_ITEM, 64),
    BREAD(Kind.ITEM, 64),
    CARROT(Kind.ITEM, 64),
    POTATO(Kind.ITEM, 64),
    COOKED_PORKCHOP(Kind.ITEM, 64),
    ENDER_PEARL(Kind.ITEM, 16),
    SNOWBALL(Kind.ITEM, 16),
    EGG(Kind.ITEM, 16),
    BUCKET(Kind.ITEM, 16),
    LAVA_BUCKET(Kind.ITEM, 1),
    FLINT_AND_STEEL(Kind.ITEM, 1),
    BOW(Kind.ITEM, 1),
    TOTEM_OF_UNDYING(Kind.ITEM, 1),
    WOODEN_PICKAXE(Kind.ITEM, 1),
    STONE_PICKAXE(Kind.ITEM, 1),
    DIAMOND_PICKAXE(Kind.ITEM, 1),
    DIAMOND_HELMET(Kind.ITEM, 1),
    DIAMOND_CHESTPLATE(Kind.ITEM, 1),
    DIAMOND_LEGGINGS(Kind.ITEM, 1),
    DIAMOND_BOOTS(Kind.ITEM, 1),
    IRON_HELMET(Kind.ITEM, 1),
    IRON_LEGGINGS(Kind.ITEM, 1),
    IRON_BOOTS(Kind.ITEM, 1),
    NETHERITE_SWORD(Kind.ITEM, 1),
    ENCHANTED_BOOK(Kind.ITEM, 1),
    WRITTEN_BOOK(Kind.ITEM, 16),
    FILLED_MAP(Kind.ITEM, 64);

    private final Kind kind;
    private final int maxStackSize;
    private final NamespacedKey key;

    Material(Kind kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** True for {@link #AIR}, {@link #CAVE_AIR} and {@link #VOID_AIR}. */
    public boolean isAir() {
        return kind == Kind.AIR || kind == Kind.AIR_BLOCK;
    }

    /** True if the material can be placed as a block. */
    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    /** True if the material exists as an item. */
    public boolean isItem() {
        return kind != Kind.BLOCK && kind != Kind.AIR_BLOCK;
    }

    /** How many items of this material fit in one stack. */
    public int getMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    private enum Kind {
        AIR, AIR_BLOCK, BLOCK, ITEM, BLOCK_ITEM
    }
}
