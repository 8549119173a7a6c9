/*
 * Stores player data rows and history snapshots in MongoDB, spread over several shards. Each node
 * in the shard config gets its own client plus a data collection and a history collection, held in
 * parallel arrays where index i is node i. Single-player calls pick an array slot through the
 * router, so a player's data row and all of their snapshots sit on the same shard. Cluster-wide
 * calls start one task per shard on the executor given to init, put a per-shard timeout on each,
 * and combine the slices once every shard has answered. init must run before any other method,
 * because the arrays and the executor are only assigned there.
 */
package de.velnovex.datasynchronization.storage.impl;

import com.google.gson.Gson;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.exception.StorageException;
import de.velnovex.datasynchronization.shard.ShardConfig;
import de.velnovex.datasynchronization.shard.ShardNode;
import de.velnovex.datasynchronization.shard.ShardRouter;
import de.velnovex.datasynchronization.storage.StorageProvider;
import de.velnovex.datasynchronization.util.JsonCodec;
import de.velnovex.datasynchronization.util.PayloadCodec;
import de.velnovex.datasynchronization.util.ShardMerger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Horizontally-partitioned MongoDB {@link de.velnovex.datasynchronization.storage.StorageProvider}. Each
 * configured {@link de.velnovex.datasynchronization.shard.ShardNode} gets its own
 * {@code MongoClient} and collection; operations route to one shard by deterministic
 * {@link de.velnovex.datasynchronization.shard.ShardRouter} for single-row calls, and fan
 * out across every shard in parallel for the cluster-wide reads (loadAll, countPlayerData,
 * overview, etc.) where each shard answers with its own slice of keys.
 */
public final class ShardedMongoStorageProvider implements StorageProvider {

    private final ConfigManager config;
    private final Logger logger;
    private final Gson gson;
    private final ShardConfig shardConfig;
    private final ShardRouter router;
    /**
     * Deadline in milliseconds that withShardTimeout puts on each shard's future. Single-row calls
     * such as save and load do not use it.
     */
    private final long perShardTimeoutMs;

    /**
     * Parallel arrays filled by init. Index i always belongs to nodes.get(i), and the router's
     * shardFor result is used directly as that index. They stay null until init runs.
     */
    private MongoClient[] clients;
    private MongoCollection<Document>[] collections;
    private MongoCollection<Document>[] historyCollections;
    /**
     * Every async task in this class runs here, including the client closes in shutdown, so it
     * must still accept work when shutdown is called.
     */
    private ExecutorService executor;

    public ShardedMongoStorageProvider(ConfigManager config, Logger logger, ShardConfig shardConfig) {
        this.config = config;
        this.logger = logger;
        this.gson = JsonCodec.gson();
        this.shardConfig = shardConfig;
        // Built from the configured shard count. The code assumes shardFor yields an index below
        // the number of configured nodes, because that index is applied directly to the arrays.
        this.router = ShardRouter.modulo(shardConfig.shardCount());
        this.perShardTimeoutMs = config.getShardingPerShardTimeoutMs();
    }

    /**
     * The compression flag is read from config on every call, so a config change affects later
     * writes only. Stored rows keep whatever encoding they were written with.
     */
    private String encodePayload(PlayerData data) {
        return PayloadCodec.encode(data, gson, config.isStorageCompression());
    }

    private Map<String, Object> decodePayload(String stored) {
        return PayloadCodec.decode(stored, gson);
    }

    /**
     * Callers treat a null result as an empty payload: the stream, loadAll and history reads skip
     * such rows, and loadPlayerData passes the null through.
     */
    private PlayerData toPlayerData(String stored) {
        return PayloadCodec.toPlayerData(stored, gson);
    }

