// Stand-in for the Paper server API.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Entity types: the mobs of the game, a few other entities and {@link #UNKNOWN}. The key is
 * {@code minecraft:} plus the lower-cased name.
 */
public enum EntityType implements Keyed {
    ALLAY,
    ARMADILLO,
    AXOLOTL,
    BAT,
    BEE,
    BLAZE,
    BOGGED,
    BREEZE,
    CAMEL,
    CAT,
    CAVE_SPIDER,
    CHICKEN,
    COD,
    COW,
    CREEPER,
    DOLPHIN,
    DONKEY,
    DROWNED,
    ELDER_GUARDIAN,
    ENDER_DRAGON,
    ENDERMAN,
    ENDERMITE,
    EVOKER,
    FOX,
    FROG,
    GHAST,
    GLOW_SQUID,
    GOAT,
    GUARDIAN,
    HOGLIN,
    HORSE,
    HUSK,
    IRON_GOLEM,
    LLAMA,
    MAGMA_CUBE,
    MOOSHROOM,
    MULE,
    OCELOT,
    PANDA,
    PARROT,
    PHANTOM,
    PIG,
    PIGLIN,
    PIGLIN_BRUTE,
    PILLAGER,
    PLAYER,
    POLAR_BEAR,
    PUFFERFISH,
    RABBIT,
    RAVAGER,
    SALMON,
    SHEEP,
    SHULKER,
    SILVERFISH,
    SKELETON,
    SKELETON_HORSE,
    SLIME,
    SNIFFER,
    SNOW_GOLEM,
    SPIDER,
    SQUID,
    STRAY,
    STRIDER,
    TADPOLE,
    TRADER_LLAMA,
    TROPICAL_FISH,
    TURTLE,
    VEX,
    VILLAGER,
    VINDICATOR,
    WANDERING_TRADER,
    WARDEN,
    WITCH,
    WITHER,
    WITHER_SKELETON,
    WOLF,
    ZOGLIN,
    ZOMBIE,
    ZOMBIE_HORSE,
    ZOMBIE_VILLAGER,
    ZOMBIFIED_PIGLIN,
    ARMOR_STAND,
    ARROW,
    EXPERIENCE_ORB,
    ITEM,
    MINECART,
    OAK_BOAT,
    TNT,
    /** Entities of no known type; has no key. */
    UNKNOWN;

    private final NamespacedKey key;

    EntityType() {
        this.key = name().equals("UNKNOWN") ? null : NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /**
     * @throws IllegalArgumentException for {@link #UNKNOWN}, which has no key
     */
    @Override
    public NamespacedKey getKey() {
        if (key == null) {
            throw new IllegalArgumentException("EntityType doesn't have key! Is it UNKNOWN?");
        }
        return key;
    }
}
