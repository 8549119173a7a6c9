/*
 * Checked exception for dependency resolution failures. As an IOException it must be declared or
 * caught, and both constructors only hand the message and optional cause to IOException.
 */
package de.velnovex.datasynchronization.loader.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.io.IOException;

public class DependencyResolutionException extends IOException {

    private static final long serialVersionUID = 1L;

    public DependencyResolutionException(
            final @NotNull String message
    ) {
        super(message);
    }

    /**
     * A null cause is allowed and leaves getCause() returning null.
     */
    public DependencyResolutionException(
            final @NotNull String message,
            final @Nullable Throwable cause
    ) {
        super(message, cause);
    }

}
