/*
 * Holds immutable per-section switches for an import (players, history, audits) plus an optional
 * audit log; DEFAULT enables all three with no log.
 */
package de.velnovex.datasynchronization.storage;

import de.velnovex.datasynchronization.audit.AuditLog;

/** Per-section opt-in for import. */
public final class ImportOptions {

    /** All sections enabled, no audit log. */
    public static final ImportOptions DEFAULT = new ImportOptions(true, true, true, null);

    private final boolean importPlayers;
    private final boolean importHistory;
    private final boolean importAudits;
    /**
     * May be null, as DEFAULT shows, so callers of auditLog() must allow for that.
     */
    private final AuditLog auditLog;

    public ImportOptions(boolean importPlayers, boolean importHistory,
                          boolean importAudits, AuditLog auditLog) {
        // Arguments are stored as given, without checks.
        this.importPlayers = importPlayers;
        this.importHistory = importHistory;
        this.importAudits = importAudits;
        this.auditLog = auditLog;
    }

    public boolean importPlayers() { return importPlayers; }
    public boolean importHistory() { return importHistory; }
    public boolean importAudits() { return importAudits; }
    public AuditLog auditLog() { return auditLog; }
}
