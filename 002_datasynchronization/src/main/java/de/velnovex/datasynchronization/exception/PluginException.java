/*
 * Base type for the plugin's own errors, placed under the API's DataSynchronizationException. Its
 * three constructors pass a message, a message with a cause, or a cause alone straight to the
 * superclass.
 */
package de.velnovex.datasynchronization.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.exception.DataSynchronizationException;

public class PluginException extends DataSynchronizationException {

    private static final long serialVersionUID = 1L;

    public PluginException(@NotNull String message) {
        super(message);
    }

    public PluginException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    /**
     * The cause-only form is not offered by CacheException or StorageException, which take a
     * message in both of their constructors.
     */
    public PluginException(@Nullable Throwable cause) {
        super(cause);
    }
}
