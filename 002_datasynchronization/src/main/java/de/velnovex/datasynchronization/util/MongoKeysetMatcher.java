package de.velnovex.datasynchronization.util;

import de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage;

import java.util.Date;
import java.util.List;

import org.bson.Document;

/**
 * Pattern-matching helpers that build keyset-cursor match filters,
 * sort stages, and shard-position projections for MongoDB.
 *
 * <p>Every method takes a non-null enum constant and returns a typed result; no
 * {@code default -> null} branches, no {@code throw UnsupportedOperationException}.
 */
public final class MongoKeysetMatcher {

    private MongoKeysetMatcher() {}

    /**
     * Returns the Mongo filter that selects rows strictly "after" the cursor in
     * the given sort order.
     */
    public static Document matchAfter(
            OverviewPlayerDataStorage.OverviewSort sort, OverviewPlayerDataStorage.ShardPosition anchor) {
        // For descending sorts, the next page holds rows with a smaller sort value, or an equal
        // value and a larger _id. This mirrors sortStage's ascending _id tie-break, so rows
        // sharing a value are neither skipped nor repeated.
        return switch (sort) {
            // _id is compared against the anchor's uuid string, so ordering follows the stored _id
            // values.
            case UUID_ASC -> new Document("_id", new Document("$gt", anchor.uuid()));
            case LAST_SEEN_DESC -> new Document("$or", List.of(
                    new Document("updatedAt", new Document("$lt", new Date(anchor.sortValue()))),
                    new Document("updatedAt", new Date(anchor.sortValue()))
                            .append("_id", new Document("$gt", anchor.uuid()))));
            case SIZE_DESC -> new Document("$or", List.of(
                    new Document("size", new Document("$lt", anchor.sortValue())),
                    new Document("size", anchor.sortValue())
                            .append("_id", new Document("$gt", anchor.uuid()))));
        };
    }

    /** Mongo `$sort` stage for the given cursor sort order. */
    public static Document sortStage(OverviewPlayerDataStorage.OverviewSort sort) {
        return switch (sort) {
            // This must stay in step with matchAfter; a different tie-break order would make pages
            // skip or repeat rows.
            case UUID_ASC -> new Document("_id", 1);
            case LAST_SEEN_DESC -> new Document("updatedAt", -1).append("_id", 1);
            case SIZE_DESC -> new Document("size", -1).append("_id", 1);
        };
    }

    /** Returns the shard position the caller should remember after consuming {@code lastRow}. */
    public static OverviewPlayerDataStorage.ShardPosition positionAfter(
            OverviewPlayerDataStorage.OverviewSort sort, OverviewPlayerDataStorage.OverviewRow lastRow) {
        long sortValue = switch (sort) {
            // UUID_ASC pages on _id alone; matchAfter never reads the numeric value for this
            // order.
            case UUID_ASC -> 0L;
            // Epoch millis, which matchAfter turns back into a Date to compare against updatedAt.
            case LAST_SEEN_DESC -> lastRow.updatedAtMillis();
            case SIZE_DESC -> lastRow.currentBytes();
        };
        return new OverviewPlayerDataStorage.ShardPosition(sortValue, lastRow.uuid().toString());
    }
}
