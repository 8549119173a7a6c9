// Stand-in for the Paper server API.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.EntityType;

/**
 * A player who may or may not be online. {@link org.bukkit.entity.Player} extends it.
 */
public interface OfflinePlayer {

    /** The last known name, or null if the server has never seen the player. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** True if the player has joined this server before. */
    boolean hasPlayedBefore();

    /** Paper: when the player was last seen online, in epoch milliseconds; 0 if never. */
    long getLastSeen();

    /**
     * @throws IllegalArgumentException if the statistic needs a material or entity type
     */
    int getStatistic(Statistic statistic) throws IllegalArgumentException;

    /**
     * @throws IllegalArgumentException if the statistic does not count per material of that kind
     */
    int getStatistic(Statistic statistic, Material material) throws IllegalArgumentException;

    /**
     * @throws IllegalArgumentException if the statistic does not count per entity type
     */
    int getStatistic(Statistic statistic, EntityType entityType) throws IllegalArgumentException;

    /**
     * @throws IllegalArgumentException if the statistic needs a material or entity type, or the
     *                                  value is negative
     */
    void setStatistic(Statistic statistic, int newValue) throws IllegalArgumentException;

    /**
     * @throws IllegalArgumentException if the statistic does not count per material of that
     *                                  kind, or the value is negative
     */
    void setStatistic(Statistic statistic, Material material, int newValue) throws IllegalArgumentException;

    /**
     * @throws IllegalArgumentException if the statistic does not count per entity type, or the
     *                                  value is negative
     */
    void setStatistic(Statistic statistic, EntityType entityType, int newValue) throws IllegalArgumentException;
}
