package de.velnovex.datasynchronization.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

/**
 * Thrown when the messaging subsystem cannot serialize, deserialize, or
 * deliver a cross-server message.
 */
public class MessagingException extends PluginException {

    private static final long serialVersionUID = 1L;

    /**
     * Reported as a PluginException subtype, so callers catching the base type also see messaging
     * failures.
     */
    public MessagingException(@NotNull String message) {
        super(message);
    }

    public MessagingException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
