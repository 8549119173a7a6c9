/*
 * Signals a failure while serializing item or potion-effect data. It extends IOException rather
 * than PluginException, so it is a checked exception and is not caught by handlers for
 * PluginException.
 */
package de.velnovex.datasynchronization.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.io.IOException;

/**
 * Thrown when serialization of item or potion-effect data fails.
 */
public class SerializationException extends IOException {

    private static final long serialVersionUID = 1L;

    public SerializationException(@NotNull String message) {
        super(message);
    }

    public SerializationException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
