// Stand-in for the Paper server API.
package org.bukkit.potion;

import java.util.Objects;

/**
 * An active potion effect: type, duration in ticks, amplifier (0 = level I), ambient and particle
 * flags. Immutable.
 */
public class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers only these five values; Bukkit's PotionEffect also has an icon flag,
        // which this stub does not keep.
        return o instanceof PotionEffect e && type.equals(e.type) && duration == e.duration
                && amplifier == e.amplifier && ambient == e.ambient && particles == e.particles;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles);
    }

    @Override
    public String toString() {
        return type.getKey() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
