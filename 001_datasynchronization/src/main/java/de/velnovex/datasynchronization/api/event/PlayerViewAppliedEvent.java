/*
 * Tells listeners which PlayerData was applied for a viewer who is looking at another player,
 * identified by targetUuid, along with the snapshot index and the sections that were applied. The
 * viewer and the target are separate values, so one player can apply another player's data. The
 * constructor just stores its arguments, and each getter returns them unchanged.
 */
package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.data.PlayerData;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Wird gefeuert, nachdem partielle oder volle Snapshot-Daten angewendet wurden.
 */
public final class PlayerViewAppliedEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final Player viewer;
    private final UUID targetUuid;
    /**
     * snapshotIndex is a plain int with no bounds check, so its meaning and valid range are set by
     * whoever builds the event.
     */
    private final int snapshotIndex;
    private final Set<String> sectionKeys;
    private final PlayerData appliedData;

    /**
     * With no explicit super call, the no-arg Event constructor applies and the event is
     * synchronous, so it must be fired on the main server thread.
     */
    public PlayerViewAppliedEvent(@NotNull Player viewer, @NotNull UUID targetUuid, int snapshotIndex,
                                 @Nullable Set<String> sectionKeys, @NotNull PlayerData appliedData) {
        this.viewer = viewer;
        this.targetUuid = targetUuid;
        this.snapshotIndex = snapshotIndex;
        // A null sectionKeys is allowed, whereas an empty set is a separate, distinct value. The
        // set is stored by reference, not copied, so later changes to it by the caller show
        // through getSectionKeys.
        this.sectionKeys = sectionKeys;
        this.appliedData = appliedData;
    }

    /**
     * @return Spieler, der die Daten ansieht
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
     * @return Index des angewendeten Snapshots
     */
    public int getSnapshotIndex() {
        return snapshotIndex;
    }

    /**
     * @return Angewendete Sections (kann null sein)
     */
    public @Nullable Set<String> getSectionKeys() {
        return sectionKeys;
    }

    /**
     * @return Tatsächlich angewendete {@link PlayerData}
     */
    public @NotNull PlayerData getAppliedData() {
        return appliedData;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
