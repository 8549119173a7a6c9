/*
 * Stores player data and its snapshot history in MongoDB. Each player has one document in the
 * prefixed player_data collection, keyed by the UUID string, and each snapshot is a separate
 * document in player_history. init builds the client from either a full connection URI or the
 * address and credential fields, and it must run first because it assigns the client, both
 * collections and the executor that every other call uses. Each operation runs on that executor as
 * a CompletableFuture and wraps driver or decoding failures in StorageException. Payloads pass
 * through PayloadCodec with the shared Gson, and overview pages are read either by offset or by a
 * keyset cursor built with MongoKeysetMatcher.
 */
package de.velnovex.datasynchronization.storage.impl;

import com.google.gson.Gson;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.exception.StorageException;
import de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage;
import de.velnovex.datasynchronization.storage.StorageProvider;
import de.velnovex.datasynchronization.util.JsonCodec;
import de.velnovex.datasynchronization.util.MongoKeysetMatcher;
import de.velnovex.datasynchronization.util.PayloadCodec;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import org.bson.Document;
import org.bson.conversions.Bson;

public final class MongoDBStorageProvider implements StorageProvider {

    private final ConfigManager config;
    private final Logger logger;
    private final Gson gson;

    /**
     * Null until init runs; shutdown checks for this so it can be called even when init failed
     * before the client was created.
     */
    private MongoClient mongoClient;
    private MongoCollection<Document> collection;
    private MongoCollection<Document> historyCollection;
    private ExecutorService executor;

    public MongoDBStorageProvider(ConfigManager config, Logger logger) {
        this.config = config;
        this.logger = logger;
        // The shared Gson instance is used for both encoding and decoding, so stored payloads and
        // loaded ones follow the same JSON mapping.
        this.gson = JsonCodec.gson();
    }

    private String encodePayload(PlayerData data) {
        // The compression flag is read from config on every save, so changing it affects only
        // payloads written afterwards.
        return PayloadCodec.encode(data, gson, config.isStorageCompression());
    }

    private Map<String, Object> decodePayload(String stored) {
        return PayloadCodec.decode(stored, gson);
    }

    private PlayerData toPlayerData(String stored) {
        return PayloadCodec.toPlayerData(stored, gson);
    }

    /**
     * Nothing is opened lazily: every other method reads the fields assigned here, so this must
     * complete before any save, load or query is issued.
     */
    @Override
    public void init(ExecutorService executor) throws Exception {
        this.executor = executor;

        String uri = config.getMongoConnectionUri();
        // A configured connection URI takes precedence, and the address, user and password fields
        // are then ignored for the URI. The database name is still taken from config when the
        // collections are looked up below.
        if (uri == null || uri.isEmpty()) {
            String address = config.getDbAddress();
            if (!address.contains(":")) {
                // An address without a colon gets MongoDB's default port, so "dbhost" becomes
                // "dbhost:27017"; an address that already contains a colon is used as given.
                address += ":27017";
            }

            String user = config.getDbUsername();
            String pass = config.getDbPassword();
            String db = config.getDbDatabase();

            // Credentials go into the URI only when both user and password are non-empty; if
            // either is missing, the connection is made without authentication in the URI.
            if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {
                // Both parts are URL-encoded so that characters such as '@', ':' or '/' in a
                // password cannot be read as URI delimiters.
                uri = "mongodb://" + urlEncode(user) + ":" + urlEncode(pass) + "@" + address + "/" + db;
            } else {
                uri = "mongodb://" + address + "/" + db;
            }
        }

        MongoClientSettings settings = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(uri))
                .applyToConnectionPoolSettings(pool -> pool
                        .maxSize(config.getMaxPoolSize())
                        .minSize(Math.min(config.getMinIdle(), config.getMaxPoolSize()))
                        .maxConnectionIdleTime(config.getMaxLifetime(), TimeUnit.MILLISECONDS))
                .applyToSocketSettings(socket -> socket
                        .connectTimeout((int) config.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(30, TimeUnit.SECONDS))
                .build();

        mongoClient = MongoClients.create(settings);
        MongoDatabase database = mongoClient.getDatabase(config.getDbDatabase());
        String collectionName = config.getMongoCollectionPrefix() + "player_data";
        collection = database.getCollection(collectionName);
        // Both collection names share the configured prefix, so several installations can use one
        // database without clashing.
        historyCollection = database.getCollection(config.getMongoCollectionPrefix() + "player_history");

        logger.info("MongoDB storage initialized (collection: " + collectionName + ").");
    }

