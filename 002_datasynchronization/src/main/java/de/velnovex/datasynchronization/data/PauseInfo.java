package de.velnovex.datasynchronization.data;

import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.data.MapUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Metadata of a sync pause: why it was set, who set it, when, and when it
 * expires on its own.
 *
 * <p>The value is persisted in {@code paused-players.json} and shared with
 * other servers, where {@link #pausedAtMillis()} decides which of two pauses
 * is newer.
 *
 * @param reason          why the player was paused; never null
 * @param pausedBy        who paused the player (player name, {@code "console"},
 *                        {@code "api"}, …); never null
 * @param pausedAtMillis  epoch millis when the pause was set
 * @param expiresAtMillis epoch millis when the pause ends on its own, or
 *                        {@value #NO_EXPIRY} for a pause without expiry
 */
public record PauseInfo(@NotNull String reason,
                        @NotNull String pausedBy,
                        long pausedAtMillis,
                        long expiresAtMillis) {

    /** Value of {@link #expiresAtMillis()} for a pause that only ends by an explicit resume. */
    static final long NO_EXPIRY = 0L;

    /** Shown in place of a missing reason. */
    static final String NO_REASON = "no reason given";

    /** Shown in place of a missing originator. */
    static final String UNKNOWN_BY = "unknown";

    public PauseInfo {
        // Callers put both values into Map.of and Component.text, which reject null.
        if (reason == null || reason.isBlank()) reason = NO_REASON;
        if (pausedBy == null || pausedBy.isBlank()) pausedBy = UNKNOWN_BY;
        // Any non-positive expiry (e.g. -1 read from an older file) means "no expiry".
        if (expiresAtMillis < 0) expiresAtMillis = NO_EXPIRY;
    }

    /** A pause starting now, without expiry. */
    @NotNull
    public static PauseInfo now(@Nullable final String reason, @Nullable final String pausedBy) {
        return new PauseInfo(reason, pausedBy, System.currentTimeMillis(), NO_EXPIRY);
    }

    /** A pause starting now that expires after {@code durationMs} milliseconds. */
    @NotNull
    public static PauseInfo nowWithDuration(@Nullable final String reason, @Nullable final String pausedBy,
                                            final long durationMs) {
        final long now = System.currentTimeMillis();
        return new PauseInfo(reason, pausedBy, now, now + durationMs);
    }

    /**
     * Reads the fields written by {@link #toMap()}, as found in {@code paused-players.json} and
     * in pause-channel messages. Gson reads numbers as doubles; epoch millis are far below 2^53
     * and convert exactly.
     */
    @NotNull
    static PauseInfo fromMap(@NotNull final Map<String, ?> map) {
        return new PauseInfo(
                MapUtil.getString(map, "reason"),
                MapUtil.getString(map, "pausedBy"),
                (long) MapUtil.getDouble(map, "pausedAtMillis", 0),
                (long) MapUtil.getDouble(map, "expiresAtMillis", NO_EXPIRY));
    }

    /** The four fields under their component names, in declaration order. */
    @NotNull
    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("reason", this.reason);
        map.put("pausedBy", this.pausedBy);
        map.put("pausedAtMillis", this.pausedAtMillis);
        map.put("expiresAtMillis", this.expiresAtMillis);
        return map;
    }

    /** Whether the pause has an expiry and it has been reached at {@code nowMillis}. */
    public boolean isExpired(final long nowMillis) {
        return this.expiresAtMillis > NO_EXPIRY && nowMillis >= this.expiresAtMillis;
    }
}
