/*
 * Fired before a SyncModule captures a player's data, carrying only the player and the module. Any
 * listener can cancel it, and the code that fires it checks isCancelled to decide whether to skip
 * the capture. It is synchronous, like every PlayerEvent built without an async flag.
 */
package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.module.SyncModule;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Wird gefeuert, bevor Module-Daten aufgenommen werden.
 * Kann gecancelt werden, um die Aufnahme zu verhindern.
 */
public final class SyncModuleDataCaptureEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final SyncModule module;
    /**
     * Defaults to false, so a capture goes ahead unless some listener cancels it.
     */
    private boolean cancelled;

    public SyncModuleDataCaptureEvent(@NotNull Player player, @NotNull SyncModule module) {
        super(player);
        this.module = module;
    }

    /**
     * @return Das {@link SyncModule}, das Daten aufnehmen will
     */
    public @NotNull SyncModule getModule() {
        return module;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Each call overwrites the previous value, so under Bukkit's priority order the last listener
     * to run decides.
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