    @Override
    public void shutdown() {
        if (mongoClient != null) {
            mongoClient.close();
        }
    }

    @Override
    public void healthCheck() throws Exception {
        // Runs the ping command against the configured database; any connection or authentication
        // failure surfaces as the thrown exception.
        mongoClient.getDatabase(config.getDbDatabase()).runCommand(new Document("ping", 1));
    }

    @Override
    public CompletableFuture<Void> savePlayerData(UUID uuid, PlayerData playerData) {
        return CompletableFuture.runAsync(() -> {
            try {
                String json = encodePayload(playerData);
                // The UUID string is the document _id, so each player has at most one document.
                // updatedAt records the save time and is what findInactivePlayersSince filters on.
                Document doc = new Document("_id", uuid.toString())
                        .append("data", json)
                        .append("updatedAt", new Date());
                // With upsert enabled, the first save inserts the document and later saves replace
                // it whole, so no fields from an older version survive.
                collection.replaceOne(
                        Filters.eq("_id", uuid.toString()),
                        doc,
                        new ReplaceOptions().upsert(true)
                );
            } catch (Exception e) {
                // Thrown inside the async task, so callers see it as the cause of the future's
                // completion exception.
                throw new StorageException("Failed to save player data for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Document doc = collection.find(Filters.eq("_id", uuid.toString())).first();
                // A missing document completes the future with null rather than failing it.
                if (doc == null) return null;
                return toPlayerData(doc.getString("data"));
            } catch (Exception e) {
                throw new StorageException("Failed to load player data for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> deletePlayerData(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            try {
                collection.deleteOne(Filters.eq("_id", uuid.toString()));
            } catch (Exception e) {
                throw new StorageException("Failed to delete player data for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Integer> streamAllPlayerData(BiConsumer<UUID, PlayerData> consumer) {
        return CompletableFuture.supplyAsync(() -> {
            // Documents that cannot be read are logged and skipped so one bad record cannot stop
            // the stream; an exception from the consumer ends it. The returned count includes only
            // documents handed to the consumer.
            int n = 0;
            for (Document doc : collection.find()) {
                UUID uuid;
                PlayerData data;
                try {
                    // An _id that is not a valid UUID, or a payload that cannot be decoded, lands
                    // in the catch below and only skips that document.
                    uuid = UUID.fromString(doc.getString("_id"));
                    data = toPlayerData(doc.getString("data"));
                } catch (Exception e) {
                    logger.warning("Skipping malformed document during stream: " + e.getMessage());
                    continue;
                }
                if (data == null) {
                    logger.warning("Skipping " + uuid + " during stream: payload is null/empty.");
                    continue;
                }
                consumer.accept(uuid, data);
                n++;
            }
            return n;
        }, executor);
    }

    /**
     * Unlike the stream, a malformed _id or undecodable payload here aborts the entire load with
     * StorageException; only null payloads are skipped.
     */
    @Override
    public CompletableFuture<Map<UUID, PlayerData>> loadAllPlayerData() {
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, PlayerData> result = new HashMap<>();
            try {
                for (Document doc : collection.find()) {
                    UUID uuid = UUID.fromString(doc.getString("_id"));
                    PlayerData data = toPlayerData(doc.getString("data"));
                    if (data == null) {
                        logger.warning("Skipping " + uuid + " in loadAll: payload is null/empty.");
                        continue;
                    }
                    result.put(uuid, data);
                }
                return result;
            } catch (Exception e) {
                throw new StorageException("Failed to load all player data", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> saveHistory(UUID uuid, PlayerData playerData, long timestamp) {
        return CompletableFuture.runAsync(() -> {
            try {
                // Each call inserts a new document, and snapshots start unpinned. savedAt is
                // stored as the caller's long timestamp, not as a Date, which is why it is read
                // back with getLong.
                Document doc = new Document("uuid", uuid.toString())
                        .append("data", encodePayload(playerData))
                        .append("savedAt", timestamp)
                        .append("pinned", false);
                historyCollection.insertOne(doc);
            } catch (Exception e) {
                throw new StorageException("Failed to save history for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Map.Entry<Long, PlayerData>>> loadHistory(UUID uuid, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<Map.Entry<Long, PlayerData>> result = new ArrayList<>();
            try {
                // Sorting by savedAt descending before the limit returns the newest snapshots
                // first. For example, a limit of 5 yields the five most recent; entries with a
                // null payload are then dropped, so fewer may come back.
                FindIterable<Document> docs = historyCollection
                        .find(Filters.eq("uuid", uuid.toString()))
                        .sort(new Document("savedAt", -1))
                        .limit(limit);
                for (Document doc : docs) {
                    long savedAt = doc.getLong("savedAt");
                    PlayerData data = toPlayerData(doc.getString("data"));
                    if (data == null) continue;
                    result.add(new AbstractMap.SimpleEntry<>(savedAt, data));
                }
                return result;
            } catch (Exception e) {
                throw new StorageException("Failed to load history for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> cleanupHistory(UUID uuid, int maxEntries) {
        return CompletableFuture.runAsync(() -> {
            try {
                // Zwei-Schritt: erst Cutoff bestimmen, dann den Cutoff und alles
                // was älter ist UND nicht gepinnt ist löschen. So bleiben Pins erhalten.
                Bson unpinnedFilter = Filters.and(
                        Filters.eq("uuid", uuid.toString()),
                        Filters.ne("pinned", true)
                );
                // With unpinned savedAt values 50, 40, 30, 20 and 10 and maxEntries 3, skipping
                // three of the newest finds 20, so 20 and 10 are deleted and 50, 40 and 30 remain.
                // With three or fewer unpinned entries, nothing is found and nothing is deleted.
                Document old = historyCollection
                        .find(unpinnedFilter)
                        .sort(new Document("savedAt", -1))
                        .skip(maxEntries)
                        .limit(1)
                        .first();

                if (old != null) {
                    long cutoff = old.getLong("savedAt");
                    historyCollection.deleteMany(
                            Filters.and(unpinnedFilter, Filters.lte("savedAt", cutoff))
                    );
                }
            } catch (Exception e) {
                throw new StorageException("Failed to cleanup history for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> setHistoryPinned(
            UUID uuid, long timestamp, boolean pinned) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Snapshots are identified by uuid plus savedAt. updateOne changes at most one
                // matching document.
                com.mongodb.client.result.UpdateResult result =
                        historyCollection.updateOne(
                                Filters.and(
                                        Filters.eq("uuid", uuid.toString()),
                                        Filters.eq("savedAt", timestamp)
                                ),
                                new Document("$set", new Document("pinned", pinned))
                        );
                // The modified count is zero both when no snapshot matches and when it already had
                // the requested pinned value, so false does not by itself mean the snapshot is
                // missing.
                return result.getModifiedCount() > 0;
            } catch (Exception e) {
                throw new StorageException(
                        "Failed to set pinned=" + pinned + " for snapshot "
                                + uuid + "@" + timestamp, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Set<Long>> loadPinnedHistoryTimestamps(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            Set<Long> result = new HashSet<>();
            try {
                FindIterable<Document> docs = historyCollection
                        .find(Filters.and(
                                Filters.eq("uuid", uuid.toString()),
                                Filters.eq("pinned", true)
                        ))
                        .projection(new Document("savedAt", 1));
                for (Document doc : docs) {
                    result.add(doc.getLong("savedAt"));
                }
                return result;
            } catch (Exception e) {
                throw new StorageException(
                        "Failed to load pinned timestamps for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> deleteHistory(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            try {
                historyCollection.deleteMany(Filters.eq("uuid", uuid.toString()));
            } catch (Exception e) {
                throw new StorageException("Failed to delete history for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<UUID>> findInactivePlayersSince(long cutoffTimestamp) {
        return CompletableFuture.supplyAsync(() -> {
            List<UUID> result = new ArrayList<>();
            try {
                // The comparison is strict, so a player whose updatedAt equals the cutoff
                // millisecond is not returned. Documents lacking updatedAt do not match the
                // less-than filter.
                FindIterable<Document> docs = collection.find(
                        Filters.lt("updatedAt", new Date(cutoffTimestamp))
                );
                for (Document doc : docs) {
                    result.add(UUID.fromString(doc.getString("_id")));
                }
                return result;
            } catch (Exception e) {
                throw new StorageException("Failed to find inactive players", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Map<UUID, Long>> getAllHistorySizes() {
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, Long> result = new HashMap<>();
            try {
                // Groups all snapshots by uuid and sums the UTF-8 byte length of each stored
                // payload string. For example, two snapshots of 1200 and 800 bytes report 2000;
                // this measures the payload text, not the full document size.
                List<Document> pipeline = List.of(
                        new Document("$group", new Document("_id", "$uuid")
                                .append("total", new Document("$sum",
                                        new Document("$strLenBytes", "$data"))))
                );
                for (Document doc : historyCollection.aggregate(pipeline)) {
                    String uuidStr = doc.getString("_id");
                    // Group results with a null key or total are skipped rather than reported as
                    // zero.
                    if (uuidStr == null) continue;
                    Number total = doc.get("total", Number.class);
                    if (total == null) continue;
                    result.put(UUID.fromString(uuidStr), total.longValue());
                }
                return result;
            } catch (Exception e) {
                throw new StorageException("Failed to aggregate history sizes", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Long> countPlayerData() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // countDocuments performs an actual count of the collection rather than using
                // collection metadata.
                return collection.countDocuments();
            } catch (Exception e) {
                throw new StorageException("Failed to count player_data", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<OverviewPlayerDataStorage.OverviewRow>> loadOverviewPage(
            int offset, int limit, OverviewPlayerDataStorage.OverviewSort sort) {
        return CompletableFuture.supplyAsync(() -> {
            // The initial capacity is capped at 256, so a very large requested limit does not
            // preallocate a huge list.
            List<OverviewPlayerDataStorage.OverviewRow> out = new ArrayList<>(Math.min(limit, 256));
            try {
                // Project size + updatedAt + uuid (and only those) so Mongo
                // ships fewer bytes per row. Sort + paginate at the pipeline
                // level so the cursor walks the result set server-side.
                Document project = new Document("_id", 1)
                        .append("updatedAt", 1)
                        .append("size", new Document("$strLenBytes", "$data"));
                List<Document> pipeline = List.of(
                        new Document("$project", project),
                        new Document("$sort", MongoKeysetMatcher.sortStage(sort)),
                        new Document("$skip", Math.max(0, offset)),
                        new Document("$limit", Math.max(0, limit))
                );
                for (Document doc : collection.aggregate(pipeline)) {
                    String id = doc.getString("_id");
                    if (id == null) continue;
                    Number size = doc.get("size", Number.class);
                    Date updatedAt = doc.getDate("updatedAt");
                    // A missing size or updatedAt is reported as 0 instead of dropping the row.
                    out.add(new OverviewPlayerDataStorage.OverviewRow(
                            UUID.fromString(id),
                            size == null ? 0L : size.longValue(),
                            updatedAt == null ? 0L : updatedAt.getTime()
                    ));
                }
                return out;
            } catch (Exception e) {
                throw new StorageException(
                        "Failed to load overview page (offset=" + offset + ", limit=" + limit + ")", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<OverviewPlayerDataStorage.OverviewPageResult> loadOverviewPageAfter(
            OverviewPlayerDataStorage.OverviewCursor cursor, int limit, OverviewPlayerDataStorage.OverviewSort sort) {
        return CompletableFuture.supplyAsync(() -> {
            // MongoDB is treated as a single shard, so only the cursor position under key 0 is
            // used. A null position means the first page.
            OverviewPlayerDataStorage.ShardPosition anchor = cursor.perShard().get(0);
            boolean isStart = anchor == null;
            List<OverviewPlayerDataStorage.OverviewRow> out = new ArrayList<>(limit);
            try {
                // Project only the fields the keyset sort and the rows need.
                Document project = new Document("_id", 1)
                        .append("updatedAt", 1)
                        .append("size", new Document("$strLenBytes", "$data"));

                // Build the aggregation pipeline piecewise so the $match
                // fragment lands in the right slot (between $project and
                // $sort) — Mongo's pipeline is positional.
                List<Document> pipeline = new ArrayList<>(4);
                pipeline.add(new Document("$project", project));
                // On the first page there is no anchor, so no $match stage is added and the
                // pipeline starts at the beginning of the sort order.
                if (!isStart) {
                    pipeline.add(new Document("$match",
                            MongoKeysetMatcher.matchAfter(sort, anchor)));
                }
                pipeline.add(new Document("$sort", MongoKeysetMatcher.sortStage(sort)));
                pipeline.add(new Document("$limit", limit));

                for (Document doc : collection.aggregate(pipeline)) {
                    String id = doc.getString("_id");
                    if (id == null) continue;
                    Number size = doc.get("size", Number.class);
                    Date updatedAt = doc.getDate("updatedAt");
                    out.add(new OverviewPlayerDataStorage.OverviewRow(
                            UUID.fromString(id),
                            size == null ? 0L : size.longValue(),
                            updatedAt == null ? 0L : updatedAt.getTime()));
                }
            } catch (Exception e) {
                throw new StorageException(
                        "Failed to load Mongo keyset page", e);
            }

            // An empty page returns the incoming cursor unchanged, so a repeated call asks for the
            // same position again and reports no further pages.
            if (out.isEmpty()) {
                return new OverviewPlayerDataStorage.OverviewPageResult(out, cursor, false);
            }
            // The next cursor is built from the last row on this page, and the following call's
            // $match resumes strictly after it.
            OverviewPlayerDataStorage.ShardPosition stored =
                    MongoKeysetMatcher.positionAfter(sort, out.get(out.size() - 1));
            OverviewPlayerDataStorage.OverviewCursor next =
                    new OverviewPlayerDataStorage.OverviewCursor(Map.of(0, stored));
            // A full page is taken to mean more rows may follow. For example, with a limit of 50,
            // 50 rows yield true and 37 yield false; when the total is an exact multiple of the
            // limit, one final empty page results.
            return new OverviewPlayerDataStorage.OverviewPageResult(out, next, out.size() == limit);
        }, executor);
    }

    @Override
    public CompletableFuture<Map<UUID, Long>> getHistorySizesFor(Collection<UUID> uuids) {
        // Returns an immutable empty map at once, without scheduling any work on the executor.
        if (uuids == null || uuids.isEmpty()) {
            return CompletableFuture.completedFuture(Map.of());
        }
        // Materialise as strings once; the {@code uuid} field is stored as a
        // string and matched accordingly.
        List<String> asStrings = new ArrayList<>(uuids.size());
        // The conversion runs on the caller's thread before the task is submitted, so the task
        // uses this copy rather than the caller's collection.
        for (UUID u : uuids) asStrings.add(u.toString());
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, Long> out = new HashMap<>(asStrings.size());
            try {
                List<Document> pipeline = List.of(
                        new Document("$match",
                                new Document("uuid",
                                        new Document("$in", asStrings))),
                        new Document("$group", new Document("_id", "$uuid")
                                .append("total", new Document("$sum",
                                        new Document("$strLenBytes", "$data"))))
                );
                for (Document doc : historyCollection.aggregate(pipeline)) {
                    String uuidStr = doc.getString("_id");
                    if (uuidStr == null) continue;
                    Number total = doc.get("total", Number.class);
                    if (total == null) continue;
                    // UUIDs with no history documents produce no group and are absent from the
                    // result, not mapped to zero.
                    out.put(UUID.fromString(uuidStr), total.longValue());
                }
                return out;
            } catch (Exception e) {
                throw new StorageException(
                        "Failed to aggregate history sizes for " + asStrings.size() + " UUID(s)", e);
            }
        }, executor);
    }

    private static String urlEncode(String value) {
        // Uses form encoding, so reserved characters are percent-escaped and a space becomes '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
