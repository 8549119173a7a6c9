/*
 * Reports a finished save with the player's UUID, the saved PlayerData and the SaveCause. Because
 * it needs only a UUID, it can be built after the player has left, as in the QUIT cause. The event
 * is asynchronous, so it is fired off the main server thread.
 */
package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.data.PlayerData;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Wird gefeuert, nachdem Spieler-Daten gespeichert wurden.
 */
public final class PlayerDataSavedEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final UUID playerUuid;
    private final PlayerData data;
    private final SaveCause cause;

    /**
     * Only data may be null, and nothing here checks it, so listeners must handle a null from
     * getData.
     */
    public PlayerDataSavedEvent(@NotNull UUID playerUuid, @Nullable PlayerData data, @NotNull SaveCause cause) {
        // The true flag makes the event asynchronous. Firing it on the main server thread makes
        // Bukkit throw IllegalStateException.
        super(true);
        this.playerUuid = playerUuid;
        this.data = data;
        this.cause = cause;
    }

    /**
     * @return UUID des Spielers
     */
    public @NotNull UUID getPlayerUuid() {
        return playerUuid;
    }

    /**
     * @return Gespeicherter {@link PlayerData} (kann null sein)
     */
    public @Nullable PlayerData getData() {
        return data;
    }

    /**
     * @return Ursache des Speichervorgangs
     */
    public @NotNull SaveCause getCause() {
        return cause;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
