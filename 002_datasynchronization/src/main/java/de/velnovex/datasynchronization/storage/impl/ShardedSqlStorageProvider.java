/*
 * Stores player data and history snapshots across several SQL databases that share one schema,
 * picking the database for a player by routing the UUID through a modulo router over the
 * configured shard count. init must run first: it builds the SQL text from the table prefix, opens
 * one Hikari pool per shard node in parallel and creates the tables, and every other method relies
 * on the pools array and SQL fields it fills. Per-player operations borrow a connection from the
 * single routed pool and run one statement on the executor. Batch writes and UUID-set lookups
 * bucket their input by shard and run one query per bucket. Whole-table reads go to every pool at
 * once through fanOut or withShardTimeout, which bound each shard by a configured timeout and tag
 * failures with the shard index, and the partial results are then merged, summed or re-sorted.
 */
package de.velnovex.datasynchronization.storage.impl;

import com.google.gson.Gson;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.exception.StorageException;
import de.velnovex.datasynchronization.shard.ShardConfig;
import de.velnovex.datasynchronization.shard.ShardNode;
import de.velnovex.datasynchronization.shard.ShardRouter;
import de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage;
import de.velnovex.datasynchronization.storage.StorageProvider;
import de.velnovex.datasynchronization.util.JsonCodec;
import de.velnovex.datasynchronization.util.PayloadCodec;
import de.velnovex.datasynchronization.util.ShardMerger;
import de.velnovex.datasynchronization.util.SqlKeysetBinder;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/**
 * Scale-out storage backend: a pool of N SQL databases, each holding the SAME
 * schema, with rows partitioned by player UUID via {@link ShardRouter}. Each shard
 * is an independent SQL database connected through its own connection pool.
 *
 * <p>Writes and per-player reads hit a single shard; bulk reads are fanned out
 * to every shard and merged.
 */
public final class ShardedSqlStorageProvider implements StorageProvider {

    private static final Type MAP_TYPE = JsonCodec.MAP_TYPE;

    private final ConfigManager config;
    private final Logger logger;
    private final Gson gson;
    private final SqlSchema.Dialect dialect;
    private final ShardConfig shardConfig;
    /**
     * The index this router returns is used directly as a slot in pools, so every value it can
     * produce must be below the number of shard nodes.
     */
    private final ShardRouter router;

    /**
     * One pool per shard node, stored in the order of shardConfig.nodes(); the array index is the
     * shard id used by the router and in error messages. It stays null until init runs.
     */
    private HikariDataSource[] pools;
    /**
     * Supplied by init; every asynchronous task in this class runs on it, including opening,
     * probing and closing the pools.
     */
    private ExecutorService executor;

    /**
     * Both table names come from the configured prefix, and that same prefix is passed to
     * ensureTables on each shard, so the prepared SQL and the created tables name the same tables.
     */
    private String tableName;
    private String historyTableName;

    // SQL statements built once in init().
    private String sqlUpsert;
    private String sqlSelectData;
    private String sqlDeleteData;
    private String sqlSelectAll;
    private String sqlInsertHistory;
    private String sqlSelectHistory;
    private String sqlDeleteHistory;
    private String sqlCleanupHistory;
    private String sqlFindInactive;
    private String sqlHistorySizes;

    /**
     * Upper bound for each shard's future in fanOut and withShardTimeout. It is read once at
     * construction, so later config changes do not affect an existing provider.
     */
    private final long perShardTimeoutMs;

    /**
     * Does no I/O: no pool exists until init is called.
     */
    public ShardedSqlStorageProvider(final ConfigManager config, final Logger logger,
                                     final SqlSchema.Dialect dialect, final ShardConfig shardConfig) {
        this.config = config;
        this.logger = logger;
        this.gson = JsonCodec.gson();
        this.dialect = dialect;
        this.shardConfig = shardConfig;
        // The router is sized from shardCount(), not from the node list, while pools is sized from
        // nodes().size().
        this.router = ShardRouter.modulo(shardConfig.shardCount());
        this.perShardTimeoutMs = config.getShardingPerShardTimeoutMs();
    }

    // ------------------------------------------------------------------ lifecycle

