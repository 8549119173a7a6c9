/*
 * Carries immutable export settings: whether per-player history is included, how many entries per
 * player, and audit and error records to embed; isV2 reports whether any optional section is in
 * use.
 */
package de.velnovex.datasynchronization.storage;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.util.RecentErrorsHandler;

import java.util.Collections;
import java.util.List;

/** Selects which optional sections are included in an export. */
public final class ExportOptions {

    /**
     * Turns on no optional section, so isV2 is false for it.
     */
    public static final ExportOptions LEGACY_V1 = new ExportOptions(false, 0, List.of(), List.of());

    private final boolean includeHistory;
    private final int historyPerPlayer;
    private final List<AuditEntry> audits;
    private final List<RecentErrorsHandler.Record> errors;

    public ExportOptions(boolean includeHistory, int historyPerPlayer,
                          List<AuditEntry> audits, List<RecentErrorsHandler.Record> errors) {
        this.includeHistory = includeHistory;
        // Negative counts clamp to zero, e.g. -5 becomes 0.
        this.historyPerPlayer = Math.max(0, historyPerPlayer);
        // Null becomes an empty list; otherwise this is a read-only view, so later changes to the
        // caller's list still show through.
        this.audits = audits == null ? List.of() : Collections.unmodifiableList(audits);
        this.errors = errors == null ? List.of() : Collections.unmodifiableList(errors);
    }

    public boolean isV2() {
        // The history flag alone makes an export v2, even when historyPerPlayer is 0.
        return includeHistory || !audits.isEmpty() || !errors.isEmpty();
    }

    public boolean includeHistory() { return includeHistory; }
    public int historyPerPlayer() { return historyPerPlayer; }
    public List<AuditEntry> audits() { return audits; }
    public List<RecentErrorsHandler.Record> errors() { return errors; }
}
