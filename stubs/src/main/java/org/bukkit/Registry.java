// Stand-in for the Paper server API.
package org.bukkit;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffectType;

import standin.StandInRegistry;

/**
 * A fixed set of keyed objects of one kind, iterable and looked up by key.
 *
 * @param <T> the kind of object
 */
public interface Registry<T extends Keyed> extends Iterable<T> {

    /** Every attribute an entity can have. */
    Registry<Attribute> ATTRIBUTE = StandInRegistry.ofConstants(Attribute.class);

    /** Every potion effect type. */
    Registry<PotionEffectType> EFFECT = StandInRegistry.ofConstants(PotionEffectType.class);

    /** Every entity type except {@link EntityType#UNKNOWN}. */
    Registry<EntityType> ENTITY_TYPE = StandInRegistry.ofEnum(EntityType.class);

    /** Every material. */
    Registry<Material> MATERIAL = StandInRegistry.ofEnum(Material.class);

    /**
     * @return the object with this key, or null if there is none
     */
    T get(NamespacedKey key);
}
