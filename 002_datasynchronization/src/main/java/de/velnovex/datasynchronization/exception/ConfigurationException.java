package de.velnovex.datasynchronization.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

/**
 * Thrown when a configuration value cannot be read or is invalid.
 */
public class ConfigurationException extends PluginException {

    private static final long serialVersionUID = 1L;

    /**
     * Part of the PluginException family, so generic plugin handlers catch bad configuration
     * values as well.
     */
    public ConfigurationException(@NotNull String message) {
        super(message);
    }

    public ConfigurationException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
