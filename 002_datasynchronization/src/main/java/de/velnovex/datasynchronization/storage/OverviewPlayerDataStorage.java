package de.velnovex.datasynchronization.storage;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Read-only, sorted overview paging of stored player data. */
public interface OverviewPlayerDataStorage {

    enum OverviewSort { UUID_ASC, LAST_SEEN_DESC, SIZE_DESC }

    /** One overview row: UUID, size and last-seen time. */
    record OverviewRow(UUID uuid, long currentBytes, long updatedAtMillis) {}

    /** Keyset cursor between pages - empty = first page. */
    record OverviewCursor(Map<Integer, ShardPosition> perShard) {
        public static final OverviewCursor START = new OverviewCursor(Map.of());
        public boolean isStart() { return perShard.isEmpty(); }
    }

    /** Position in one shard's sort order: sort-value + uuid tie-breaker. */
    record ShardPosition(long sortValue, String uuid) {}

    /** Cursor-based page + the cursor for the next page. */
    record OverviewPageResult(List<OverviewRow> rows, OverviewCursor nextCursor, boolean hasMore) {}

    /** Load a sorted page. */
    CompletableFuture<List<OverviewRow>> loadOverviewPage(int offset, int limit, OverviewSort sort);

    /** Cursor-based variant of {@link #loadOverviewPage}. */
    CompletableFuture<OverviewPageResult> loadOverviewPageAfter(
            OverviewCursor cursor, int limit, OverviewSort sort);

    /** Reference comparator for ordering rows in memory by the given sort. */
    static Comparator<OverviewRow> defaultComparator(OverviewSort sort) {
        // Each sort breaks ties on UUID ascending, so the order is total and stays stable between
        // pages.
        return switch (sort) {
            // UUID.compareTo compares the two signed 64-bit halves, which can differ from the
            // string order of ShardPosition.uuid.
            case UUID_ASC -> Comparator.comparing(OverviewRow::uuid);
            case LAST_SEEN_DESC -> Comparator
                    .comparingLong(OverviewRow::updatedAtMillis).reversed()
                    .thenComparing(OverviewRow::uuid);
            case SIZE_DESC -> Comparator
                    .comparingLong(OverviewRow::currentBytes).reversed()
                    .thenComparing(OverviewRow::uuid);
        };
    }
}
