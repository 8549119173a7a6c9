package de.velnovex.datasynchronization.command;

import jakarta.inject.Singleton;

import java.time.Duration;

/**
 * Command-tree tuning parameters.
 */
@Singleton
public record CommandTunables(
        Duration confirmTtl,
        int progressThreshold,
        int progressNotifyEvery,
        int defaultPageSize,
        Duration offlinePlayerCacheTtl,
        Duration shutdownSaveDeadline
) {
    /** Production defaults. Tweak via a custom instance if you need different values. */
    public static CommandTunables defaults() {
        // Arguments follow component order: 15-second confirmation TTL, 5-minute offline-player
        // cache, 20-second shutdown save deadline.
        return new CommandTunables(
                ConfirmationTokens.DEFAULT_TTL,
                20, 500,
                10,
                Duration.ofMinutes(5),
                Duration.ofSeconds(20)
        );
    }
}
