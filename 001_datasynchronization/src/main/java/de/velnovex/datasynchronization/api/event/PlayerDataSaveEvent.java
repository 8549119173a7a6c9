package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.data.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Wird gefeuert, bevor aufgenommene Spieler-Daten gespeichert werden.
 * Kann gecancelt werden, um das Speichern zu verhindern.
 *
 * <p>A cancelled save stores nothing, and no {@link PlayerDataSavedEvent} follows.
 */
public final class PlayerDataSaveEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final PlayerData data;
    private final SaveCause cause;
    /**
     * Starts false. Later listeners can undo an earlier cancel, so the caller must read
     * isCancelled() after firing.
     */
    private boolean cancelled;

    public PlayerDataSaveEvent(@NotNull Player player, @NotNull PlayerData data, @NotNull SaveCause cause) {
        // Synchronous: it fires on the player's thread after capture and before the save is
        // queued.
        super(player);
        this.data = data;
        this.cause = cause;
    }

    /**
     * @return Die aufgenommenen {@link PlayerData}, die gespeichert werden sollen
     */
    public @NotNull PlayerData getData() {
        return data;
    }

    /**
     * @return Ursache des Speicherns
     */
    public @NotNull SaveCause getCause() {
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
