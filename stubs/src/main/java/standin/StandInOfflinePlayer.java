// Part of the stand-in server (implements the Paper server API).
package standin;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;

/**
 * A player who is not online: UUID, name (null if unknown), whether the player has played
 * before and when the player was last seen (both settable) and statistics.
 */
public class StandInOfflinePlayer implements OfflinePlayer {

    private final UUID uuid;
    private final String name;
    private final StandInStatistics statistics = new StandInStatistics();
    private volatile boolean playedBefore;
    private volatile long lastSeen;

    public StandInOfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        // Always false here, even while a player with this UUID is online; Bukkit's offline player
        // asks the server whether that player is online.
        return false;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public void setPlayedBefore(boolean playedBefore) {
        this.playedBefore = playedBefore;
    }

    @Override
    public long getLastSeen() {
        return lastSeen;
    }

    /** Sets when the player was last seen (epoch milliseconds). */
    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return statistics.get(statistic);
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        return statistics.get(statistic, material);
    }

    @Override
    public int getStatistic(Statistic statistic, EntityType entityType) {
        return statistics.get(statistic, entityType);
    }

    @Override
    public void setStatistic(Statistic statistic, int newValue) {
        statistics.set(statistic, newValue);
    }

    @Override
    public void setStatistic(Statistic statistic, Material material, int newValue) {
        statistics.set(statistic, material, newValue);
    }

    @Override
    public void setStatistic(Statistic statistic, EntityType entityType, int newValue) {
        statistics.set(statistic, entityType, newValue);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInOfflinePlayer other && uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandInOfflinePlayer{name=" + name + ", uuid=" + uuid + "}";
    }
}
