/*
 * Unchecked exception for calls into the API while it is unavailable; extending the shared base
 * lets callers catch it together with the API's other failures.
 */
package de.velnovex.datasynchronization.api.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

/**
 * Thrown when DataSynchronization's API is accessed while it is not available.
 */
public class ApiNotAvailableException extends DataSynchronizationException {

    private static final long serialVersionUID = 1L;

    public ApiNotAvailableException(@NotNull String message) {
        super(message);
    }

    /**
     * A null cause is accepted, and getCause() then returns null.
     */
    public ApiNotAvailableException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
