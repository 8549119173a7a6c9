package de.velnovex.datasynchronization.storage.impl;

import de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Schema and SQL statements shared by every SQL backend (MariaDB, PostgreSQL, H2).
 * <p>
 * The three databases differ only in a few dialect points &mdash; autoincrement
 * keyword, large-text column type, and how an upsert is spelled. Everything
 * else is plain SQL and lives here once.
 * <p>
 * The player-data uuid is stored as a {@code VARCHAR(36)} string.
 */
public final class SqlSchema {

    /** The three SQL dialects. Only the points listed on each field actually vary. */
    public enum Dialect {
        /** MariaDB: {@code BIGINT AUTO_INCREMENT}, {@code MEDIUMTEXT}, {@code ON DUPLICATE KEY} upsert. */
        MARIADB("BIGINT AUTO_INCREMENT", "MEDIUMTEXT", true),
        /** PostgreSQL: {@code BIGSERIAL}, {@code TEXT}, {@code ON CONFLICT DO UPDATE} upsert. */
        POSTGRESQL("BIGSERIAL", "TEXT", false),
        /** H2: same spelling as MariaDB, {@code TEXT} payload. */
        H2("BIGINT AUTO_INCREMENT", "TEXT", true);

        final String autoIncrement;
        final String dataColumn;
        final boolean mysqlStyleUpsert;

        Dialect(String autoIncrement, String dataColumn, boolean mysqlStyleUpsert) {
            this.autoIncrement = autoIncrement;
            this.dataColumn = dataColumn;
            this.mysqlStyleUpsert = mysqlStyleUpsert;
        }
    }

    private SqlSchema() {}

    // --- Table names -----------------------------------------------------------

    public static String playerDataTable(String prefix) {
        // The prefix is concatenated unquoted into table and index names, so it must be valid
        // inside an SQL identifier.
        return prefix + "player_data";
    }

    public static String historyTable(String prefix) {
        return prefix + "player_history";
    }

    // --- DDL -------------------------------------------------------------------

