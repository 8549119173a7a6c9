/*
 * Reports a failed load or save for an online player. It carries the FailCause, the caught
 * Throwable, its ErrorCategory and how many retries were made. All four values come in through the
 * constructor and are only read back, so listeners can inspect the event but not change it. It is
 * synchronous because it calls PlayerEvent without an async flag, so it must be fired on the main
 * server thread.
 */
package de.velnovex.datasynchronization.api.event;

import de.velnovex.datasynchronization.api.ErrorCategory;
import de.velnovex.datasynchronization.api.annotation.NotNull;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class PlayerDataSyncFailedEvent extends PlayerEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final FailCause failCause;
    private final Throwable exception;
    private final ErrorCategory errorCategory;
    /**
     * retryCount is not range-checked; the value is stored exactly as passed, so zero or even a
     * negative count reaches listeners unchanged.
     */
    private final int retryCount;

    public PlayerDataSyncFailedEvent(@NotNull Player player, @NotNull FailCause failCause,
                                    @NotNull Throwable exception, @NotNull ErrorCategory errorCategory,
                                    int retryCount) {
        super(player);
        this.failCause = failCause;
        // The Throwable is kept as given, so listeners see the original stack trace and cause
        // chain.
        this.exception = exception;
        this.errorCategory = errorCategory;
        this.retryCount = retryCount;
    }

    /**
     * @return Ursache des Fehlers
     */
    public @NotNull FailCause getFailCause() {
        return failCause;
    }

    /**
     * @return Die gefangene Exception
     */
    public @NotNull Throwable getException() {
        return exception;
    }

    /**
     * @return Kategorie des aufgetretenen Fehlers
     */
    public @NotNull ErrorCategory getErrorCategory() {
        return errorCategory;
    }

    /**
     * @return Anzahl der durchgeführten Retries
     */
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