    @Override
    public void init(final ExecutorService executor) throws Exception {
        // Stored before any task is submitted, because the init tasks below already run on this
        // executor.
        this.executor = executor;

        this.tableName        = SqlSchema.playerDataTable(config.getTablePrefix());
        this.historyTableName = SqlSchema.historyTable(config.getTablePrefix());

        // Of the statements built here, only the upsert depends on the dialect; the rest take just
        // a table name.
        this.sqlUpsert            = SqlSchema.upsert(dialect, tableName);
        this.sqlSelectData        = SqlSchema.selectData(tableName);
        this.sqlDeleteData        = SqlSchema.deleteData(tableName);
        this.sqlSelectAll         = SqlSchema.selectAll(tableName);
        this.sqlInsertHistory     = SqlSchema.insertHistory(historyTableName);
        this.sqlSelectHistory     = SqlSchema.selectHistory(historyTableName);
        this.sqlDeleteHistory     = SqlSchema.deleteHistory(historyTableName);
        this.sqlCleanupHistory    = SqlSchema.cleanupHistory(historyTableName);
        this.sqlFindInactive      = SqlSchema.findInactive(tableName);
        this.sqlHistorySizes      = SqlSchema.historySizes(historyTableName);

        // Open all pools + ensure schema in parallel; any failed shard fails init.
        final List<ShardNode> nodes = shardConfig.nodes();
        // The array is allocated before any task starts, and each task writes only its own idx
        // slot, so no two tasks write the same element.
        this.pools = new HikariDataSource[nodes.size()];
        final java.util.concurrent.CompletableFuture<?>[] inits = new java.util.concurrent.CompletableFuture[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            final int idx = i;
            final ShardNode node = nodes.get(i);
            inits[i] = java.util.concurrent.CompletableFuture.runAsync(() -> {
                // The pool is stored in pools before the schema step. If ensureTables then fails,
                // the catch around join below can still find and close this pool.
                HikariDataSource pool = new HikariDataSource(hikariFor(node));
                pools[idx] = pool;
                try (Connection conn = pool.getConnection()) {
                    SqlSchema.ensureTables(conn, this.dialect, config.getTablePrefix());
                } catch (Exception e) {
                    // Carries the shard index into the message; runAsync completes the future
                    // exceptionally with this exception, and join later surfaces it wrapped in a
                    // CompletionException.
                    throw new StorageException("Shard " + idx + " init failed: " + e.getMessage(), e);
                }
                logger.fine("Sharded SQL shard " + idx + " initialized ("
                        + this.dialect.name().toLowerCase() + " @ "
                        + (node.address() != null ? node.address() : config.getDbAddress())
                        + ", pool: " + config.getMaxPoolSize() + ").");
            }, executor);
        }
        try {
            // allOf completes only after every task has finished, even when one fails early. As a
            // result, the cleanup in the catch sees every pool that was opened.
            java.util.concurrent.CompletableFuture.allOf(inits).join();
        } catch (java.util.concurrent.CompletionException e) {
            // Close any pools that did open before propagating.
            for (HikariDataSource ds : pools) {
                // Slots stay null for shards whose HikariDataSource constructor threw, so the null
                // check skips them; close errors are ignored so the original failure is the one
                // that propagates.
                if (ds != null && !ds.isClosed()) { try { ds.close(); } catch (Exception ignored) {} }
            }
            final Throwable cause = e.getCause();
            // Unwraps the CompletionException so the caller sees the shard's own StorageException.
            // A cause that is not an Exception, such as an Error, is rethrown inside the wrapper
            // instead.
            if (cause instanceof Exception ex) throw ex;
            throw e;
        }
    }

    @Override
    public void shutdown() {
        // Nothing to close if init never reached pool allocation.
        if (pools == null) return;
        // Close pools in parallel, waiting at most 10 seconds in total.
        final java.util.concurrent.CompletableFuture<?>[] closes = new java.util.concurrent.CompletableFuture[pools.length];
        for (int i = 0; i < pools.length; i++) {
            final HikariDataSource ds = pools[i];
            // Each pool captured in the loop is closed on the executor. Null slots and pools that
            // are already closed are skipped.
            closes[i] = java.util.concurrent.CompletableFuture.runAsync(() -> {
                if (ds != null && !ds.isClosed()) {
                    try { ds.close(); } catch (Exception ignored) {}
                }
            }, executor);
        }
        try {
            // If the 10-second timeout fires, the join throws and the exception is swallowed; any
            // close still in progress keeps running in the background.
            java.util.concurrent.CompletableFuture.allOf(closes)
                    .orTimeout(10, java.util.concurrent.TimeUnit.SECONDS).join();
        } catch (Exception ignored) {
            // Best-effort shutdown.
        }
    }

