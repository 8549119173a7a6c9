// Stand-in for the Paper server API.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A living entity: air supply and potion effects besides health and attributes.
 */
public interface LivingEntity extends Attributable, Damageable {

    int getRemainingAir();

    void setRemainingAir(int ticks);

    int getMaximumAir();

    void setMaximumAir(int ticks);

    /** Adds the effect, replacing any effect of the same type. */
    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    /** A copy of the active effects. */
    Collection<PotionEffect> getActivePotionEffects();
}
