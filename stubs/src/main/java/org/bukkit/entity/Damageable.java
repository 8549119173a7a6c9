// Stand-in for the Paper server API.
package org.bukkit.entity;

/**
 * An entity that has health.
 */
public interface Damageable extends Entity {

    double getHealth();

    /**
     * @throws IllegalArgumentException if the health is below 0 or above the maximum health
     */
    void setHealth(double health);
}
