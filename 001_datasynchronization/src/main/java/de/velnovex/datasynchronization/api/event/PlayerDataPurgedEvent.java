/*
 * Tells listeners that a player's data was deleted for good, giving only the player's UUID and the
 * PurgeCause, so no online Player object is needed.
 */
package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.annotation.NotNull;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Wird gefeuert, wenn Daten endgültig gelöscht wurden.
 */
public final class PlayerDataPurgedEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final UUID playerUuid;
    private final PurgeCause cause;

    public PlayerDataPurgedEvent(@NotNull UUID playerUuid, @NotNull PurgeCause cause) {
        // Passing true marks the event asynchronous. Bukkit then refuses to fire it from the main
        // server thread, and listeners run on whichever thread fires it.
        super(true);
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
    public @NotNull HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    /**
     * Must return the same static list as getHandlers, or listeners registered through it would
     * never receive the event.
     */
    public static @NotNull HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
