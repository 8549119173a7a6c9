/*
 * Common unchecked base for the API's exceptions. Because it extends RuntimeException, neither it
 * nor its subclasses need a throws clause, and catching it also catches each subclass.
 */
package de.velnovex.datasynchronization.api.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

/**
 * Base class for the unchecked exceptions thrown by DataSynchronization's API.
 */
public class DataSynchronizationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataSynchronizationException(@NotNull String message) {
        super(message);
    }

    public DataSynchronizationException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, Throwable sets the message to the cause's toString(), or to null when the
     * cause is null.
     */
    public DataSynchronizationException(@Nullable Throwable cause) {
        super(cause);
    }
}
