package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.data.PlayerData;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Wird gefeuert, wenn ein View geöffnet wird (live oder Snapshot).
 */
public final class PlayerViewOpenedEvent extends Event {

    /**
     * Synchronous event through the no-argument Event constructor, so Bukkit only lets it be fired
     * on the main thread.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final Player viewer;
    private final UUID targetUuid;
    private final String targetName;
    /**
     * Stored unchecked. The valid range and meaning of the index are not enforced here.
     */
    private final int snapshotIndex;
    private final PlayerData data;

    public PlayerViewOpenedEvent(@NotNull Player viewer, @NotNull UUID targetUuid,
                                @Nullable String targetName, int snapshotIndex, @Nullable PlayerData data) {
        this.viewer = viewer;
        this.targetUuid = targetUuid;
        // May be null. Use targetUuid to identify the target.
        this.targetName = targetName;
        this.snapshotIndex = snapshotIndex;
        // May be null. When present it is the viewed object itself, so listener changes alter that
        // same data.
        this.data = data;
    }

    /**
     * @return Spieler, der das View geöffnet hat
     */
    public @NotNull Player getViewer() {
        return viewer;
    }

    /**
     * @return UUID des angesehenen Spielers
     */
    public @NotNull UUID getTargetUuid() {
        return targetUuid;
    }

    /**
     * @return Name des Ziels (kann null sein)
     */
    public @Nullable String getTargetName() {
        return targetName;
    }

    /**
     * @return Index des Snapshots
     */
    public int getSnapshotIndex() {
        return snapshotIndex;
    }

    /**
     * @return Referenz auf die untersuchten Daten (kann null sein)
     */
    public @Nullable PlayerData getData() {
        return data;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
