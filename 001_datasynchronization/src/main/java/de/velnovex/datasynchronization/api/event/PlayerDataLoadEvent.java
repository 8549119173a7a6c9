package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.data.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Wird gefeuert, bevor geladene Spieler-Daten angewendet werden.
 * Kann gecancelt werden, um das Anwenden zu verhindern.
 *
 * <p>A cancelled load applies nothing, and no {@link PlayerDataLoadedEvent} follows.
 */
public final class PlayerDataLoadEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final PlayerData data;
    private final LoadCause cause;
    /**
     * Starts false. Later listeners can undo an earlier cancel, so the caller must read
     * isCancelled() after firing.
     */
    private boolean cancelled;

    public PlayerDataLoadEvent(@NotNull Player player, @NotNull PlayerData data, @NotNull LoadCause cause) {
        // Synchronous, like PlayerDataLoadedEvent: it fires on the player's thread right before
        // the data is applied.
        super(player);
        this.data = data;
        this.cause = cause;
    }

    /**
     * @return Die {@link PlayerData}, die angewendet werden sollen
     */
    public @NotNull PlayerData getData() {
        return data;
    }

    /**
     * @return Ursache des Ladevorgangs
     */
    public @NotNull LoadCause getCause() {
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
