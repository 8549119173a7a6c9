package de.velnovex.datasynchronization.messaging;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Abstraction for cross-server messaging.
 * <p>
 * Implementations broadcast player data update notifications and custom
 * string messages across all Bukkit servers in a network or cluster.
 */
public interface MessagingService {

    /**
     * Initializes the messaging infrastructure.
     *
     * @throws Exception if subscription or connection fails fatally
     */
    void init() throws Exception;

    /** Shuts down the messaging infrastructure and releases resources. */
    void shutdown();

    /**
     * Publishes a data-update notification for the given player to the cluster.
     *
     * @param playerUUID the UUID of the player whose data changed
     */
    void publishUpdate(UUID playerUUID);

    /**
     * Adds a callback invoked whenever a remote data-update message arrives.
     */
    Runnable addUpdateHandler(Consumer<UUID> handler);

    /**
     * Registers a callback invoked whenever a remote data-update message arrives.
     * A {@code null} handler is ignored.
     */
    @Deprecated
    default void setUpdateHandler(Consumer<UUID> handler) {
        // Unlike addUpdateHandler, this discards the returned removal Runnable. A handler added
        // here cannot be removed later, and earlier handlers are kept rather than replaced.
        if (handler != null) {
            addUpdateHandler(handler);
        }
    }

    // ── Custom message API ───────────────────────────────────────────────────

    /**
     * Publishes an arbitrary string message to a named channel.
     * Does nothing by default.
     *
     * @param channel sub-channel identifier
     * @param data    message payload
     */
    default void publishCustomMessage(String channel, String data) {}

    /**
     * Subscribes to a named channel. Returns a handle that cancels the
     * subscription when {@link MessagingSubscription#close()} is called.
     * By default returns {@link MessagingSubscription#NOOP}.
     */
    default MessagingSubscription onCustomMessage(String channel, Consumer<String> listener) {
        // Returning NOOP instead of null lets callers always call close() without a null check.
        return MessagingSubscription.NOOP;
    }

    /**
     * Returns {@code true} if the service is operational; {@code true} by default.
     */
    default boolean isHealthy() {
        // Implementations without their own health check are reported as healthy.
        return true;
    }
}
