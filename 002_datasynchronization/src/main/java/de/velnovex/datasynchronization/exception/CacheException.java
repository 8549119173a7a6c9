/*
 * Signals a failed cache provider operation; both constructors pass the message, and the cause
 * when given, unchanged to PluginException.
 */
package de.velnovex.datasynchronization.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

/**
 * Thrown when a cache provider operation fails.
 */
public class CacheException extends PluginException {

    private static final long serialVersionUID = 1L;

    public CacheException(@NotNull String message) {
        super(message);
    }

    public CacheException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
