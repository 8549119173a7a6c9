package de.velnovex.datasynchronization.api.exception;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;

import java.util.UUID;

/**
 * Thrown when loading or saving player data fails.
 */
public class PlayerDataException extends DataSynchronizationException {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null for the constructors without a UUID, so callers must null-check getPlayerUuid().
     */
    @Nullable
    private final UUID playerUuid;

    public PlayerDataException(@NotNull String message) {
        super(message);
        this.playerUuid = null;
    }

    public PlayerDataException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
        this.playerUuid = null;
    }

    /**
     * The UUID-first overloads tie the failure to one player; passing null here is the same as the
     * message-only form.
     */
    public PlayerDataException(@Nullable UUID playerUuid, @NotNull String message) {
        super(message);
        this.playerUuid = playerUuid;
    }

    public PlayerDataException(@Nullable UUID playerUuid, @NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
        this.playerUuid = playerUuid;
    }

    /**
     * @return the affected player's UUID, or {@code null} when the failure is not tied to a single player
     */
    @Nullable
    public UUID getPlayerUuid() {
        return playerUuid;
    }
}
