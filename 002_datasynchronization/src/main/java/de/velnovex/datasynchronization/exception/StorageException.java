/*
 * Signals a failed storage backend operation; both constructors forward their message, and the
 * cause when given, unchanged to PluginException.
 */
package de.velnovex.datasynchronization.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

/**
 * Thrown when a storage backend operation fails.
 */
public class StorageException extends PluginException {

    private static final long serialVersionUID = 1L;

    public StorageException(@NotNull String message) {
        super(message);
    }

    public StorageException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
