/*
 * Unchecked exception for a sync module that cannot be registered; it shares the base type so one
 * catch handles all API failures.
 */
package de.velnovex.datasynchronization.api.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

/**
 * Thrown when a {@code SyncModule} can't be registered.
 */
public class ModuleRegistrationException extends DataSynchronizationException {

    private static final long serialVersionUID = 1L;

    public ModuleRegistrationException(@NotNull String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for stack traces.
     */
    public ModuleRegistrationException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
