/*
 * Satisfies the messaging contract while doing nothing: updates are never sent or delivered, and
 * each handler registration returns a remover with nothing to remove.
 */
package de.velnovex.datasynchronization.messaging.impl;

import de.velnovex.datasynchronization.messaging.MessagingService;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * No-op messaging implementation.
 */
public final class NoOpMessagingService implements MessagingService {

    @Override
    public void init() {
        // No-op
    }

    @Override
    public void shutdown() {
        // No-op
    }

    @Override
    public void publishUpdate(UUID uuid) {
        // No-op
    }

    @Override
    public Runnable addUpdateHandler(Consumer<UUID> handler) {
        return () -> {
        };
    }


}
