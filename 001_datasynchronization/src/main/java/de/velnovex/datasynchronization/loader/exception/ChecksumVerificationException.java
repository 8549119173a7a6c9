/*
 * Checked exception for a failed checksum check. Because it extends DependencyResolutionException,
 * and so IOException, any handler for either of those types also catches it.
 */
package de.velnovex.datasynchronization.loader.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

public class ChecksumVerificationException extends DependencyResolutionException {

    private static final long serialVersionUID = 1L;

    public ChecksumVerificationException(
            final @NotNull String message
    ) {
        super(message);
    }

    /**
     * The cause may be null and is passed up the superclass chain as given.
     */
    public ChecksumVerificationException(
            final @NotNull String message,
            final @Nullable Throwable cause
    ) {
        super(message, cause);
    }

}
