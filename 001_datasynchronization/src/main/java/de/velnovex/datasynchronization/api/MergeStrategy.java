/*
 * Combines target and source player data into one resulting PlayerData.
 */
package de.velnovex.datasynchronization.api;

import de.velnovex.datasynchronization.api.data.PlayerData;

@FunctionalInterface
public interface MergeStrategy {
    PlayerData merge(PlayerData target, PlayerData source);
}
