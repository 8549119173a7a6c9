package de.velnovex.datasynchronization.audit;

import de.velnovex.datasynchronization.api.annotation.Nullable;

/**
 * A single audit-trail entry.
 */
public final class AuditEntry {

    /** Well-known action keys. */
    public enum Action {
        // ── Core sync lifecycle
        SAVE,
        /**
         * Constants travel between servers by name(). Renaming or removing one causes entries that
         * still use the old name to be dropped by receiving servers.
         */
        LOAD,
        PURGE,
        RESTORE,           // undo of a prior PURGE
        FORCE_SYNC,
        EDIT,
        EXPORT,
        IMPORT,
        MOVE,              // cross-group data migration
        RESET,             // full per-player wipe

        // ── Operator / lifecycle
        CACHE_CLEAR,       // admin evicted per-player cache entries
        RELOAD,
        MERGE,             // two PlayerData rows combined
        RESHARD,
        PAUSE,             // a sync pause was applied
        RESUME,            // a sync pause was released
        KICK,
        MODULE_TOGGLE,     // a module was enabled/disabled on a player's data
        VIEW_COPY,
        PIN,
        SESSION_FORCE_RELEASE,
        SYNC_FAIL,

        // ── Plugin lifecycle
        STARTUP,
        SHUTDOWN,
        BREAKER_STATE      // sync breaker opened/closed
    }

    /**
     * Every field is final and set once, so an entry can be shared between threads and the cluster
     * channel without copying.
     */
    private final long timestamp;
    private final String playerUuid;
    @Nullable private final String playerName;
    private final Action action;
    private final String server;
    private final String performedBy;
    @Nullable private final String details;

    /**
     * The constructor does no validation. playerUuid must not be null, because AuditLog.query
     * calls equals on it.
     */
    public AuditEntry(long timestamp, String playerUuid, @Nullable String playerName,
                      Action action, String server, String performedBy, @Nullable String details) {
        this.timestamp = timestamp;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.action = action;
        this.server = server;
        this.performedBy = performedBy;
        this.details = details;
    }

    public long getTimestamp() { return timestamp; }

    public String getPlayerUuid() { return playerUuid; }

    @Nullable
    public String getPlayerName() { return playerName; }

    public Action getAction() { return action; }

    public String getServer() { return server; }

    public String getPerformedBy() { return performedBy; }

    @Nullable
    public String getDetails() { return details; }

    @Override
    public String toString() {
        // Nullable fields print as "null".
        return "AuditEntry{" +
                "timestamp=" + timestamp +
                ", playerUuid='" + playerUuid + '\'' +
                ", playerName='" + playerName + '\'' +
                ", action=" + action +
                ", server='" + server + '\'' +
                ", performedBy='" + performedBy + '\'' +
                ", details='" + details + '\'' +
                '}';
    }
}
