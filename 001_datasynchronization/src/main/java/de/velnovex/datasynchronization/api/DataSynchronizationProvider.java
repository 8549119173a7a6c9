package de.velnovex.datasynchronization.api;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.exception.ApiNotAvailableException;

/**
 * Entry point for the DataSynchronization API.
 *
 * <p>The DataSynchronization plugin calls
 * {@link DataSynchronizationProvider#register(DataSynchronizationAPI)} to make the API available.
 * Consuming plugins call {@link DataSynchronizationProvider#get()} to access it.</p>
 *
 * <p>If no implementation is registered, {@link #get()} throws
 * {@link ApiNotAvailableException} with a descriptive error message.</p>
 *
 * <pre>{@code
 * // In your plugin's onEnable():
 * DataSynchronizationAPI api = DataSynchronizationProvider.get();
 *
 * // Save the player's current state:
 * api.savePlayerData(player.getUniqueId(), capturedData);
 *
 * // Load it back later:
 * api.getPlayerData(player.getUniqueId()).thenAccept(data -> { ... });
 * }</pre>
 */
public final class DataSynchronizationProvider {

    /**
     * Volatile, so an instance set by register() on one thread is visible to get() on any other
     * thread without locking.
     */
    private static volatile DataSynchronizationAPI instance;

    private DataSynchronizationProvider() {
    }

    /**
     * Returns the DataSynchronizationAPI instance.
     *
     * @return The API implementation
     * @throws ApiNotAvailableException if no implementation is registered
     */
    public static @NotNull DataSynchronizationAPI get() {
        // The field is read once into a local, so the null check and the return see the same value
        // even if unregister() runs in between.
        DataSynchronizationAPI api = instance;
        if (api == null) {
            throw new ApiNotAvailableException(
                "DataSynchronization API is not available. "
                + "Ensure the DataSynchronization plugin is installed and your plugin "
                + "depends on it (softdepend/depend)."
            );
        }
        return api;
    }

    /**
     * Internal: registers the API implementation.
     */
    public static void register(@NotNull DataSynchronizationAPI api) {
        // A later call replaces any earlier instance without a check.
        instance = api;
    }

    /**
     * Internal: clears the registered API implementation.
     */
    public static void unregister() {
        instance = null;
    }
}