    /**
     * Opens one client per node and resolves both collections on it. Shards are set up one after
     * another. If node k fails, shards 0..k-1 are already assigned and the exception propagates to
     * the caller.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void init(ExecutorService executor) throws Exception {
        this.executor = executor;
        List<ShardNode> nodes = shardConfig.nodes();
        this.clients = new MongoClient[nodes.size()];
        this.collections = new MongoCollection[nodes.size()];
        this.historyCollections = new MongoCollection[nodes.size()];

        String collName = config.getMongoCollectionPrefix() + "player_data";
        String historyName = config.getMongoCollectionPrefix() + "player_history";

        for (int i = 0; i < nodes.size(); i++) {
            ShardNode node = nodes.get(i);
            String nodeUri = node.mongoUri();
            // A node's own mongoUri wins when it is non-empty. Otherwise buildUri assembles one
            // from the node's fields, falling back to the global config values.
            String uri = (nodeUri != null && !nodeUri.isEmpty()) ? nodeUri : buildUri(node);
            // minSize is clamped to maxSize, so a config of minIdle 10 with maxPoolSize 8 gives a
            // minimum of 8. The configured max lifetime is applied as the idle-connection limit in
            // milliseconds. The read timeout is fixed at 30 seconds for every shard.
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
            MongoClient client = MongoClients.create(settings);
            clients[i] = client;
            // The node's database overrides the global one. The collection names, prefix plus
            // "player_data" or "player_history", are the same on every shard.
            String db = node.database() != null ? node.database() : config.getDbDatabase();
            MongoDatabase database = client.getDatabase(db);
            collections[i] = database.getCollection(collName);
            historyCollections[i] = database.getCollection(historyName);
            logger.fine("Sharded MongoDB shard " + i + " initialized (collection: " + collName + " @ " + db + ").");
        }
    }

    /**
     * Returns at once if init never ran. Each client is closed concurrently on the executor, and
     * the whole wait is capped at 10 seconds. Close errors and the timeout are swallowed so
     * shutdown itself never throws.
     */
    @Override
    public void shutdown() {
        if (clients == null) return;
        CompletableFuture<?>[] closes = new CompletableFuture[clients.length];
        for (int i = 0; i < clients.length; i++) {
            MongoClient c = clients[i];
            closes[i] = CompletableFuture.runAsync(() -> {
                if (c != null) try { c.close(); } catch (Exception ignored) {}
            }, executor);
        }
        try { CompletableFuture.allOf(closes).orTimeout(10, TimeUnit.SECONDS).join(); } catch (Exception ignored) {}
    }

