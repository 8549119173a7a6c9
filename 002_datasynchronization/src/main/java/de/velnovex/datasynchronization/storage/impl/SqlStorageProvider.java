/*
 * Persists player data snapshots and their history in a relational database through a pooled JDBC
 * data source. init must run first: it stores the executor, resolves the prefixed table names,
 * prebuilds the dialect-specific SQL strings, opens the pool and makes sure the tables exist. Each
 * public operation then borrows a connection on that executor and binds the UUID as a string. It
 * returns a future that completes with the result or fails with a StorageException. Payloads are
 * encoded on save and decoded on read through the codec helpers. Rows whose payload cannot be
 * decoded are dropped from multi-row load results rather than passed on as null.
 */
package de.velnovex.datasynchronization.storage.impl;

import com.google.gson.Gson;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.exception.StorageException;
import de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage;
import de.velnovex.datasynchronization.storage.StorageProvider;
import de.velnovex.datasynchronization.util.JsonCodec;
import de.velnovex.datasynchronization.util.PayloadCodec;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/**
 * SQL storage backed by a HikariCP connection pool, parameterized over a {@link SqlSchema.Dialect}.
 * <p>
 * Concrete subclasses supply the {@link HikariConfig} and the matching {@link #dialect()}.
 * All statement SQL is built by {@link SqlSchema} for the active dialect and table prefix; all
 * payload encoding goes through {@link PayloadCodec}.
 * <p>
 * Every operation runs on the shared executor and returns a {@link CompletableFuture}; failures are
 * wrapped in {@link StorageException}. {@code uuid} is always stored as a string.
 */
public abstract class SqlStorageProvider implements StorageProvider {

    private static final Type PLAYER_DATA_MAP_TYPE = JsonCodec.MAP_TYPE;

    protected final ConfigManager config;
    protected final Logger logger;
    protected final Gson gson;
    /**
     * Null until init creates the pool, and every data operation and healthCheck dereferences it,
     * so they all need init to have run first.
     */
    protected HikariDataSource dataSource;
    /**
     * Every asynchronous operation runs on this executor, which init supplies; before init it is
     * null.
     */
    protected ExecutorService executor;

    // Prefixed table names (set in init()).
    private String cachedTableName;
    private String cachedHistoryTableName;

    // Prepared SQL, built once in init() for the active dialect and prefixed table names.
    private String sqlUpsert;
    private String sqlSelectData;
    private String sqlDeleteData;
    private String sqlSelectAll;
    private String sqlInsertHistory;
    private String sqlSelectHistory;
    private String sqlDeleteHistory;
    private String sqlCleanupHistory;
    private String sqlFindInactive;

    /**
     * Only keeps the config and logger and takes the shared Gson instance; no connection is opened
     * until init.
     */
    public SqlStorageProvider(ConfigManager config, Logger logger) {
        this.config = config;
        this.logger = logger;
        this.gson = JsonCodec.gson();
    }

    /**
     * Subclasses supply the driver-specific HikariConfig.
     */
    protected abstract HikariConfig createHikariConfig();

    /**
     * SQL dialect this provider targets (drives {@link SqlSchema}).
     */
    protected abstract SqlSchema.Dialect dialect();

    // --- Delegation to {@link PayloadCodec} ---

    /**
     * Encodes {@code data} to the stored payload, compressed when
     * {@link ConfigManager#isStorageCompression()} is enabled.
     */
    protected String encodePayload(PlayerData data) {
        // The compression flag is read from config on every call rather than once at init.
        return PayloadCodec.encode(data, gson, config.isStorageCompression());
    }

    /**
     * Decodes a stored payload to its raw field map.
     */
    protected Map<String, Object> decodePayload(String stored) {
        return PayloadCodec.decode(stored, gson);
    }

    /**
     * Decodes a stored payload to a {@link PlayerData}, or {@code null} when it cannot be read.
     */
    protected PlayerData toPlayerData(String stored) {
        return PayloadCodec.toPlayerData(stored, gson);
    }

