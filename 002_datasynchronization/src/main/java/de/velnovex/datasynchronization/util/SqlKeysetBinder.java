package de.velnovex.datasynchronization.util;

import de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Keyset-pagination parameter-binder logic for SQL storage backends.
 */
public final class SqlKeysetBinder {

    private SqlKeysetBinder() {}

    /**
     * Binds the keyset cursor position into a PreparedStatement. Returns the
     * index of the next free parameter slot.
     *
     * @param ps        the PreparedStatement being built
     * @param sort      the active overview sort
     * @param anchor    the shard position to anchor the page after
     * @param startIdx  the next 1-based parameter index to bind
     * @return the index after the last bound value
     */
    public static int bindCursor(
            PreparedStatement ps,
            OverviewPlayerDataStorage.OverviewSort sort,
            OverviewPlayerDataStorage.ShardPosition anchor,
            int startIdx) throws SQLException {
        // Parameter order must match the statement's placeholders: uuid only for UUID_ASC,
        // otherwise sort value, the same value again, then uuid. With startIdx 2 and
        // LAST_SEEN_DESC, slots 2 to 4 are bound and 5 is returned.
        int idx = startIdx;
        switch (sort) {
            case UUID_ASC -> ps.setString(idx++, anchor.uuid());
            case LAST_SEEN_DESC -> {
                // sortValue holds epoch millis for this order, taken from updatedAtMillis in
                // positionAfter.
                Timestamp ts = new Timestamp(anchor.sortValue());
                ps.setTimestamp(idx++, ts);
                ps.setTimestamp(idx++, ts);
                ps.setString(idx++, anchor.uuid());
            }
            case SIZE_DESC -> {
                ps.setLong(idx++, anchor.sortValue());
                ps.setLong(idx++, anchor.sortValue());
                ps.setString(idx++, anchor.uuid());
            }
        }
        return idx;
    }

    /** Returns the shard position the caller should remember after consuming {@code lastRow}. */
    public static OverviewPlayerDataStorage.ShardPosition positionAfter(
            OverviewPlayerDataStorage.OverviewSort sort, OverviewPlayerDataStorage.OverviewRow lastRow) {
        long sortValue = switch (sort) {
            // UUID_ASC binds only the uuid, so this value is never read.
            case UUID_ASC -> 0L;
            case LAST_SEEN_DESC -> lastRow.updatedAtMillis();
            case SIZE_DESC -> lastRow.currentBytes();
        };
        // This produces the same position as MongoKeysetMatcher.positionAfter, so ShardMerger can
        // carry either through one cursor.
        return new OverviewPlayerDataStorage.ShardPosition(sortValue, lastRow.uuid().toString());
    }
}
