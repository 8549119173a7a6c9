// Stand-in for the Paper server API.
package org.bukkit;

/**
 * The four game modes of a player.
 */
public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