    // --- Prefix-aware table names (precomputed in init(); computed on demand before that) ---

    protected String tableName() {
        // Reads the field once into a local so the null check and the returned value see the same
        // reference; before init the name is rebuilt from the configured prefix on each call.
        String name = cachedTableName;
        return name != null ? name : SqlSchema.playerDataTable(config.getTablePrefix());
    }

    protected String historyTableName() {
        String name = cachedHistoryTableName;
        return name != null ? name : SqlSchema.historyTable(config.getTablePrefix());
    }

    /**
     * Copies pool sizing, lifetime and timeout values from config onto the given HikariConfig,
     * then adds each configured connection property as a data-source property.
     */
    protected void applyPoolSettings(HikariConfig hikariConfig) {
        hikariConfig.setMaximumPoolSize(config.getMaxPoolSize());
        hikariConfig.setMinimumIdle(config.getMinIdle());
        hikariConfig.setMaxLifetime(config.getMaxLifetime());
        // A keepalive of zero or below leaves the HikariConfig keepalive setting untouched instead
        // of setting it.
        if (config.getKeepaliveTime() > 0) {
            hikariConfig.setKeepaliveTime(config.getKeepaliveTime());
        }
        hikariConfig.setConnectionTimeout(config.getConnectionTimeout());

        Map<String, String> props = config.getConnectionProperties();
        // A null property map is handled the same way as an empty one: no data-source properties
        // are added.
        if (props != null) {
            for (Map.Entry<String, String> entry : props.entrySet()) {
                hikariConfig.addDataSourceProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void init(ExecutorService executor) throws Exception {
        this.executor = executor;
        // The table names are cached before any SQL is built because every statement string below
        // embeds them.
        this.cachedTableName = SqlSchema.playerDataTable(config.getTablePrefix());
        this.cachedHistoryTableName = SqlSchema.historyTable(config.getTablePrefix());
        // The dialect only affects the upsert and table creation here; the other statements are
        // built from the table name alone.
        SqlSchema.Dialect d = dialect();
        this.sqlUpsert = SqlSchema.upsert(d, cachedTableName);
        this.sqlSelectData = SqlSchema.selectData(cachedTableName);
        this.sqlDeleteData = SqlSchema.deleteData(cachedTableName);
        this.sqlSelectAll = SqlSchema.selectAll(cachedTableName);
        this.sqlInsertHistory = SqlSchema.insertHistory(cachedHistoryTableName);
        this.sqlSelectHistory = SqlSchema.selectHistory(cachedHistoryTableName);
        this.sqlDeleteHistory = SqlSchema.deleteHistory(cachedHistoryTableName);
        this.sqlCleanupHistory = SqlSchema.cleanupHistory(cachedHistoryTableName);
        this.sqlFindInactive = SqlSchema.findInactive(cachedTableName);
        // The pool is created only after all SQL strings are ready, and a connection is borrowed
        // at once, so a connection failure throws out of init rather than at the first operation.
        this.dataSource = new HikariDataSource(createHikariConfig());

        // try-with-resources returns this connection to the pool even when ensureTables throws.
        try (Connection conn = dataSource.getConnection()) {
            SqlSchema.ensureTables(conn, d, config.getTablePrefix());
        }
        // From here on tableName returns the cached name instead of recomputing it.
        logger.info("SQL storage initialized (table: " + tableName()
            + ", pool: " + config.getMaxPoolSize() + " max / " + config.getMinIdle() + " idle).");
    }

    @Override
    public void shutdown() {
        // The guard lets shutdown run before init, when dataSource is still null, and lets it run
        // more than once.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    @Override
    public void healthCheck() throws Exception {
        // Borrowing can itself fail after the configured connection timeout; isValid then checks
        // the connection with a two-second limit, and a false result becomes an SQLException so
        // callers only have to handle exceptions.
        try (Connection conn = dataSource.getConnection()) {
            if (!conn.isValid(2)) {
                throw new SQLException("Connection.isValid returned false");
            }
        }
    }

    @Override
    public CompletableFuture<Void> savePlayerData(UUID uuid, PlayerData playerData) {
        // A StorageException thrown inside the task completes the returned future exceptionally
        // instead of reaching the caller's thread.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sqlUpsert)) {
                // Encoded once and bound to both the insert value and the update value.
                String json = encodePayload(playerData);
                ps.setString(1, uuid.toString());
                ps.setString(2, json);
                ps.setString(3, json);
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new StorageException("Failed to save player data for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Integer> savePlayerDataBatch(List<Map.Entry<UUID, PlayerData>> rows) {
        // An empty list completes at once with 0, without borrowing a connection or using the
        // executor.
        if (rows.isEmpty()) {
            return CompletableFuture.completedFuture(0);
        }
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection()) {
                // The previous auto-commit mode is saved because the connection goes back to the
                // pool afterwards; the finally block restores it so the next borrower does not get
                // a manual-commit connection.
                boolean previousAutoCommit = conn.getAutoCommit();
                // With auto-commit off, all rows in the batch are committed together or rolled
                // back together.
                conn.setAutoCommit(false);
                try (PreparedStatement ps = conn.prepareStatement(sqlUpsert)) {
                    for (Map.Entry<UUID, PlayerData> row : rows) {
                        // Same single-encode rule as savePlayerData(): one payload per row, bound
                        // to both the insert value and the update value.
                        String json = encodePayload(row.getValue());
                        // Rows are added in list order, which is also the order of the update
                        // counts returned by executeBatch.
                        ps.setString(1, row.getKey().toString());
                        ps.setString(2, json);
                        ps.setString(3, json);
                        ps.addBatch();
                    }
                    int[] counts = ps.executeBatch();
                    conn.commit();
                    // Statement.SUCCESS_NO_INFO (-2) is counted as written: the batch is
                    // committed regardless.
                    int written = 0;
                    for (int c : counts) {
                        // Example: counts {1, 0, -2, -3} give written = 3, because 1 and 0 are
                        // non-negative and -2 is SUCCESS_NO_INFO, while -3
                        // (Statement.EXECUTE_FAILED) is not counted.
                        if (c >= 0 || c == Statement.SUCCESS_NO_INFO) written++;
                    }
                    return written;
                } catch (SQLException e) {
                    // Any SQLException from binding, executing or committing rolls back the whole
                    // batch before it is rethrown to the outer catch.
                    conn.rollback();
                    throw e;
                } finally {
                    conn.setAutoCommit(previousAutoCommit);
                }
            } catch (SQLException e) {
                // The message reports the number of rows requested, not how many were handled
                // before the failure.
                throw new StorageException("Failed to batch-save " + rows.size() + " row(s)", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<PlayerData> loadPlayerData(UUID uuid) {
        // Completes with null both when no row exists for the UUID and when the stored payload
        // cannot be decoded, so the result alone cannot tell the two cases apart.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sqlSelectData)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // Only the first row of the result set is read.
                    if (rs.next()) {
                        return toPlayerData(rs.getString("data"));
                    }
                }
                return null;
            } catch (SQLException e) {
                throw new StorageException("Failed to load player data for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> deletePlayerData(UUID uuid) {
        // Only the player data table is touched; history rows are removed separately by
        // deleteHistory, and deleting a UUID with no row simply affects zero rows.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sqlDeleteData)) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new StorageException("Failed to delete player data for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Integer> streamAllPlayerData(BiConsumer<UUID, PlayerData> consumer) {
        return CompletableFuture.supplyAsync(() -> {
            // Counts only the rows handed to the consumer, so skipped rows are not part of the
            // returned total.
            int n = 0;
            // The fetch size asks the driver to page rows (500 at a time) instead of
            // holding the whole table in memory at once.
            try (Connection conn = dataSource.getConnection();
                 Statement stmt = conn.createStatement()) {
                // The consumer is called on the executor thread while the result set is still
                // open, so a slow consumer holds the pooled connection for the whole scan.
                stmt.setFetchSize(500);
                try (ResultSet rs = stmt.executeQuery(sqlSelectAll)) {
                    while (rs.next()) {
                        // A uuid value that is not a valid UUID string makes UUID.fromString throw
                        // IllegalArgumentException, which is not an SQLException, so it fails the
                        // future without the StorageException wrapper.
                        UUID uuid = UUID.fromString(rs.getString("uuid"));
                        // Skip unparseable rows rather than forwarding null PlayerData to the
                        // consumer (consistent with loadAllPlayerData below).
                        PlayerData data = toPlayerData(rs.getString("data"));
                        if (data == null) {
                            logger.warning("Skipping " + uuid + " during stream: payload is null/empty.");
                            continue;
                        }
                        consumer.accept(uuid, data);
                        n++;
                    }
                }
            } catch (SQLException e) {
                throw new StorageException("Streaming load failed", e);
            }
            return n;
        }, executor);
    }

    @Override
    public CompletableFuture<Map<UUID, PlayerData>> loadAllPlayerData() {
        return CompletableFuture.supplyAsync(() -> {
            // Unlike streamAllPlayerData, no fetch size is set here, and every decoded row stays
            // in this map until the whole table has been read.
            Map<UUID, PlayerData> result = new HashMap<>();
            try (Connection conn = dataSource.getConnection();
                 Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sqlSelectAll)) {
                while (rs.next()) {
                    UUID uuid = UUID.fromString(rs.getString("uuid"));
                    PlayerData data = toPlayerData(rs.getString("data"));
                    if (data == null) {
                        // Skip rather than insert a null value.
                        logger.warning("Skipping " + uuid + " in loadAll: payload is null/empty.");
                        continue;
                    }
                    // If the same UUID came back twice, the later row would replace the earlier
                    // one in the map.
                    result.put(uuid, data);
                }
                return result;
            } catch (SQLException e) {
                throw new StorageException("Failed to load all player data", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> saveHistory(UUID uuid, PlayerData playerData, long timestamp) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sqlInsertHistory)) {
                ps.setString(1, uuid.toString());
                // Each history entry is encoded with the compression setting in force at the time
                // of this call, the same as live saves.
                ps.setString(2, encodePayload(playerData));
                // The timestamp is stored as a raw long, unlike findInactivePlayersSince, which
                // binds a java.sql.Timestamp.
                ps.setLong(3, timestamp);
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new StorageException("Failed to save history for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<Map.Entry<Long, PlayerData>>> loadHistory(UUID uuid, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<Map.Entry<Long, PlayerData>> result = new ArrayList<>();
            try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sqlSelectHistory)) {
                ps.setString(1, uuid.toString());
                // The limit is passed straight to the statement, and the returned list keeps
                // result-set order.
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        PlayerData data = toPlayerData(rs.getString("data"));
                        // Undecodable snapshots are dropped here without a log entry, so the list
                        // can hold fewer than limit entries even when that many rows exist.
                        if (data == null) {
                            continue;
                        }
                        // Each entry pairs the saved_at value with its decoded snapshot; saved_at
                        // is what setHistoryPinned later uses to address it.
                        result.add(new AbstractMap.SimpleEntry<>(rs.getLong("saved_at"), data));
                    }
                }
                return result;
            } catch (SQLException e) {
                throw new StorageException("Failed to load history for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> deleteHistory(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sqlDeleteHistory)) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new StorageException("Failed to delete history for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> cleanupHistory(UUID uuid, int maxEntries) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sqlCleanupHistory)) {
                // The cleanup statement takes the UUID twice, at parameters 1 and 2, and
                // maxEntries at parameter 3; this order has to match the SQL built by
                // SqlSchema.cleanupHistory.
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
    public CompletableFuture<Boolean> setHistoryPinned(UUID uuid, long timestamp, boolean pinned) {
        // Unlike the statements cached in init, this SQL is built on the calling thread at each
        // call, from the current history table name.
        String sql = SqlSchema.setHistoryPinned(historyTableName());
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
                // The parameters are the pinned flag, then the UUID, then the timestamp, so a
                // snapshot is found by its UUID together with the exact timestamp it was saved
                // with.
                ps.setBoolean(1, pinned);
                ps.setString(2, uuid.toString());
                ps.setLong(3, timestamp);
                // True when at least one row was updated; false when no snapshot matches that UUID
                // and timestamp.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                throw new StorageException("Failed to set pinned=" + pinned + " for snapshot " + uuid + "@" + timestamp, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Set<Long>> loadPinnedHistoryTimestamps(UUID uuid) {
        String sql = SqlSchema.selectPinnedTimestamps(historyTableName());
        return CompletableFuture.supplyAsync(() -> {
            // A HashSet drops duplicate timestamps and keeps no order.
            Set<Long> result = new HashSet<>();
            try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(rs.getLong("saved_at"));
                    }
                }
                return result;
            } catch (SQLException e) {
                throw new StorageException("Failed to load pinned timestamps for " + uuid, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<UUID>> findInactivePlayersSince(long cutoffTimestamp) {
        return CompletableFuture.supplyAsync(() -> {
            List<UUID> result = new ArrayList<>();
            try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sqlFindInactive)) {
                // The cutoff is epoch milliseconds wrapped in java.sql.Timestamp; a cutoff of 0
                // binds the epoch itself.
                ps.setTimestamp(1, new Timestamp(cutoffTimestamp));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(UUID.fromString(rs.getString("uuid")));
                    }
                }
                return result;
            } catch (SQLException e) {
                throw new StorageException("Failed to find inactive players", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Map<UUID, Long>> getAllHistorySizes() {
        // Each result row gives one uuid and total pair, and the map holds only the UUIDs the
        // query returns.
        String sql = SqlSchema.historySizes(historyTableName());
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, Long> result = new HashMap<>();
            try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(UUID.fromString(rs.getString("uuid")), rs.getLong("total"));
                }
                return result;
            } catch (SQLException e) {
                throw new StorageException("Failed to aggregate history sizes", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Long> countPlayerData() {
        // An empty result set maps to 0 instead of failing, and the count is read from the first
        // column by index.
        String sql = SqlSchema.countPlayerData(tableName());
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            } catch (SQLException e) {
                throw new StorageException("Failed to count player_data rows", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow>>
            loadOverviewPage(int offset, int limit, de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewSort sort) {
        // The sort only chooses which SQL SqlSchema builds; no sort value is bound as a parameter.
        String sql = SqlSchema.overviewPage(tableName(), sort);
        return CompletableFuture.supplyAsync(() -> {
            // The initial capacity is capped at 256, so limit 1000 gives 256 and limit 20 gives
            // 20; a negative limit makes the ArrayList constructor throw, which fails the future.
            List<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow> out = new ArrayList<>(Math.min(limit, 256));
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                // LIMIT is bound first and the offset second; a negative offset is clamped, so -5
                // binds 0.
                ps.setInt(1, limit);
                ps.setInt(2, Math.max(0, offset));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID uuid = UUID.fromString(rs.getString("uuid"));
                        long bytes = rs.getLong("size");
                        Timestamp ts = rs.getTimestamp("updated_at");
                        // A null updated_at becomes 0 milliseconds instead of leaving a null in
                        // the row.
                        long millis = ts != null ? ts.getTime() : 0L;
                        out.add(new de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow(uuid, bytes, millis));
                    }
                }
            } catch (SQLException e) {
                throw new StorageException("Failed to load overview page (offset=" + offset + ", limit=" + limit + ")", e);
            }
            // A page shorter than limit is returned as is; this offset form reports no hasMore
            // flag, unlike loadOverviewPageAfter.
            return out;
        }, executor);
    }

    @Override
    public CompletableFuture<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewPageResult>
            loadOverviewPageAfter(de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewCursor cursor,
                                  int limit,
                                  de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewSort sort) {
        // This store keeps a single position under shard key 0, and a null position there means no
        // page has been read yet.
        de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.ShardPosition after = cursor.perShard().get(0);
        boolean firstPage = after == null;
        // The firstPage flag makes SqlSchema build a statement with no cursor condition, so it has
        // only the LIMIT placeholder.
        String sql = SqlSchema.overviewPageAfter(tableName(), sort, firstPage);
        return CompletableFuture.supplyAsync(() -> {
            List<de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow> out =
                new ArrayList<>(Math.min(limit, 256));
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                // For the first page there is no cursor to bind, only the LIMIT placeholder.
                // For subsequent pages the cursor tuple is bound first.
                int idx = firstPage ? 1 : SqlKeysetBinder.bindCursor(ps, sort, after, 1);
                // bindCursor returns the next free parameter index, so LIMIT always comes right
                // after however many cursor values the chosen sort needs.
                ps.setInt(idx, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID uuid = UUID.fromString(rs.getString("uuid"));
                        long bytes = rs.getLong("size");
                        Timestamp ts = rs.getTimestamp("updated_at");
                        long millis = ts != null ? ts.getTime() : 0L;
                        out.add(new de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewRow(uuid, bytes, millis));
                    }
                }
            } catch (SQLException e) {
                throw new StorageException("Failed to load overview keyset page", e);
            }
            // An empty page hands back the incoming cursor unchanged and reports no more rows, so
            // a repeated call asks for the same position again.
            if (out.isEmpty()) {
                return new de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewPageResult(out, cursor, false);
            }
            // The next cursor is built from the last row of this page for the given sort, again
            // stored under shard key 0.
            de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewCursor next =
                new de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewCursor(java.util.Map.of(
                    0,
                    de.velnovex.datasynchronization.util.SqlKeysetBinder.positionAfter(sort, out.get(out.size() - 1))
                ));
            // hasMore is approximate: when the last row of the table exactly fills the page,
            // it reports true and the next call returns an empty page.
            boolean hasMore = out.size() == limit;
            // Example: limit 50 with 50 rows returned gives hasMore true, while 37 rows gives
            // false.
            return new de.velnovex.datasynchronization.storage.OverviewPlayerDataStorage.OverviewPageResult(out, next, hasMore);
        }, executor);
    }

    @Override
    public CompletableFuture<Map<UUID, Long>> getHistorySizesFor(Collection<UUID> uuids) {
        // A null or empty collection completes at once with an immutable empty map and runs no
        // query, so no statement with zero placeholders is ever built.
        if (uuids == null || uuids.isEmpty()) return CompletableFuture.completedFuture(Map.of());
        // Snapshot the input so the placeholder count and the bound values stay in step even if
        // the caller later mutates the collection.
        List<UUID> snapshot = new ArrayList<>(uuids);
        // The statement is built for exactly snapshot.size() placeholders; for three UUIDs,
        // parameters 1 to 3 receive their strings in list order.
        String sql = SqlSchema.historySizesFor(historyTableName(), snapshot.size());
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, Long> out = new HashMap<>(snapshot.size());
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                // One placeholder per UUID.
                for (int i = 0; i < snapshot.size(); i++) ps.setString(i + 1, snapshot.get(i).toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // UUIDs without a returned row are absent from the map rather than mapped
                        // to 0.
                        out.put(UUID.fromString(rs.getString("uuid")), rs.getLong("total"));
                    }
                }
                return out;
            } catch (SQLException e) {
                throw new StorageException("Failed to aggregate history sizes for " + snapshot.size() + " UUID(s)", e);
            }
        }, executor);
    }
}
