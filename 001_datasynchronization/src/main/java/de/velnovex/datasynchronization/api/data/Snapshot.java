package de.velnovex.datasynchronization.api.data;

import de.velnovex.datasynchronization.api.annotation.NotNull;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

/**
 * Ein Snapshot von {@link PlayerData} zu einem bestimmten Zeitpunkt.
 *
 * @param playerUuid    UUID des Spielers
 * @param timestampMillis Zeitstempel der Aufnahme (Epoch-Millis)
 * @param data          Gespeicherte Spieler-Daten
 */
public record Snapshot(
        @NotNull UUID playerUuid,
        long timestampMillis,
        @NotNull PlayerData data
) {

    /**
     * @return Zeitpunkt der Snapshot-Aufnahme als {@link Instant}
     */
    public @NotNull Instant takenAt() {
        return Instant.ofEpochMilli(this.timestampMillis);
    }

    /**
     * @return Alter des Snapshots ab jetzt
     */
    public @NotNull Duration age() {
        // Negative when timestampMillis lies in the future, because Duration.between does not
        // clamp at zero.
        return Duration.between(takenAt(), Instant.now());
    }

    @Override
    public @NotNull UUID playerUuid() {
        return this.playerUuid;
    }

    @Override
    public @NotNull PlayerData data() {
        return this.data;
    }
}
