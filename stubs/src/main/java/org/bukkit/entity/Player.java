// Stand-in for the Paper server API.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

/**
 * An online player.
 */
public interface Player extends HumanEntity, OfflinePlayer, PluginMessageRecipient {

    /** Paper: disconnects the player with the reason shown. */
    void kick(Component message);

    /** The live progress of this player on the advancement. */
    AdvancementProgress getAdvancementProgress(Advancement advancement);

    int getLevel();

    void setLevel(int level);

    /** Progress towards the next level, 0 to 1. */
    float getExp();

    /**
     * @throws IllegalArgumentException if the value is outside 0..1
     */
    void setExp(float exp);

    int getTotalExperience();

    /**
     * @throws IllegalArgumentException if the value is negative
     */
    void setTotalExperience(int exp);

    double getHealthScale();

    /**
     * @throws IllegalArgumentException if the scale is not above 0
     */
    void setHealthScale(double scale);

    /** A copy of the respawn location, or null if the player has none. */
    Location getRespawnLocation();

    void setRespawnLocation(Location location, boolean force);

    boolean getAllowFlight();

    /** Turning flight off also stops flying. */
    void setAllowFlight(boolean flight);

    boolean isFlying();

    /**
     * @throws IllegalArgumentException if flying is requested while flight is not allowed
     */
    void setFlying(boolean value);

    float getFlySpeed();

    /**
     * @throws IllegalArgumentException if the value is outside -1..1
     */
    void setFlySpeed(float value);

    float getWalkSpeed();

    /**
     * @throws IllegalArgumentException if the value is outside -1..1
     */
    void setWalkSpeed(float value);
}
