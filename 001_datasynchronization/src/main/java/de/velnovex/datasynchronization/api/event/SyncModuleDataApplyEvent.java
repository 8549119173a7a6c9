/*
 * Fired before a SyncModule applies its data to a player. Listeners receive the module and the
 * key-value data map, and they can cancel the event. The code that fires it reads isCancelled
 * afterwards to decide whether to go ahead.
 */
package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.module.SyncModule;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Wird gefeuert, bevor Module-Daten angewendet werden.
 * Kann gecancelt werden, um das Anwenden zu verhindern.
 */
public final class SyncModuleDataApplyEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final SyncModule module;
    private final Map<String, Object> data;
    /**
     * Starts as false, so the apply goes ahead unless a listener sets it to true. The last
     * listener to call setCancelled, in Bukkit's priority order, decides the outcome.
     */
    private boolean cancelled;

    public SyncModuleDataApplyEvent(@NotNull Player player, @NotNull SyncModule module,
                                   @NotNull Map<String, Object> data) {
        super(player);
        this.module = module;
        // The map is kept by reference, and getData returns that same map. Any change a listener
        // makes to it is therefore seen by the code that passed it in.
        this.data = data;
    }

    /**
     * @return Das {@link SyncModule}, das Daten anwenden will
     */
    public @NotNull SyncModule getModule() {
        return module;
    }

    /**
     * @return Zu applizierende Daten
     */
    public @NotNull Map<String, Object> getData() {
        return data;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * A later listener can pass false here to undo an earlier listener's cancel.
     */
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
