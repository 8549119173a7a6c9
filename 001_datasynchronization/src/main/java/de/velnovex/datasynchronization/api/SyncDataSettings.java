/*
 * One flag per kind of player state, from inventory and armor to location and bed spawn.
 */
package de.velnovex.datasynchronization.api;

public record SyncDataSettings(
    boolean inventory,
    boolean armor,
    boolean offHand,
    boolean enderChest,
    boolean gamemode,
    boolean experience,
    boolean health,
    boolean food,
    boolean air,
    boolean potionEffects,
    boolean location,
    boolean bedSpawn
) {}
