package de.velnovex.datasynchronization.util;

import de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Merges per-shard overview results into a single globally-sorted page.
 *
 * <p>Each shard returns up to {@code limit} rows in the global sort order. The
 * merger sorts all rows together, emits the top {@code limit}, and advances
 * each contributing shard's cursor position to its last emitted row.
 */
public final class ShardMerger {

    private ShardMerger() {}

    /**
     * Merges {@code perShard} (one list per shard) and returns an
     * {@code OverviewPageResult} shape-equivalent to what a single-shard
     * implementation would return.
     *
     * @param perShard        one List per-shard, each sorted by {@code sort}
     * @param limit           the page size asked by the caller
     * @param sort            global sort order
     * @param previousCursor  input cursor (used to seed the per-shard next-cursor)
     * @param positionAfter   callback that computes the shard-position after consuming a row
     */
    public static OverviewPlayerDataStorage.OverviewPageResult merge(
            List<OverviewPlayerDataStorage.OverviewRow>[] perShard,
            int limit,
            OverviewPlayerDataStorage.OverviewSort sort,
            OverviewPlayerDataStorage.OverviewCursor previousCursor,
            BiFunction<OverviewPlayerDataStorage.OverviewSort, OverviewPlayerDataStorage.OverviewRow, OverviewPlayerDataStorage.ShardPosition> positionAfter) {
        // Collect rows into a single list, sort once with the global comparator,
        // and emit the top ``limit``.
        List<OverviewPlayerDataStorage.OverviewRow> merged = new ArrayList<>(limit * perShard.length);
        // List capacity is limit times shard count, e.g. 3 shards at limit 50 reserve 150 slots.
        for (List<OverviewPlayerDataStorage.OverviewRow> shardRows : perShard) {
            merged.addAll(shardRows);
        }
        Comparator<OverviewPlayerDataStorage.OverviewRow> cmp = defaultComparator(sort);
        // All comparators end with a uuid tie-break, so the merged order is deterministic across
        // calls.
        merged.sort(cmp);
        // The page is copied so the result does not stay a view backed by the full merged list.
        List<OverviewPlayerDataStorage.OverviewRow> result = new ArrayList<>(merged.subList(0, Math.min(limit, merged.size())));

        // For each shard that contributed to the page, the resume position
        // advances to the LAST emitted row of that shard. Shards that didn't
        // contribute keep whatever position the caller had.
        IdentityHashMap<OverviewPlayerDataStorage.OverviewRow, Integer> rowToShard =
                new IdentityHashMap<>(merged.size());
        // Uses an identity map so rows that compare equal but came from different shards stay
        // attributed to their own shard. merged holds the same row objects, so lookups hit.
        for (int s = 0; s < perShard.length; s++) {
            for (OverviewPlayerDataStorage.OverviewRow r : perShard[s]) {
                rowToShard.put(r, s);
            }
        }
        OverviewPlayerDataStorage.OverviewRow[] lastUsedPerShard =
                new OverviewPlayerDataStorage.OverviewRow[perShard.length];
        // result is in sorted order, so the last assignment for a shard is its furthest emitted
        // row. Rows fetched but not emitted are read again on the next page.
        for (OverviewPlayerDataStorage.OverviewRow row : result) {
            Integer s = rowToShard.get(row);
            if (s != null) lastUsedPerShard[s] = row;
        }

        // This starts from the previous cursor, so shards with no emitted row keep their old
        // position. previousCursor must be non-null.
        Map<Integer, OverviewPlayerDataStorage.ShardPosition> nextPositions = new HashMap<>(previousCursor.perShard());
        boolean hasMore = merged.size() > limit;
        for (int shardId = 0; shardId < perShard.length; shardId++) {
            OverviewPlayerDataStorage.OverviewRow lastUsed = lastUsedPerShard[shardId];
            if (lastUsed != null) {
                nextPositions.put(shardId, positionAfter.apply(sort, lastUsed));
            }
            // Heuristic: if the shard returned exactly `limit` rows, assume there's more to read.
            if (perShard[shardId].size() == limit) {
                // With limit 50, any shard returning 50 rows sets hasMore. If every shard returned
                // fewer, it is true only when merged rows beyond the page were left unread.
                hasMore = true;
            }
        }
        return new OverviewPlayerDataStorage.OverviewPageResult(
                result,
                new OverviewPlayerDataStorage.OverviewCursor(nextPositions),
                hasMore);
    }

    /** Comparator matching the global sort order, with the uuid as tie-break. */
    private static Comparator<OverviewPlayerDataStorage.OverviewRow> defaultComparator(OverviewPlayerDataStorage.OverviewSort sort) {
        return switch (sort) {
            case UUID_ASC -> Comparator.comparing(OverviewPlayerDataStorage.OverviewRow::uuid);
            // reversed applies only to the sort value; the uuid tie-break stays ascending,
            // matching the Mongo sort stage.
            case LAST_SEEN_DESC -> Comparator.comparingLong(OverviewPlayerDataStorage.OverviewRow::updatedAtMillis)
                    .reversed()
                    .thenComparing(OverviewPlayerDataStorage.OverviewRow::uuid);
            case SIZE_DESC -> Comparator.comparingLong(OverviewPlayerDataStorage.OverviewRow::currentBytes)
                    .reversed()
                    .thenComparing(OverviewPlayerDataStorage.OverviewRow::uuid);
        };
    }
}