    /**
     * Pings every shard in parallel and waits for all of them, with no per-shard timeout. The ping
     * always targets the global database name from config, not the node's database.
     */
    @Override
    public void healthCheck() throws Exception {
        CompletableFuture<?>[] probes = new CompletableFuture[clients.length];
        for (int i = 0; i < clients.length; i++) {
            int shardId = i;
            MongoClient client = clients[i];
            String db = config.getDbDatabase();
            probes[i] = CompletableFuture.runAsync(() -> {
                try {
                    client.getDatabase(db).runCommand(new Document("ping", 1));
                } catch (Exception e) {
                    throw new StorageException("Mongo shard " + shardId + " ping failed: " + e.getMessage(), e);
                }
            }, executor);
        }
        try {
            // allOf fails with a CompletionException wrapping one shard's StorageException. The
            // catch below unwraps it so callers see the StorageException itself rather than the
            // wrapper.
            CompletableFuture.allOf(probes).join();
        } catch (java.util.concurrent.CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception ex) throw ex;
            throw e;
        }
    }

    /**
     * The same UUID always resolves to the same slot while the router is unchanged, which keeps
     * reads, writes and deletes for one player on one shard.
     */
    private MongoCollection<Document> collFor(UUID uuid) {
        return collections[router.shardFor(uuid)];
    }

    private MongoCollection<Document> historyFor(UUID uuid) {
        return historyCollections[router.shardFor(uuid)];
    }

    /**
     * Replaces or inserts the player's single row on their shard. Any failure reaches the caller
     * as a failed future carrying a StorageException.
     */
    @Override
    public CompletableFuture<Void> savePlayerData(UUID uuid, PlayerData data) {
        return CompletableFuture.runAsync(() -> {
            try {
                upsertOne(collFor(uuid), uuid, data);
            } catch (Exception e) {
                throw new StorageException("Failed to save player data for " + uuid, e);
            }
        }, executor);
    }

    /**
     * Completes with null when no row exists for the UUID. Otherwise it completes with whatever
     * the payload decodes to, which may also be null.
     */
    @Override
    public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Document doc = collFor(uuid).find(Filters.eq("_id", uuid.toString())).first();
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
                collFor(uuid).deleteOne(Filters.eq("_id", uuid.toString()));
            } catch (Exception e) {
                throw new StorageException("Failed to delete player data for " + uuid, e);
            }
        }, executor);
    }

    /**
     * Streams every shard in parallel, so the consumer can be called from several executor threads
     * at once and must tolerate concurrent calls. If one shard fails or times out, the returned
     * future fails even though rows from other shards may already have been handed to the
     * consumer.
     */
    @Override
    public CompletableFuture<Integer> streamAllPlayerData(java.util.function.BiConsumer<UUID, PlayerData> consumer) {
        CompletableFuture<Integer>[] futures = new CompletableFuture[collections.length];
        for (int i = 0; i < collections.length; i++) {
            int shardId = i;
            MongoCollection<Document> coll = collections[i];
            futures[i] = withShardTimeout(shardId, CompletableFuture.supplyAsync(() -> {
                int n = 0;
                MongoCursor<Document> cursor = coll.find().iterator();
                while (cursor.hasNext()) {
                    Document doc = cursor.next();
                    UUID uuid;
                    PlayerData data;
                    // A bad _id or an undecodable payload skips only that document. The count
                    // covers only rows actually passed to the consumer.
                    try {
                        uuid = UUID.fromString(doc.getString("_id"));
                        data = toPlayerData(doc.getString("data"));
                    } catch (Exception e) {
                        logger.warning("Skipping malformed document during stream: " + e.getMessage());
                        continue;
                    }
                    if (data == null) {
                        logger.warning("Skipping " + uuid + " during sharded stream: payload is null/empty.");
                        continue;
                    }
                    consumer.accept(uuid, data);
                    n++;
                }
                return n;
            }, executor));
        }
        // Runs once every shard has finished, then sums the per-shard counts. For example, 3 rows
        // from shard 0 and 5 from shard 1 give 8.
        return CompletableFuture.allOf(futures).thenApply(v -> {
            int total = 0;
            for (CompletableFuture<Integer> f : futures) total += f.join();
            return total;
        });
    }

    /**
     * Each shard builds its own map and the maps are merged into a fresh HashMap. Unlike the
     * stream, a malformed _id here throws and fails the whole call. A null payload is only
     * skipped.
     */
    @Override
    public CompletableFuture<Map<UUID, PlayerData>> loadAllPlayerData() {
        return fanOut(coll -> {
            Map<UUID, PlayerData> out = new HashMap<>();
            MongoCursor<Document> cursor = coll.find().iterator();
            while (cursor.hasNext()) {
                Document doc = cursor.next();
                UUID uuid = UUID.fromString(doc.getString("_id"));
                PlayerData data = toPlayerData(doc.getString("data"));
                if (data == null) {
                    logger.warning("Skipping " + uuid + " in sharded loadAll: payload is null/empty.");
                    continue;
                }
                out.put(uuid, data);
            }
            return out;
        }, HashMap::new, (acc, part) -> acc.putAll(part), collections);
    }

    /**
     * Every call inserts a new snapshot document, unpinned, with savedAt stored as the given long.
     * It lands on the same shard as the player's data row.
     */
    @Override
    public CompletableFuture<Void> saveHistory(UUID uuid, PlayerData data, long timestamp) {
        return CompletableFuture.runAsync(() -> {
            try {
                Document doc = new Document("uuid", uuid.toString())
                        .append("data", encodePayload(data))
                        .append("savedAt", timestamp)
                        .append("pinned", false);
                historyFor(uuid).insertOne(doc);
            } catch (Exception e) {
                throw new StorageException("Failed to save history for " + uuid, e);
            }
        }, executor);
    }

    /**
     * Returns the newest snapshots first. The limit is applied in the query before null payloads
     * are dropped, so limit 5 with one empty payload returns 4 entries.
     */
    @Override
    public CompletableFuture<List<Map.Entry<Long, PlayerData>>> loadHistory(UUID uuid, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<Map.Entry<Long, PlayerData>> result = new ArrayList<>();
            try {
                MongoCursor<Document> cursor = historyFor(uuid)
                        .find(Filters.eq("uuid", uuid.toString()))
                        .sort(new Document("savedAt", -1))
                        .limit(limit)
                        .iterator();
                while (cursor.hasNext()) {
                    Document doc = cursor.next();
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
                MongoCollection<Document> coll = historyFor(uuid);
                // Pinned entries are exempt from the cap-based delete.
                Bson unpinned = Filters.and(
                        Filters.eq("uuid", uuid.toString()),
                        Filters.ne("pinned", true));
                // Finds the (maxEntries+1)-th newest unpinned snapshot. With maxEntries 3 and
                // unpinned savedAt values 50, 40, 30, 20, 10, the skip lands on 20, and the delete
                // below removes 20 and 10. When there are maxEntries or fewer unpinned rows,
                // cutoff is null and nothing is deleted. With maxEntries 0 every unpinned snapshot
                // goes.
                Document cutoff = coll.find(unpinned)
                        .sort(new Document("savedAt", -1))
                        .skip(maxEntries)
                        .limit(1)
                        .first();
                if (cutoff != null) {
                    // Deletes the cutoff and every row older than its savedAt. It reuses the
                    // unpinned filter, so a pinned snapshot is never removed however old it is.
                    coll.deleteMany(Filters.and(
                            unpinned,
                            Filters.lte("savedAt", cutoff.getLong("savedAt"))));
                }
            } catch (Exception e) {
                throw new StorageException("Failed to cleanup history for " + uuid, e);
            }
        }, executor);
    }

    /**
     * Pins or unpins the snapshot identified by {@code (uuid, savedAt)}. Returns {@code true}
     * when the snapshot existed and its pinned flag was changed.
     */
    @Override
    public CompletableFuture<Boolean> setHistoryPinned(UUID uuid, long timestamp, boolean pinned) {
        // getModifiedCount counts only documents whose value actually changed, so pinning an
        // already pinned snapshot returns false. updateOne touches at most one document even if
        // several share uuid and savedAt.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return historyFor(uuid).updateOne(
                        Filters.and(
                                Filters.eq("uuid", uuid.toString()),
                                Filters.eq("savedAt", timestamp)),
                        new Document("$set", new Document("pinned", pinned)))
                        .getModifiedCount() > 0;
            } catch (Exception e) {
                throw new StorageException("Failed to set pinned=" + pinned
                        + " for snapshot " + uuid + "@" + timestamp, e);
            }
        }, executor);
    }

    /**
     * Lists the {@code savedAt} timestamps of pinned snapshots only.
     */
    @Override
    public CompletableFuture<java.util.Set<Long>> loadPinnedHistoryTimestamps(UUID uuid) {
        // Only savedAt is projected, since nothing else is read. The set collapses snapshots that
        // share a timestamp into one entry.
        return CompletableFuture.supplyAsync(() -> {
            java.util.Set<Long> result = new java.util.HashSet<>();
            try {
                MongoCursor<Document> cursor = historyFor(uuid)
                        .find(Filters.and(
                                Filters.eq("uuid", uuid.toString()),
                                Filters.eq("pinned", true)))
                        .projection(new Document("savedAt", 1))
                        .iterator();
                while (cursor.hasNext()) {
                    Document doc = cursor.next();
                    result.add(doc.getLong("savedAt"));
                }
                return result;
            } catch (Exception e) {
                throw new StorageException("Failed to load pinned timestamps for " + uuid, e);
            }
        }, executor);
    }

    /**
     * Removes every snapshot of the player on their shard, pinned ones included, unlike
     * cleanupHistory.
     */
    @Override
    public CompletableFuture<Void> deleteHistory(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            try {
                historyFor(uuid).deleteMany(Filters.eq("uuid", uuid.toString()));
            } catch (Exception e) {
                throw new StorageException("Failed to delete history for " + uuid, e);
            }
        }, executor);
    }

    /**
     * Compares the updatedAt Date written by upsertOne against the cutoff in epoch milliseconds.
     * Mongo's $lt does not match a document that lacks updatedAt, so such rows are never reported.
     * The per-shard lists are concatenated in shard order.
     */
    @Override
    public CompletableFuture<List<UUID>> findInactivePlayersSince(long cutoffTimestamp) {
        return fanOut(coll -> {
            List<UUID> out = new ArrayList<>();
            MongoCursor<Document> cursor = coll
                    .find(Filters.lt("updatedAt", new Date(cutoffTimestamp)))
                    .iterator();
            while (cursor.hasNext()) {
                Document doc = cursor.next();
                out.add(UUID.fromString(doc.getString("_id")));
            }
            return out;
        }, ArrayList::new, (acc, part) -> acc.addAll(part), collections);
    }

    @Override
    public CompletableFuture<Map<UUID, Long>> getAllHistorySizes() {
        // Groups each shard's snapshots by uuid and sums the UTF-8 byte length of the stored data
        // string. Two snapshots of 1200 and 800 bytes report 2000. Documents without a uuid or a
        // total are skipped.
        return fanOut(coll -> {
            Map<UUID, Long> out = new HashMap<>();
            List<Document> pipeline = List.of(
                    new Document("$group", new Document("_id", "$uuid")
                            .append("total", new Document("$sum", new Document("$strLenBytes", "$data"))))
            );
            MongoCursor<Document> cursor = coll.aggregate(pipeline).iterator();
            while (cursor.hasNext()) {
                Document doc = cursor.next();
                String uuidStr = doc.getString("_id");
                if (uuidStr == null) continue;
                Number total = doc.get("total", Number.class);
                if (total == null) continue;
                out.put(UUID.fromString(uuidStr), total.longValue());
            }
            return out;
        }, HashMap::new, (acc, part) -> acc.putAll(part), historyCollections);
    }

    /**
     * An AtomicLong is used because the shard tasks add their counts concurrently. The result is
     * read only after every shard has succeeded; any failure or timeout fails the whole count.
     */
    @Override
    public CompletableFuture<Long> countPlayerData() {
        java.util.concurrent.atomic.AtomicLong total = new java.util.concurrent.atomic.AtomicLong();
        CompletableFuture<?>[] futures = new CompletableFuture[collections.length];
        for (int i = 0; i < collections.length; i++) {
            int shardId = i;
            MongoCollection<Document> coll = collections[i];
            futures[i] = withShardTimeout(shardId, CompletableFuture.runAsync(() -> {
                try {
                    total.addAndGet(coll.countDocuments());
                } catch (Exception e) {
                    throw new StorageException("Mongo countPlayerData shard failed", e);
                }
            }, executor));
        }
        return CompletableFuture.allOf(futures).thenApply(v -> total.get());
    }

    @Override
    public CompletableFuture<List<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow>>
    loadOverviewPage(int offset, int limit,
                     de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewSort sort) {
        // Each shard must return its top offset+limit rows, because the requested page could come
        // entirely from one shard. For example, offset 20 and limit 10 over 3 shards fetch up to
        // 30 rows per shard, sort up to 90, and keep positions 20 to 29. A cap of 0 or less
        // returns an empty list without touching Mongo.
        int cap = Math.max(0, offset + limit);
        if (cap == 0) return CompletableFuture.completedFuture(List.of());
        @SuppressWarnings("unchecked")
        CompletableFuture<List<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow>>[]
                futures = new CompletableFuture[collections.length];
        for (int i = 0; i < collections.length; i++) {
            int shardId = i;
            MongoCollection<Document> coll = collections[i];
            futures[i] = withShardTimeout(shardId, CompletableFuture.supplyAsync(() -> {
                List<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow> out =
                        new ArrayList<>(cap);
                try {
                    // size is the UTF-8 byte length of the stored payload string, computed in the
                    // projection so the sort stage can order by it.
                    Document project = new Document("_id", 1)
                            .append("updatedAt", 1)
                            .append("size", new Document("$strLenBytes", "$data"));
                    // Each sort option except UUID_ASC adds _id ascending as a tie-breaker, which
                    // gives rows with equal keys a fixed order between calls.
                    Document sortStage = switch (sort) {
                        case UUID_ASC -> new Document("_id", 1);
                        case LAST_SEEN_DESC -> new Document("updatedAt", -1).append("_id", 1);
                        case SIZE_DESC -> new Document("size", -1).append("_id", 1);
                    };
                    List<Document> pipeline = List.of(
                            new Document("$project", project),
                            new Document("$sort", sortStage),
                            new Document("$limit", cap)
                    );
                    MongoCursor<Document> cursor = coll.aggregate(pipeline).iterator();
                    while (cursor.hasNext()) {
                        Document doc = cursor.next();
                        String id = doc.getString("_id");
                        if (id == null) continue;
                        // A missing size or updatedAt becomes 0. Under LAST_SEEN_DESC and
                        // SIZE_DESC such rows therefore sort after rows that have real values.
                        Number size = doc.get("size", Number.class);
                        java.util.Date updatedAt = doc.getDate("updatedAt");
                        out.add(new de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow(
                                UUID.fromString(id),
                                size == null ? 0L : size.longValue(),
                                updatedAt == null ? 0L : updatedAt.getTime()));
                    }
                    return out;
                } catch (Exception e) {
                    throw new StorageException("Sharded Mongo overview page failed", e);
                }
            }, executor));
        }
        // The merged slices are re-sorted with the storage's default comparator for the same sort
        // option, then cut to the page window.
        return CompletableFuture.allOf(futures).thenApply(v -> {
            List<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow> merged =
                    new ArrayList<>(cap * collections.length);
            for (var f : futures) merged.addAll(f.join());
            merged.sort(de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.defaultComparator(sort));
            // Both bounds are clamped to the merged size. An offset past the end gives an empty
            // page, and a short tail gives a partial page. The window is copied so the result does
            // not keep a view of the whole merged list.
            int from = Math.max(0, Math.min(offset, merged.size()));
            int to = Math.max(from, Math.min(from + limit, merged.size()));
            return new ArrayList<>(merged.subList(from, to));
        });
    }

    /**
     * Keyset (search-after) page. Queries every shard in parallel for the rows strictly
     * after that shard's position in the cursor and merges the slices via
     * {@link ShardMerger#merge}.
     */
    @Override
    public CompletableFuture<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewPageResult>
    loadOverviewPageAfter(de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewCursor cursor,
                          int limit,
                          de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewSort sort) {
        @SuppressWarnings("unchecked")
        CompletableFuture<List<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow>>[]
                futures = new CompletableFuture[collections.length];
        for (int i = 0; i < collections.length; i++) {
            int shardId = i;
            MongoCollection<Document> coll = collections[i];
            // Each shard keeps its own position in the cursor. A shard with no entry is read from
            // its first row, so a fresh cursor with an empty map starts every shard at the top.
            de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.ShardPosition anchor =
                    cursor.perShard().get(shardId);
            boolean isStart = anchor == null;
            futures[i] = withShardTimeout(shardId, CompletableFuture.supplyAsync(() -> {
                List<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow> out =
                        new ArrayList<>(limit);
                try {
                    Document project = new Document("_id", 1)
                            .append("updatedAt", 1)
                            .append("size", new Document("$strLenBytes", "$data"));
                    List<Document> pipeline = new ArrayList<>(4);
                    pipeline.add(new Document("$project", project));
                    // The match runs after the projection so it can filter on the computed size
                    // field as well as updatedAt and _id. The filter and sort documents come from
                    // MongoKeysetMatcher for the chosen sort.
                    if (!isStart) pipeline.add(new Document("$match",
                            de.velnovex.datasynchronization.util.MongoKeysetMatcher.matchAfter(sort, anchor)));
                    pipeline.add(new Document("$sort", de.velnovex.datasynchronization.util.MongoKeysetMatcher.sortStage(sort)));
                    // Each shard returns at most limit rows past its own anchor. That is enough,
                    // because no more than limit rows from a single shard can appear on the next
                    // page.
                    pipeline.add(new Document("$limit", limit));
                    MongoCursor<Document> cur = coll.aggregate(pipeline).iterator();
                    while (cur.hasNext()) {
                        Document doc = cur.next();
                        String id = doc.getString("_id");
                        if (id == null) continue;
                        Number size = doc.get("size", Number.class);
                        java.util.Date updatedAt = doc.getDate("updatedAt");
                        out.add(new de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow(
                                UUID.fromString(id),
                                size == null ? 0L : size.longValue(),
                                updatedAt == null ? 0L : updatedAt.getTime()));
                    }
                    return out;
                } catch (Exception e) {
                    throw new StorageException("Sharded Mongo keyset page failed", e);
                }
            }, executor));
        }
        // Joins the slices in shard order into an array indexed by shard id. That array is handed
        // to ShardMerger.merge together with the limit, the sort, the incoming cursor and
        // MongoKeysetMatcher::positionAfter, and merge builds the page result.
        return CompletableFuture.allOf(futures).thenApply(v -> {
            @SuppressWarnings("unchecked")
            List<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow>[] perShard =
                    new List[collections.length];
            for (int i = 0; i < collections.length; i++) perShard[i] = futures[i].join();
            return ShardMerger.merge(perShard, limit, sort, cursor,
                    de.velnovex.datasynchronization.util.MongoKeysetMatcher::positionAfter);
        });
    }

    @Override
    public CompletableFuture<Map<UUID, Long>> getHistorySizesFor(java.util.Collection<UUID> uuids) {
        // A null or empty collection short-circuits to an empty immutable map without querying any
        // shard.
        if (uuids == null || uuids.isEmpty()) {
            return CompletableFuture.completedFuture(Map.of());
        }
        // Bucket per shard first so each fan-out future only touches its local slice.
        Map<Integer, List<String>> bucketed = new HashMap<>();
        for (UUID u : uuids) {
            bucketed.computeIfAbsent(router.shardFor(u), k -> new ArrayList<>()).add(u.toString());
        }
        // The bucket tasks write concurrently, hence the concurrent map. A requested UUID with no
        // history is absent from the result rather than mapped to 0.
        ConcurrentHashMap<UUID, Long> merged = new ConcurrentHashMap<>(uuids.size());
        CompletableFuture<?>[] futures = new CompletableFuture[bucketed.size()];
        int idx = 0;
        for (Map.Entry<Integer, List<String>> bucket : bucketed.entrySet()) {
            int shardId = bucket.getKey();
            List<String> slice = bucket.getValue();
            futures[idx++] = withShardTimeout(shardId, CompletableFuture.runAsync(() -> {
                try {
                    List<Document> pipeline = List.of(
                            new Document("$match", new Document("uuid", new Document("$in", slice))),
                            new Document("$group", new Document("_id", "$uuid")
                                    .append("total", new Document("$sum", new Document("$strLenBytes", "$data"))))
                    );
                    MongoCursor<Document> cursor = historyCollections[shardId].aggregate(pipeline).iterator();
                    while (cursor.hasNext()) {
                        Document doc = cursor.next();
                        String uuidStr = doc.getString("_id");
                        if (uuidStr == null) continue;
                        Number total = doc.get("total", Number.class);
                        if (total == null) continue;
                        merged.put(UUID.fromString(uuidStr), total.longValue());
                    }
                } catch (Exception e) {
                    throw new StorageException("Sharded Mongo historySizesFor shard " + shardId + " (" + slice.size() + " UUID(s)) failed", e);
                }
            }, executor));
        }
        return CompletableFuture.allOf(futures).thenApply(v -> merged);
    }

    /**
     * Runs fn on each source collection in parallel under the shard timeout. Once all have
     * succeeded, it folds the results in array order into a fresh seed via merger. The sources
     * parameter lets the same helper serve the data and the history collections. Any single shard
     * failure fails the combined future.
     */
    private <R> CompletableFuture<R> fanOut(Function<MongoCollection<Document>, R> fn,
                                             Supplier<R> seed,
                                             BiConsumer<R, R> merger,
                                             MongoCollection<Document>[] sources) {
        @SuppressWarnings("unchecked")
        CompletableFuture<R>[] futures = new CompletableFuture[sources.length];
        for (int i = 0; i < sources.length; i++) {
            int shardId = i;
            MongoCollection<Document> coll = sources[i];
            futures[i] = withShardTimeout(shardId, CompletableFuture.supplyAsync(() -> fn.apply(coll), executor));
        }
        return CompletableFuture.allOf(futures).thenApply(v -> {
            R acc = seed.get();
            for (CompletableFuture<R> f : futures) merger.accept(acc, f.join());
            return acc;
        });
    }

    /**
     * orTimeout fails the future with a TimeoutException after perShardTimeoutMs but does not stop
     * the shard's task, which may keep running. The failure is unwrapped from CompletionException,
     * logged, and replaced with a StorageException naming the shard.
     */
    private <R> CompletableFuture<R> withShardTimeout(int shardId, CompletableFuture<R> f) {
        return f.orTimeout(perShardTimeoutMs, TimeUnit.MILLISECONDS)
                .exceptionallyCompose(ex -> {
                    Throwable cause = ex instanceof java.util.concurrent.CompletionException ? ex.getCause() : ex;
                    logger.warning("Mongo shard " + shardId + " call failed: " + (cause != null ? cause.getMessage() : ex.getMessage()));
                    return CompletableFuture.failedFuture(new StorageException("Mongo shard " + shardId + " failed", cause));
                });
    }

    /**
     * Replaces the whole document keyed by the UUID string, inserting it when absent. updatedAt is
     * set to the current time, and findInactivePlayersSince and the overview sorts read that
     * value.
     */
    private void upsertOne(MongoCollection<Document> coll, UUID uuid, PlayerData data) {
        String json = encodePayload(data);
        Document doc = new Document("_id", uuid.toString())
                .append("data", json)
                .append("updatedAt", new Date());
        coll.replaceOne(Filters.eq("_id", uuid.toString()), doc, new ReplaceOptions().upsert(true));
    }

    @Override
    public CompletableFuture<Integer> savePlayerDataBatch(List<Map.Entry<UUID, PlayerData>> rows) {
        // An empty batch completes with 0 at once. Rows are grouped by shard, and each shard's
        // slice is written one row at a time in list order, so a UUID listed twice ends with its
        // later entry.
        if (rows.isEmpty()) return CompletableFuture.completedFuture(0);
        // Bucket by shard, then dispatch one replaceOne-per-row sequentially per shard.
        Map<Integer, List<Map.Entry<UUID, PlayerData>>> bucketed = new HashMap<>();
        for (Map.Entry<UUID, PlayerData> row : rows) {
            bucketed.computeIfAbsent(router.shardFor(row.getKey()), k -> new ArrayList<>()).add(row);
        }
        java.util.concurrent.atomic.AtomicInteger written = new java.util.concurrent.atomic.AtomicInteger();
        CompletableFuture<?>[] futures = new CompletableFuture[bucketed.size()];
        int idx = 0;
        for (Map.Entry<Integer, List<Map.Entry<UUID, PlayerData>>> bucket : bucketed.entrySet()) {
            int shardId = bucket.getKey();
            List<Map.Entry<UUID, PlayerData>> slice = bucket.getValue();
            futures[idx++] = withShardTimeout(shardId, CompletableFuture.supplyAsync(() -> {
                MongoCollection<Document> coll = collections[shardId];
                int n = 0;
                // The first failing row stops the rest of that shard's slice and fails the whole
                // batch. Rows already upserted before it stay written, and other shards carry on.
                for (Map.Entry<UUID, PlayerData> entry : slice) {
                    try {
                        upsertOne(coll, entry.getKey(), entry.getValue());
                        n++;
                    } catch (Exception e) {
                        throw new StorageException("Sharded batch failed on shard " + shardId + " for " + entry.getKey(), e);
                    }
                }
                return n;
            }, executor)).thenAccept(written::addAndGet);
        }
        return CompletableFuture.allOf(futures).thenApply(v -> written.get());
    }

    /**
     * Each field falls back to the global config when the node leaves it null. An address without
     * a colon gets the default Mongo port 27017, so "db1" becomes "db1:27017". Credentials go into
     * the URI only when both user and password are non-empty.
     */
    private String buildUri(ShardNode node) {
        String address = node.address() != null ? node.address() : config.getDbAddress();
        if (!address.contains(":")) address = address + ":27017";
        String user = node.username() != null ? node.username() : config.getDbUsername();
        String pass = node.password() != null ? node.password() : config.getDbPassword();
        String db = node.database() != null ? node.database() : config.getDbDatabase();
        if (user == null || user.isEmpty() || pass == null || pass.isEmpty()) {
            return "mongodb://" + address + "/" + db;
        }
        return "mongodb://" + urlEncode(user) + ":" + urlEncode(pass) + "@" + address + "/" + db;
    }

    /**
     * URL-encodes a credential with UTF-8 so characters such as ':' or '@' in a user name or
     * password do not break the URI's structure.
     */
    private static String urlEncode(String v) {
        return java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8);
    }
}
