/*
 * Loader failure type layered on DataSynchronizationException, so handlers written for that base
 * type also receive it. Both constructors forward their arguments unchanged.
 */
package de.velnovex.datasynchronization.loader.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.exception.DataSynchronizationException;

public class LoaderException extends DataSynchronizationException {

    /**
     * Serialized instances stay readable only while this value matches between writer and reader.
     */
    private static final long serialVersionUID = 1L;

    public LoaderException(
            final @NotNull String message
    ) {
        super(message);
    }

    public LoaderException(
            final @NotNull String message,
            final @Nullable Throwable cause
    ) {
        super(message, cause);
    }

}
