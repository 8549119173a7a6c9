package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.annotation.NotNull;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Wird gefeuert, bevor Daten endgültig gelöscht werden.
 * Kann gecancelt werden, um das Löschen zu verhindern.
 *
 * <p>A cancelled purge deletes nothing, and no {@link PlayerDataPurgedEvent} follows.
 */
public final class PlayerDataPurgeEvent extends Event implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    /**
     * Holds only the UUID, so it can be fired for a player who is not online.
     */
    private final UUID playerUuid;
    private final PurgeCause cause;
    /**
     * Starts false. Later listeners can undo an earlier cancel, so the caller must read
     * isCancelled() after firing.
     */
    private boolean cancelled;

    public PlayerDataPurgeEvent(@NotNull UUID playerUuid, @NotNull PurgeCause cause) {
        // Synchronous: it fires on the global or the sender's thread before anything is deleted,
        // and Bukkit rejects an asynchronous event fired from the main thread.
        super(false);
        this.playerUuid = playerUuid;
        this.cause = cause;
    }

    /**
     * @return UUID des Spielers
     */
    public @NotNull UUID getPlayerUuid() {
        return playerUuid;
    }

    /**
     * @return Ursache des Purges
     */
    public @NotNull PurgeCause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
