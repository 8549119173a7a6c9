/*
 * Holds the online player, the PlayerData that was loaded and the LoadCause for listeners; the
 * constructor stores all three and the getters return them as given. It is built on PlayerEvent
 * without an async flag, so it is a synchronous event.
 */
package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.data.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Wird gefeuert, nachdem Spieler-Daten geladen wurden.
 */
public final class PlayerDataLoadedEvent extends PlayerEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final PlayerData data;
    private final LoadCause cause;

    /**
     * Calling super(player) with no flag makes the event synchronous, so Bukkit rejects firing it
     * from any thread other than the main server thread.
     */
    public PlayerDataLoadedEvent(@NotNull Player player, @NotNull PlayerData data, @NotNull LoadCause cause) {
        super(player);
        this.data = data;
        this.cause = cause;
    }

    /**
     * @return Geladenen {@link PlayerData}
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
    public @NotNull HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    /**
     * Bukkit calls this static method by reflection to register listeners, so it must return the
     * same list as getHandlers.
     */
    public static @NotNull HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