    /**
     * Creates the player-data and history tables if absent and applies dialect
     * upgrades (MariaDB widening, the {@code pinned} column). Safe to run on every start.
     */
    public static void ensureTables(Connection conn, Dialect d, String prefix) throws SQLException {
        String dataTable = playerDataTable(prefix);
        String historyTable = historyTable(prefix);
        try (Statement stmt = conn.createStatement()) {
            // updated_at has a default but no NOT NULL. upsert sets it on every write, and
            // findInactive and the overview queries read it.
            stmt.execute("CREATE TABLE IF NOT EXISTS " + dataTable + " ("
                    + "uuid VARCHAR(36) NOT NULL, "
                    + "data " + d.dataColumn + " NOT NULL, "
                    + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "PRIMARY KEY (uuid)"
                    + ")");
            // id exists so cleanupHistory can target single rows. saved_at is epoch millis, not a
            // TIMESTAMP.
            stmt.execute("CREATE TABLE IF NOT EXISTS " + historyTable + " ("
                    + "id " + d.autoIncrement + " PRIMARY KEY, "
                    + "uuid VARCHAR(36) NOT NULL, "
                    + "data " + d.dataColumn + " NOT NULL, "
                    + "saved_at BIGINT NOT NULL, "
                    + "pinned BOOLEAN NOT NULL DEFAULT FALSE"
                    + ")");
            // The prefix is part of the index name, so table sets with different prefixes in one
            // schema get distinct index names.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_" + prefix + "history_uuid_saved "
                    + "ON " + historyTable + " (uuid, saved_at)");
            // Widen existing MariaDB data columns to MEDIUMTEXT; idempotent on
            // already-MEDIUMTEXT columns. Failures are ignored.
            if (d == Dialect.MARIADB) {
                for (String t : new String[] { dataTable, historyTable }) {
                    try {
                        // Errors are swallowed, so a failed widening only shows up later as
                        // oversized writes.
                        stmt.execute("ALTER TABLE " + t + " MODIFY COLUMN data " + d.dataColumn + " NOT NULL");
                    } catch (SQLException ignored) {
                    }
                }
            }
            // Older history tables may lack the column; add it, falling back to the
            // plain form where IF NOT EXISTS is unsupported (existing rows get pinned = FALSE).
            try {
                // CREATE TABLE already includes pinned. This only matters for history tables
                // created without it. The plain fallback fails once the column exists, which is
                // ignored.
                stmt.execute("ALTER TABLE " + historyTable + " ADD COLUMN IF NOT EXISTS pinned BOOLEAN NOT NULL DEFAULT FALSE");
            } catch (SQLException ignored) {
                try { stmt.execute("ALTER TABLE " + historyTable + " ADD COLUMN pinned BOOLEAN NOT NULL DEFAULT FALSE"); }
                catch (SQLException ignored2) { /* already present */ }
            }
        }
    }

    // --- upsert ----------------------------------------------------------------

    /**
     * Upsert for the player-data table as a single 3-parameter statement
     * (uuid, insert-data, update-data).
     */
    public static String upsert(Dialect d, String dataTable) {
        // Bind order: 1 = uuid, 2 = data, 3 = the same data again, because the update clause takes
        // its own parameter. PostgreSQL rejects CURRENT_TIMESTAMP(), hence no parentheses in its
        // branch. ON CONFLICT (uuid) relies on uuid being the primary key.
        if (d.mysqlStyleUpsert) {
            // MariaDB and H2: ON DUPLICATE KEY UPDATE.
            return "INSERT INTO " + dataTable + " (uuid, data, updated_at) VALUES (?, ?, CURRENT_TIMESTAMP()) "
                    + "ON DUPLICATE KEY UPDATE data = ?, updated_at = CURRENT_TIMESTAMP()";
        }
        // PostgreSQL: ON CONFLICT ... DO UPDATE.
        return "INSERT INTO " + dataTable + " (uuid, data, updated_at) VALUES (?, ?, CURRENT_TIMESTAMP) "
                + "ON CONFLICT (uuid) DO UPDATE "
                + "SET data = ?, updated_at = CURRENT_TIMESTAMP";
    }

    // --- player data statements -------------------------------------------------

    public static String selectData(String dataTable) {
        return "SELECT data FROM " + dataTable + " WHERE uuid = ?";
    }

    public static String deleteData(String dataTable) {
        return "DELETE FROM " + dataTable + " WHERE uuid = ?";
    }

    public static String selectAll(String dataTable) {
        return "SELECT uuid, data FROM " + dataTable;
    }

    // --- history statements -----------------------------------------------------

    public static String insertHistory(String historyTable) {
        return "INSERT INTO " + historyTable + " (uuid, data, saved_at) VALUES (?, ?, ?)";
    }

    public static String selectHistory(String historyTable) {
        // Parameters: uuid, then row limit.
        return "SELECT data, saved_at FROM " + historyTable + " WHERE uuid = ? ORDER BY saved_at DESC LIMIT ?";
    }

    public static String deleteHistory(String historyTable) {
        return "DELETE FROM " + historyTable + " WHERE uuid = ?";
    }

    /** Drops all but the newest N *unpinned* snapshots — pinned backups are exempt from rotation. */
    public static String cleanupHistory(String historyTable) {
        // Parameters: uuid, uuid, keep count. The extra derived table "sub" is needed because
        // MariaDB refuses LIMIT inside an IN subquery and refuses reading the table being deleted
        // from. Example: 8 unpinned plus 2 pinned rows, keep 5. The 3 oldest unpinned rows go and
        // both pinned rows stay. A keep count of 0 deletes every unpinned row.
        return "DELETE FROM " + historyTable + " WHERE uuid = ? AND pinned = FALSE "
                + "AND id NOT IN (SELECT id FROM (SELECT id FROM " + historyTable
                + " WHERE uuid = ? AND pinned = FALSE ORDER BY saved_at DESC LIMIT ?) sub)";
    }

    public static String setHistoryPinned(String historyTable) {
        // saved_at is not unique, so every snapshot of that player with the same timestamp
        // changes.
        return "UPDATE " + historyTable + " SET pinned = ? WHERE uuid = ? AND saved_at = ?";
    }

    public static String selectPinnedTimestamps(String historyTable) {
        return "SELECT saved_at FROM " + historyTable + " WHERE uuid = ? AND pinned = TRUE";
    }

    // --- maintenance and overview queries --------------------------------------

    public static String findInactive(String dataTable) {
        // The bound value must be a timestamp, since updated_at is TIMESTAMP, unlike saved_at.
        return "SELECT uuid FROM " + dataTable + " WHERE updated_at < ?";
    }

    public static String historySizes(String historyTable) {
        // MariaDB's LENGTH counts bytes while PostgreSQL and H2 count characters, so totals are
        // not comparable across dialects for non-ASCII data.
        return "SELECT uuid, SUM(LENGTH(data)) AS total FROM " + historyTable + " GROUP BY uuid";
    }

    public static String countPlayerData(String dataTable) {
        return "SELECT COUNT(*) FROM " + dataTable;
    }

    public static String overviewPage(String dataTable, OverviewPlayerDataStorage.OverviewSort sort) {
        // Must match the order in overviewPageAfter. The uuid tie-breaker makes the order total,
        // so pages neither overlap nor skip rows. A switch expression without default fails to
        // compile when a new sort constant is added.
        String order = switch (sort) {
            case UUID_ASC -> "uuid ASC";
            case LAST_SEEN_DESC -> "updated_at DESC, uuid ASC";
            case SIZE_DESC -> "LENGTH(data) DESC, uuid ASC";
        };
        // LIMIT is bound before OFFSET.
        return "SELECT uuid, LENGTH(data) AS size, updated_at FROM " + dataTable
                + " ORDER BY " + order + " LIMIT ? OFFSET ?";
    }

    /**
     * Keyset variant matching {@link #overviewPage}'s
     * {@link OverviewPlayerDataStorage.OverviewSort} ordering. Cursor fields are bound as {@code ?};
     * pass {@code isStart=true} for the first-page form (no WHERE clause).
     */
    public static String overviewPageAfter(String dataTable, OverviewPlayerDataStorage.OverviewSort sort,
            boolean isStart) {
        String order = switch (sort) {
            case UUID_ASC -> "uuid ASC";
            case LAST_SEEN_DESC -> "updated_at DESC, uuid ASC";
            case SIZE_DESC -> "LENGTH(data) DESC, uuid ASC";
        };
        StringBuilder sb = new StringBuilder(
                "SELECT uuid, LENGTH(data) AS size, updated_at FROM ").append(dataTable);
        if (!isStart) {
            // Each WHERE mirrors its ORDER BY: "<" for the descending key, ">" for the ascending
            // uuid tie-breaker. Bind the cursor key twice, then its uuid. UUID_ASC needs only the
            // uuid.
            String where = switch (sort) {
                case UUID_ASC -> " WHERE uuid > ?";
                case LAST_SEEN_DESC -> " WHERE (updated_at < ? OR (updated_at = ? AND uuid > ?))";
                case SIZE_DESC -> " WHERE (LENGTH(data) < ? OR (LENGTH(data) = ? AND uuid > ?))";
            };
            sb.append(where);
        }
        // LIMIT is always the last parameter: index 1 on the first page, 2 for UUID_ASC, 4 for the
        // other sorts.
        sb.append(" ORDER BY ").append(order).append(" LIMIT ?");
        return sb.toString();
    }

    /**
     * Builds an {@code IN (...)} history-size query with exactly {@code size}
     * placeholders. The caller must bind the UUIDs in the same order.
     */
    public static String historySizesFor(String historyTable, int size) {
        // Example: size 3 gives "?,?,?". Size 0 gives "IN ()", which these databases reject, so
        // callers need at least one UUID.
        StringBuilder in = new StringBuilder(size * 2);
        for (int i = 0; i < size; i++) {
            if (i > 0) in.append(',');
            in.append('?');
        }
        // UUIDs without any history rows have no row in the result.
        return "SELECT uuid, SUM(LENGTH(data)) AS total FROM " + historyTable
                + " WHERE uuid IN (" + in + ") GROUP BY uuid";
    }
}