    /**
     * Requires init to have filled pools; every shard is probed, and the first failure cause is
     * rethrown after all probes finish.
     */
    @Override
    public void healthCheck() throws Exception {
        // Probe every shard in parallel. A failing shard surfaces as
        // StorageException with its index embedded.
        final java.util.concurrent.CompletableFuture<?>[] probes = new java.util.concurrent.CompletableFuture[pools.length];
        for (int i = 0; i < pools.length; i++) {
            final int shardId = i;
            final HikariDataSource ds = pools[i];
            probes[i] = java.util.concurrent.CompletableFuture.runAsync(() -> {
                try (Connection conn = ds.getConnection()) {
                    // isValid takes its timeout in seconds, so each probe waits at most 2 seconds
                    // for the driver's validity check once it has a connection.
                    if (!conn.isValid(2)) {
                        throw new StorageException("Shard " + shardId + " reported invalid connection");
                    }
                } catch (SQLException e) {
                    // Failures to obtain a connection, such as a pool timeout, arrive here as
                    // SQLException and are tagged with the shard index like the invalid-connection
                    // case.
                    throw new StorageException("Shard " + shardId + " probe failed: " + e.getMessage(), e);
                }
            }, executor);
        }
        try {
            java.util.concurrent.CompletableFuture.allOf(probes).join();
        } catch (java.util.concurrent.CompletionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof Exception ex) throw ex;
            throw e;
        }
    }

    // ------------------------------------------------------------------ shard helpers

    private HikariDataSource poolFor(final UUID uuid) {
        // Every single-player operation goes through this lookup, which keeps a UUID's data,
        // history and pins on the same shard.
        return pools[router.shardFor(uuid)];
    }



    private String encodePayload(final PlayerData data) {
        // The compression flag is read on every call, so changing it affects only payloads written
        // afterwards; decoding takes no flag.
        return PayloadCodec.encode(data, gson, config.isStorageCompression());
    }

    private Map<String, Object> decodePayload(final String stored) {
        return PayloadCodec.decode(stored, gson);
    }

    /**
     * Can return null; callers check for null before using the result.
     */
    private PlayerData toPlayerData(final String stored) {
        return PayloadCodec.toPlayerData(stored, gson);
    }

    // ------------------------------------------------------------------ single-shard operations

    @Override
    public CompletableFuture<Void> savePlayerData(final UUID uuid, final PlayerData data) {
        // Each call borrows one connection from the routed pool on the executor, and
        // try-with-resources returns it to the pool.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = poolFor(uuid).getConnection();
                 PreparedStatement ps = conn.prepareStatement(sqlUpsert)) {
                final String json = encodePayload(data);
                ps.setString(1, uuid.toString());
                // The upsert statement takes the payload in two positions, so the same JSON string
                // is bound to both 2 and 3.
                ps.setString(2, json);
                ps.setString(3, json);
                ps.executeUpdate();
            } catch (SQLException e) {
                // Only SQLException is wrapped here; an exception thrown while encoding propagates
                // as it is.
                throw new StorageException("Failed to save player data for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Integer> savePlayerDataBatch(final List<Map.Entry<UUID, PlayerData>> rows) {
        // An empty list completes immediately with 0 and touches no shard.
        if (rows.isEmpty()) return CompletableFuture.completedFuture(0);

        // Bucket rows by shard, then run one JDBC batch per shard IN PARALLEL.
        final Map<Integer, List<Map.Entry<UUID, PlayerData>>> bucketed = new HashMap<>();
        for (final Map.Entry<UUID, PlayerData> row : rows) {
            // Rows keep their input order inside a bucket. Two rows with the same UUID therefore
            // land in the same shard's batch, in the order given.
            bucketed.computeIfAbsent(router.shardFor(row.getKey()), k -> new ArrayList<>()).add(row);
        }

        // Counts are added from completion callbacks that can run on different threads, hence the
        // atomic counter.
        final AtomicInteger written = new AtomicInteger();
        final CompletableFuture<?>[] futures = new CompletableFuture[bucketed.size()];
        int idx = 0;
        for (final Map.Entry<Integer, List<Map.Entry<UUID, PlayerData>>> bucket : bucketed.entrySet()) {
            final int shardId = bucket.getKey();
            final List<Map.Entry<UUID, PlayerData>> slice = bucket.getValue();
            // The timeout only completes this future exceptionally; the writeBatch task already
            // running is not cancelled and may still commit.
            futures[idx++] = withShardTimeout(shardId,
                    CompletableFuture.supplyAsync(() -> writeBatch(shardId, slice), executor))
                    .thenAccept(written::addAndGet);
        }
        // Shards commit independently, so when one shard fails the returned future fails even
        // though other shards may already have committed their rows.
        return CompletableFuture.allOf(futures).thenApply(v -> written.get());
    }

    /**
     * Runs on the executor and returns how many rows the driver reported as successful for this
     * shard's slice.
     */
    private int writeBatch(final int shardId, final List<Map.Entry<UUID, PlayerData>> rows) {
        try (Connection conn = pools[shardId].getConnection()) {
            // Run the batch in one transaction, restoring the previous
            // autoCommit setting afterwards.
            final boolean previousAutoCommit = conn.getAutoCommit();
            // With autocommit off, every row of this shard's slice is committed or rolled back
            // together.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(sqlUpsert)) {
                for (final Map.Entry<UUID, PlayerData> row : rows) {
                    final String json = encodePayload(row.getValue());
                    ps.setString(1, row.getKey().toString());
                    ps.setString(2, json);
                    ps.setString(3, json);
                    ps.addBatch();
                }
                final int[] counts = ps.executeBatch();
                conn.commit();
                int n = 0;
                // Statement.SUCCESS_NO_INFO means the row succeeded without a count;
                // EXECUTE_FAILED is negative and is not counted. Example: counts {1, 2,
                // SUCCESS_NO_INFO, EXECUTE_FAILED} give n = 3. The result counts rows, not
                // affected-row totals.
                for (final int c : counts) if (c >= 0 || c == Statement.SUCCESS_NO_INFO) n++;
                return n;
            } catch (SQLException e) {
                // Discards the partial batch before the SQLException reaches the outer catch,
                // which wraps it with the shard id and row count.
                conn.rollback();
                throw e;
            } finally {
                // Runs before the connection is closed and returned to the pool, so the next
                // borrower gets the connection's original autocommit mode.
                conn.setAutoCommit(previousAutoCommit);
            }
        } catch (SQLException e) {
            throw new StorageException("Sharded batch failed on shard " + shardId
                    + " (" + rows.size() + " row(s))", e);
        }
    }

    @Override
    public CompletableFuture<PlayerData> loadPlayerData(final UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = poolFor(uuid).getConnection();
                 PreparedStatement ps = conn.prepareStatement(sqlSelectData)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row completes the future with null rather than failing.
                    if (!rs.next()) return null;
                    // The result can also be null when the stored payload does not decode to data.
                    return toPlayerData(rs.getString("data"));
                }
            } catch (SQLException e) {
                throw new StorageException("Failed to load player data for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> deletePlayerData(final UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = poolFor(uuid).getConnection();
                 PreparedStatement ps = conn.prepareStatement(sqlDeleteData)) {
                ps.setString(1, uuid.toString());
                // The affected-row count is ignored, so deleting a UUID that has no row completes
                // normally.
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new StorageException("Failed to delete player data for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> saveHistory(final UUID uuid, final PlayerData data, final long timestamp) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = poolFor(uuid).getConnection();
                 PreparedStatement ps = conn.prepareStatement(sqlInsertHistory)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, encodePayload(data));
                // The timestamp is stored exactly as passed; loadHistory and setHistoryPinned
                // match on the same value.
                ps.setLong(3, timestamp);
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new StorageException("Failed to save history for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Map.Entry<Long, PlayerData>>> loadHistory(final UUID uuid, final int limit) {
        return CompletableFuture.supplyAsync(() -> {
            final List<Map.Entry<Long, PlayerData>> result = new ArrayList<>();
            try (Connection conn = poolFor(uuid).getConnection();
                 PreparedStatement ps = conn.prepareStatement(sqlSelectHistory)) {
                ps.setString(1, uuid.toString());
                // The limit is bound as a parameter, so the row count and order come from the
                // select statement itself.
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        final PlayerData data = toPlayerData(rs.getString("data"));
                        // Rows whose payload decodes to null are skipped, so the list can be
                        // shorter than limit.
                        if (data == null) continue;
                        result.add(new AbstractMap.SimpleEntry<>(rs.getLong("saved_at"), data));
                    }
                }
            } catch (SQLException e) {
                throw new StorageException("Failed to load history for " + uuid, e);
            }
            return result;
        }, executor);
    }

    @Override
    public CompletableFuture<Void> cleanupHistory(final UUID uuid, final int maxEntries) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = poolFor(uuid).getConnection();
                 PreparedStatement ps = conn.prepareStatement(sqlCleanupHistory)) {
                // The cleanup statement takes the UUID in two positions, followed by the number of
                // entries to keep.
                ps.setString(1, uuid.toString());
                ps.setString(2, uuid.toString());
                ps.setInt(3, maxEntries);
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new StorageException("Failed to cleanup history for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> setHistoryPinned(final UUID uuid, final long timestamp, final boolean pinned) {
        // Unlike the statements prepared in init, this SQL text is built on every call.
        final String sql = SqlSchema.setHistoryPinned(historyTableName);
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = poolFor(uuid).getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setBoolean(1, pinned);
                ps.setString(2, uuid.toString());
                ps.setLong(3, timestamp);
                // Returns true only if at least one row matched this UUID and timestamp; false
                // means no such snapshot.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                throw new StorageException("Failed to set pinned=" + pinned
                        + " for snapshot " + uuid + "@" + timestamp, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<java.util.Set<Long>> loadPinnedHistoryTimestamps(final UUID uuid) {
        final String sql = SqlSchema.selectPinnedTimestamps(historyTableName);
        return CompletableFuture.supplyAsync(() -> {
            // A set, so a timestamp that appears in several pinned rows is returned once.
            final java.util.Set<Long> result = new java.util.HashSet<>();
            try (Connection conn = poolFor(uuid).getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(rs.getLong("saved_at"));
                    }
                }
            } catch (SQLException e) {
                throw new StorageException("Failed to load pinned timestamps for " + uuid, e);
            }
            return result;
        }, executor);
    }

    @Override
    public CompletableFuture<Void> deleteHistory(final UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = poolFor(uuid).getConnection();
                 PreparedStatement ps = conn.prepareStatement(sqlDeleteHistory)) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new StorageException("Failed to delete history for " + uuid, e);
            }
        }, executor);
    }

    // ------------------------------------------------------------------ reads — fan-out (scatter-gather)

    @Override
    public CompletableFuture<Map<UUID, PlayerData>> loadAllPlayerData() {
        // Each shard builds its own map. putAll then merges them in pool order, so if the same
        // UUID appeared on two shards, the later shard's entry would win.
        return fanOut(ds -> {
            final Map<UUID, PlayerData> out = new HashMap<>();
            try (Connection conn = ds.getConnection();
                 Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sqlSelectAll)) {
                while (rs.next()) {
                    final UUID uuid = UUID.fromString(rs.getString("uuid"));
                    final PlayerData data = toPlayerData(rs.getString("data"));
                    if (data == null) {
                        // Keep null PlayerData out of the result map.
                        logger.warning("Skipping " + uuid + " in sharded loadAll: payload is null/empty.");
                        continue;
                    }
                    out.put(uuid, data);
                }
            } catch (SQLException e) {
                throw new StorageException("Failed to load all player data", e);
            }
            return out;
        }, HashMap::new, (acc, part) -> acc.putAll(part));
    }

    @Override
    public CompletableFuture<Integer> streamAllPlayerData(final BiConsumer<UUID, PlayerData> consumer) {
        // Each shard's task calls consumer from its own executor thread at the same time as the
        // other shards, so the consumer must tolerate concurrent calls.
        final java.util.concurrent.CompletableFuture<Integer>[] futures = allocIntFutures(pools.length);
        for (int i = 0; i < pools.length; i++) {
            final int shardId = i;
            final HikariDataSource ds = pools[i];
            futures[i] = withShardTimeout(shardId, CompletableFuture.supplyAsync(() -> {
                int n = 0;
                try (Connection conn = ds.getConnection();
                     Statement stmt = conn.createStatement()) {
                    // Asks the driver to fetch rows in chunks of 500 instead of loading the whole
                    // result at once; drivers may treat this as a hint only.
                    stmt.setFetchSize(500);
                    try (ResultSet rs = stmt.executeQuery(sqlSelectAll)) {
                        while (rs.next()) {
                            final UUID uuid = UUID.fromString(rs.getString("uuid"));
                            final PlayerData data = toPlayerData(rs.getString("data"));
                            if (data == null) {
                                logger.warning("Skipping " + uuid + " during sharded stream: payload is null/empty.");
                                continue;
                            }
                            // Rows are handed over one at a time as they are read, so nothing is
                            // accumulated per shard except the count.
                            consumer.accept(uuid, data);
                            n++;
                        }
                    }
                } catch (SQLException e) {
                    throw new StorageException("Streaming load failed", e);
                }
                return n;
            }, executor));
        }
        // Adds up the per-shard counts once all shards finish; for example, 3 shards streaming 10,
        // 0 and 5 rows give 15. If one shard fails, the result fails, but the consumer may already
        // have received rows from the others.
        return CompletableFuture.allOf(futures).thenApply(v -> {
            int total = 0;
            for (final java.util.concurrent.CompletableFuture<Integer> f : futures) total += f.join();
            return total;
        });
    }

    @Override
    public CompletableFuture<List<UUID>> findInactivePlayersSince(final long cutoffTimestamp) {
        return fanOut(ds -> {
            final List<UUID> out = new ArrayList<>();
            try (Connection conn = ds.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sqlFindInactive)) {
                // The cutoff is treated as epoch milliseconds when it is converted to a SQL
                // timestamp.
                ps.setTimestamp(1, new Timestamp(cutoffTimestamp));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(UUID.fromString(rs.getString("uuid")));
                }
            } catch (SQLException e) {
                throw new StorageException("Failed to find inactive players", e);
            }
            return out;
        }, ArrayList::new, List::addAll);
    }

    @Override
    public CompletableFuture<Map<UUID, Long>> getAllHistorySizes() {
        // Per-UUID history totals from every shard are merged with putAll into one map.
        return fanOut(ds -> {
            final Map<UUID, Long> out = new HashMap<>();
            try (Connection conn = ds.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sqlHistorySizes);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(UUID.fromString(rs.getString("uuid")), rs.getLong("total"));
            } catch (SQLException e) {
                throw new StorageException("Failed to aggregate history sizes", e);
            }
            return out;
        }, HashMap::new, (acc, part) -> acc.putAll(part));
    }

    @Override
    public CompletableFuture<Long> countPlayerData() {
        // Each shard adds its own count to the shared atomic total; a shard whose query returns no
        // row adds nothing.
        final String sql = SqlSchema.countPlayerData(tableName);
        final java.util.concurrent.atomic.AtomicLong total = new java.util.concurrent.atomic.AtomicLong();
        final java.util.concurrent.CompletableFuture<?>[] futures =
                new java.util.concurrent.CompletableFuture[pools.length];
        for (int i = 0; i < pools.length; i++) {
            final int shardId = i;
            final HikariDataSource ds = pools[i];
            futures[i] = withShardTimeout(shardId, java.util.concurrent.CompletableFuture.runAsync(() -> {
                try (Connection conn = ds.getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql);
                     ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) total.addAndGet(rs.getLong(1));
                } catch (SQLException e) {
                    throw new StorageException("countPlayerData shard failed", e);
                }
            }, executor));
        }
        return java.util.concurrent.CompletableFuture.allOf(futures).thenApply(v -> total.get());
    }

    @Override
    public CompletableFuture<List<OverviewPlayerDataStorage.OverviewRow>> loadOverviewPage(
            final int offset, final int limit, final OverviewPlayerDataStorage.OverviewSort sort) {
        // Each shard must return its own first offset+limit rows, because the global page can come
        // entirely from one shard. Example: offset 20, limit 10 and 3 shards fetch up to 30 rows
        // each, up to 90 in total. A non-positive sum, including an int overflow to a negative
        // value, gives an empty result.
        final int cap = Math.max(0, offset + limit);
        if (cap == 0) return CompletableFuture.completedFuture(List.of());
        final String sql = SqlSchema.overviewPage(tableName, sort);
        final java.util.concurrent.CompletableFuture<List<OverviewPlayerDataStorage.OverviewRow>>[] futures =
                allocFutures(pools.length);
        for (int i = 0; i < pools.length; i++) {
            final int shardId = i;
            final HikariDataSource ds = pools[i];
            futures[i] = withShardTimeout(shardId, java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                final List<OverviewPlayerDataStorage.OverviewRow> out = new ArrayList<>(cap);
                try (Connection conn = ds.getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    // Every shard reads from its own start with limit cap and offset 0; the real
                    // offset is applied only after merging.
                    ps.setInt(1, cap);
                    ps.setInt(2, 0);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            final UUID uuid = UUID.fromString(rs.getString("uuid"));
                            final long bytes = rs.getLong("size");
                            final java.sql.Timestamp ts = rs.getTimestamp("updated_at");
                            out.add(new OverviewPlayerDataStorage.OverviewRow(
                                    uuid, bytes, ts != null ? ts.getTime() : 0L));
                        }
                    }
                } catch (SQLException e) {
                    throw new StorageException("Sharded overview page failed", e);
                }
                return out;
            }, executor));
        }
        return java.util.concurrent.CompletableFuture.allOf(futures).thenApply(v -> {
            final List<OverviewPlayerDataStorage.OverviewRow> merged = new ArrayList<>(cap * pools.length);
            for (var f : futures) merged.addAll(f.join());
            // Rows from different shards are interleaved by this comparator, so it has to order
            // rows the same way the per-shard SQL does for the page to be correct.
            merged.sort(OverviewPlayerDataStorage.defaultComparator(sort));
            // Both bounds are clamped to the merged size. Example: with 25 merged rows, offset 20
            // and limit 10, from = 20 and to = 25, giving 5 rows; an offset of 30 gives from = to
            // = 25, an empty page. A negative offset is raised to 0.
            final int from = Math.max(0, Math.min(offset, merged.size()));
            final int to = Math.max(from, Math.min(from + limit, merged.size()));
            // Copies the slice so the returned list does not keep the whole merged list alive.
            return new ArrayList<>(merged.subList(from, to));
        });
    }

    @Override
    public CompletableFuture<OverviewPlayerDataStorage.OverviewPageResult> loadOverviewPageAfter(
            final OverviewPlayerDataStorage.OverviewCursor cursor, final int limit,
            final OverviewPlayerDataStorage.OverviewSort sort) {
        // Fan out one keyset query per shard. Each shard either resumes from its
        // own anchor in the cursor or, if it has no entry yet, starts from the top.
        final java.util.concurrent.CompletableFuture<List<OverviewPlayerDataStorage.OverviewRow>>[] futures =
                allocFutures(pools.length);
        for (int i = 0; i < pools.length; i++) {
            final int shardId = i;
            final HikariDataSource ds = pools[i];
            // The cursor's per-shard map is keyed by shard index; a shard with no entry gets null
            // here and is read from the top.
            final OverviewPlayerDataStorage.ShardPosition anchor = cursor.perShard().get(shardId);
            final boolean isStart = (anchor == null);
            // The SQL is chosen per shard, so one call can mix resumed shards and shards starting
            // fresh.
            final String sql = SqlSchema.overviewPageAfter(tableName, sort, isStart);
            futures[i] = withShardTimeout(shardId, java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                // No shard needs more than limit rows after its own anchor, because a page holds
                // at most limit rows in total.
                final List<OverviewPlayerDataStorage.OverviewRow> out = new ArrayList<>(limit);
                try (Connection conn = ds.getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    int idx = 1;
                    // Bind the anchor's keyset values; returns the next free parameter index.
                    if (!isStart) idx = SqlKeysetBinder.bindCursor(ps, sort, anchor, idx);
                    // The limit goes in the first parameter slot after any keyset values, which is
                    // why it uses idx rather than a fixed position.
                    ps.setInt(idx, limit);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            final UUID uuid = UUID.fromString(rs.getString("uuid"));
                            final long bytes = rs.getLong("size");
                            final java.sql.Timestamp ts = rs.getTimestamp("updated_at");
                            out.add(new OverviewPlayerDataStorage.OverviewRow(
                                    uuid, bytes, ts != null ? ts.getTime() : 0L));
                        }
                    }
                } catch (SQLException e) {
                    throw new StorageException("Sharded keyset page failed", e);
                }
                return out;
            }, executor));
        }

        return java.util.concurrent.CompletableFuture.allOf(futures).thenApply(v -> {
            @SuppressWarnings("unchecked")
            final List<OverviewPlayerDataStorage.OverviewRow>[] perShard = new List[pools.length];
            // perShard is indexed by shard id, matching the keys of the cursor's per-shard map.
            for (int i = 0; i < pools.length; i++) perShard[i] = futures[i].join();
            // The merger receives the sorted per-shard lists, the limit, the sort, the incoming
            // cursor and positionAfter as the function that turns a row into a shard position.
            return ShardMerger.merge(perShard, limit, sort, cursor, SqlKeysetBinder::positionAfter);
        });
    }

    @Override
    public CompletableFuture<Map<UUID, Long>> getHistorySizesFor(final Collection<UUID> uuids) {
        // Null or empty input completes immediately with an empty immutable map and runs no query.
        if (uuids == null || uuids.isEmpty()) {
            return CompletableFuture.completedFuture(Map.of());
        }
        // Bucket UUIDs by shard, then run one `historySizesFor` query per shard
        // IN PARALLEL — each query IN-lists ONLY its own UUIDs. The merged map
        // gets the per-shard totals (a UUID's history rows all live on a single
        // shard, so the merge is union-only — no double counting either).
        final java.util.Map<Integer, List<UUID>> bucketed = new java.util.HashMap<>();
        for (final UUID u : uuids) {
            bucketed.computeIfAbsent(router.shardFor(u), k -> new ArrayList<>()).add(u);
        }
        // A concurrent map, because the shard tasks put into it at the same time. Entries come
        // only from rows the queries return.
        final java.util.concurrent.ConcurrentHashMap<UUID, Long> merged = new java.util.concurrent.ConcurrentHashMap<>(uuids.size());
        final java.util.concurrent.CompletableFuture<?>[] futures = new java.util.concurrent.CompletableFuture[bucketed.size()];
        int idx = 0;
        for (final java.util.Map.Entry<Integer, List<UUID>> bucket : bucketed.entrySet()) {
            final int shardId = bucket.getKey();
            final List<UUID> slice = bucket.getValue();
            // The SQL is built with one placeholder per UUID in this slice, so its length grows
            // with the bucket; duplicate UUIDs in the input are bound twice.
            final String sql = SqlSchema.historySizesFor(historyTableName, slice.size());
            futures[idx++] = withShardTimeout(shardId, java.util.concurrent.CompletableFuture.runAsync(() -> {
                try (Connection conn = pools[shardId].getConnection();
                     PreparedStatement ps = conn.prepareStatement(sql)) {
                    // JDBC parameters are 1-based, so UUID i goes to position i + 1.
                    for (int i = 0; i < slice.size(); i++) ps.setString(i + 1, slice.get(i).toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) merged.put(UUID.fromString(rs.getString("uuid")), rs.getLong("total"));
                    }
                } catch (SQLException e) {
                    throw new StorageException("Sharded historySizesFor shard " + shardId
                            + " (" + slice.size() + " UUID(s)) failed", e);
                }
            }, executor));
        }
        // Completes with the shared concurrent map itself once every bucket's query has succeeded.
        return java.util.concurrent.CompletableFuture.allOf(futures).thenApply(v -> merged);
    }

    // ------------------------------------------------------------------ scatter-gather core

    /**
     * Runs {@code fn} against every shard in parallel, hands each result to
     * {@code merger} together with an accumulator obtained from {@code accumulator},
     * and returns the merged result. Per-shard failures and timeouts are wrapped in
     * {@link StorageException} so the caller's await sees one consistent failure.
     */
    private <R> CompletableFuture<R> fanOut(final java.util.function.Function<HikariDataSource, R> fn,
                                            final java.util.function.Supplier<R> accumulator,
                                            final java.util.function.BiConsumer<R, R> merger) {
        // One future per pool, in pool order; the order matters for list results, which are
        // appended shard by shard.
        final java.util.concurrent.CompletableFuture<R>[] futures = allocFutures(pools.length);
        for (int i = 0; i < pools.length; i++) {
            final int shardId = i;
            final HikariDataSource ds = pools[i];
            // orTimeout only fails this future after perShardTimeoutMs; the fn call keeps running
            // on its executor thread.
            futures[i] = java.util.concurrent.CompletableFuture.supplyAsync(() -> fn.apply(ds), executor)
                    .orTimeout(perShardTimeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .exceptionallyCompose(ex -> {
                        // Failures from supplyAsync usually arrive wrapped in a
                        // CompletionException, so the wrapper is removed to log and keep the real
                        // cause.
                        final Throwable cause = ex instanceof java.util.concurrent.CompletionException
                                ? ex.getCause() : ex;
                        logger.warning("Shard " + shardId + " fan-out failed: "
                                + (cause != null ? cause.getMessage() : ex.getMessage()));
                        // Replaces any failure with a StorageException naming the shard, so the
                        // allOf below fails with that exception.
                        return java.util.concurrent.CompletableFuture.failedFuture(
                                new StorageException("Shard " + shardId + " failed during fan-out", cause));
                    });
        }
        return java.util.concurrent.CompletableFuture.allOf(futures).thenApply(v -> {
            // A fresh accumulator is created for each call, and merging starts only after every
            // shard has succeeded, so no partial result is ever returned.
            final R acc = accumulator.get();
            for (final java.util.concurrent.CompletableFuture<R> f : futures) merger.accept(acc, f.join());
            return acc;
        });
    }

    /** Allocates a CompletableFuture[] without the generic-array-creation warning. */
    @SuppressWarnings("unchecked")
    private <R> java.util.concurrent.CompletableFuture<R>[] allocFutures(final int n) {
        return new java.util.concurrent.CompletableFuture[n];
    }

    /** Wraps a per-shard future with orTimeout + a labelled StorageException on failure. */
    private <R> CompletableFuture<R> withShardTimeout(final int shardId,
                                                      final CompletableFuture<R> f) {
        // Same timeout and labelling as inside fanOut, for callers that combine the per-shard
        // results themselves.
        return f.orTimeout(perShardTimeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
                .exceptionallyCompose(ex -> {
                    final Throwable cause = ex instanceof java.util.concurrent.CompletionException
                            ? ex.getCause() : ex;
                    logger.warning("Shard " + shardId + " call failed: "
                            + (cause != null ? cause.getMessage() : ex.getMessage()));
                    return java.util.concurrent.CompletableFuture.failedFuture(
                            new StorageException("Shard " + shardId + " failed", cause));
                });
    }

    /** Pre-typed allocator for the per-shard Integer futures used by streamAll. */
    @SuppressWarnings("unchecked")
    private java.util.concurrent.CompletableFuture<Integer>[] allocIntFutures(final int n) {
        return new java.util.concurrent.CompletableFuture[n];
    }

    // ------------------------------------------------------------------ pool setup

    private HikariConfig hikariFor(final ShardNode node) {
        // These switch expressions over the enum have no default, so adding a new dialect constant
        // does not compile until each switch covers it.
        final String driver = switch (dialect) {
            case MARIADB    -> "org.mariadb.jdbc.Driver";
            case POSTGRESQL -> "org.postgresql.Driver";
            case H2         -> "org.h2.Driver";
        };
        final int defaultPort = switch (dialect) {
            case MARIADB    -> 3306;
            case POSTGRESQL -> 5432;
            // H2 never gets a port, because finalAddress leaves H2 addresses unchanged and the H2
            // URL does not use an address at all.
            case H2         -> 0;
        };
        final String urlScheme = switch (dialect) {
            case MARIADB    -> "jdbc:mariadb://";
            case POSTGRESQL -> "jdbc:postgresql://";
            // Per-shard isolated in-memory H2: the shard's id gives it a unique
            // DB name, so each "shard" behaves like a separate database.
            case H2         -> "jdbc:h2:mem:shard";
        };
        // Each connection setting falls back to the global config separately when the node leaves
        // it null.
        final String address = (node.address() != null) ? node.address() : config.getDbAddress();
        // An address with a colon is taken to already include a port. Example: "db1" becomes
        // "db1:3306" for MariaDB, while "db1:3307" is kept as it is.
        final String finalAddress = (dialect == SqlSchema.Dialect.H2 || address.contains(":"))
                ? address : address + ":" + defaultPort;

        final String db   = (node.database() != null) ? node.database() : config.getDbDatabase();
        final String user = (node.username() != null) ? node.username() : config.getDbUsername();
        final String pass = (node.password() != null) ? node.password() : config.getDbPassword();

        final HikariConfig h = new HikariConfig();
        h.setPoolName("datasync-" + dialect.name().toLowerCase() + "-shard-" + node.id());
        h.setDriverClassName(driver);
        if (dialect == SqlSchema.Dialect.H2) {
            // Example: node id 2 gives "jdbc:h2:mem:shard2;MODE=MySQL;DB_CLOSE_DELAY=-1".
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open,
            // and no credentials are set.
            h.setJdbcUrl(urlScheme + node.id() + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
        } else {
            h.setJdbcUrl(urlScheme + finalAddress + "/" + db);
            h.setUsername(user);
            h.setPassword(pass);
        }
        // Every shard gets the same pool limits, so the total connection count grows with the
        // number of shards: max pool size times node count.
        h.setMaximumPoolSize(config.getMaxPoolSize());
        h.setMinimumIdle(config.getMinIdle());
        h.setMaxLifetime(config.getMaxLifetime());
        // Keepalive is set only for positive values; otherwise Hikari keeps its own default.
        if (config.getKeepaliveTime() > 0) {
            h.setKeepaliveTime(config.getKeepaliveTime());
        }
        h.setConnectionTimeout(config.getConnectionTimeout());
        // Apply the configured connection properties to every shard pool.
        final Map<String, String> props = config.getConnectionProperties();
        // A null property map adds nothing; otherwise every entry is passed to the driver's data
        // source unchanged.
        if (props != null) {
            for (final Map.Entry<String, String> e : props.entrySet()) {
                h.addDataSourceProperty(e.getKey(), e.getValue());
            }
        }
        return h;
    }
}
