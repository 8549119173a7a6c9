package de.velnovex.datasynchronization.messaging;

/**
 * Handle returned by {@link MessagingService#onCustomMessage(String, java.util.function.Consumer)}.
 * Closing it stops delivery of messages on that channel.
 */
@FunctionalInterface
public interface MessagingSubscription {
    void close();

    /**
     * A shared handle whose close() does nothing, so it can be closed any number of times.
     */
    MessagingSubscription NOOP = () -> {};
}
