package de.velnovex.datasynchronization.storage;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.velnovex.datasynchronization.api.ProgressCallback;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.api.data.MapUtil;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.cache.CacheProvider;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.exception.StorageException;
import de.velnovex.datasynchronization.util.JsonCodec;
import de.velnovex.datasynchronization.util.RecentErrorsHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * Streaming JSON export / import and per-module data transfer for the
 * storage backend.
 *
 * <p>Exports write atomically (write-to-{@code .tmp} then {@code move}) and
 * all operations use Gson streaming to bound memory regardless of file
 * size. Import bounds parallel batch writes via a semaphore sized by
 * {@code importParallelism}.
 *
 * <p>All public methods return a {@link CompletableFuture}; failures are
 * wrapped into {@link StorageException}.
 */
public final class BulkStorageIO {

    /** Maximum entries flushed per {@code savePlayerDataBatch} call during import. */
    private static final int IMPORT_BATCH_SIZE = 500;

    /**
     * Hard cap on a single import source file, in bytes (512 MB). Larger
     * files are refused with a {@link StorageException}.
     */
    private static final long MAX_IMPORT_FILE_BYTES = 512L * 1024L * 1024L;

    /** Version of the v2 envelope. v1 was the bare top-level UUID -> data map. */
    private static final int EXPORT_FORMAT_VERSION = 2;
    /**
     * These keys are shared by export, import and dry run. Renaming one stops earlier files from
     * being recognised.
     */
    private static final String META_SECTION = "_meta";
    private static final String PLAYERS_SECTION = "players";
    private static final String AUDITS_SECTION = "audits";
    private static final String ERRORS_SECTION = "errors";

    // ── State ---------------------------------------------------------
    private final StorageProvider storage;
    private final CacheProvider cache;
    private final ExecutorService executor;
    /**
     * Read at the start of each import, so a changed value applies from the next import on.
     */
    private final IntSupplier importParallelism;
    private final long operationTimeoutSeconds;
    private final Function<UUID, CompletableFuture<PlayerData>> cachedLoader;
    private final Logger logger;

    /**
     * @param executor            executor the bulk operations run on
     * @param importParallelism   supplies the maximum number of concurrent import batches
     * @param cachedLoader        loads a player's current state through the cache (used
     *                            by module import to merge into existing data)
     */
    public BulkStorageIO(StorageProvider storage, CacheProvider cache,
                         ExecutorService executor, IntSupplier importParallelism,
                         long operationTimeoutSeconds,
                         Function<UUID, CompletableFuture<PlayerData>> cachedLoader,
                         Logger logger) {
        this.storage = storage;
        this.cache = cache;
        this.executor = executor;
        this.importParallelism = importParallelism;
        this.operationTimeoutSeconds = operationTimeoutSeconds;
        this.cachedLoader = cachedLoader;
        this.logger = logger;
    }

    // ── Per-module export / import ---------------------------------------

    /**
     * Exports the {@code moduleId} key out of every player's
     * {@code moduleData} map into a single JSON file. Streams row by row
     * via {@link JsonWriter} so the file does not need to materialise
     * in memory. Atomic write (.tmp + rename).
     *
     * @param file      destination JSON file
     * @param moduleId  the module to extract
     * @param callback  optional progress callback (count is monotonic)
     * @return number of rows exported
     */
    public CompletableFuture<Integer> exportModuleData(File file, String moduleId,
                                                       @Nullable ProgressCallback callback) {
        // Checked before going async so a bad argument fails at once without occupying the
        // executor.
        if (moduleId == null || moduleId.isEmpty()) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("moduleId must not be null or empty"));
        }
        return CompletableFuture.supplyAsync(() -> {
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) parentDir.mkdirs();

            // The temp file sits in the destination's directory so the final move is a rename on
            // the same file store, which ATOMIC_MOVE needs. The millisecond suffix keeps
            // concurrent exports to the same target from usually sharing a temp name.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp-" + System.currentTimeMillis());
            Gson prettyGson = JsonCodec.prettyGson();
            // The count is an AtomicInteger because the streaming lambda cannot assign a local
            // int.
            AtomicInteger written = new AtomicInteger();
            try (Writer writer = new BufferedWriter(
                    Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8));
                 JsonWriter jw = new JsonWriter(writer)) {
                jw.setIndent("  ");
                jw.beginObject();
                jw.name(META_SECTION);
                jw.beginObject();
                jw.name("moduleId").value(moduleId);
                jw.name("exportedAtMillis").value(System.currentTimeMillis());
                // Only moduleId is read back from _meta on import, and this format tag is not
                // checked.
                jw.name("format").value("module-data-v1");
                jw.endObject();
                jw.name("data");
                jw.beginObject();
                // The row callback writes into jw, and join() waits for the whole stream before
                // the enclosing object is closed. A StorageException thrown inside the callback
                // surfaces through join() and is wrapped by the catch below.
                storage.streamAllPlayerData((uuid, data) -> {
                    // Called from one thread per shard at once; one row is written at a time.
                    synchronized (jw) {
                        // Players without this module's entry produce no row.
                        if (data == null) return;
                        Map<String, Map<String, Object>> modules = data.getModuleData();
                        if (modules == null) return;
                        Map<String, Object> entry = modules.get(moduleId);
                        if (entry == null) return;
                        try {
                            jw.name(uuid.toString());
                            prettyGson.toJson(entry, Map.class, jw);
                            int done = written.incrementAndGet();
                            // The total is unknown while streaming, so -1 is passed.
                            if (callback != null) callback.onProgress(done, -1);
                        } catch (IOException ioe) {
                            throw new StorageException("Failed to write module-data row for " + uuid, ioe);
                        }
                    }
                }).join();
                jw.endObject();
                jw.endObject();
            } catch (Exception e) {
                tmp.delete();
                throw new StorageException("Failed to write module export: " + file.getName(), e);
            }
            try {
                // The atomic replace means readers see either the old file or the complete new
                // one. Where the file system cannot do that, the fallback replaces non-atomically.
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                try {
                    Files.move(tmp.toPath(), file.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException io) {
                    tmp.delete();
                    throw new StorageException("Failed to publish module export", io);
                }
            } catch (IOException e) {
                tmp.delete();
                throw new StorageException("Failed to publish module export", e);
            }
            return written.get();
        }, executor);
    }

    /**
     * Re-imports a single-module JSON dump produced by
     * {@link #exportModuleData}. Walks the {@code data} object streaming,
     * loads each player's current state through the cached loader, puts the
     * imported module map into its {@link PlayerData#getModuleData()} and
     * saves it. The cache is cleared once the import has finished.
     *
     * <p>If the file's {@code _meta.moduleId} disagrees with the requested
     * {@code moduleId}, the import is rejected.
     *
     * @return {@code [successCount, skippedCount]}
     */
    public CompletableFuture<int[]> importModuleData(File file, String moduleId,
                                                     @Nullable ProgressCallback callback) {
        if (moduleId == null || moduleId.isEmpty()) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("moduleId must not be null or empty"));
        }
        return CompletableFuture.supplyAsync(() -> {
            // File.length() returns 0 for a missing file, so a missing file passes this cap and
            // fails when opened instead.
            long size = file.length();
            if (size > MAX_IMPORT_FILE_BYTES) {
                throw new StorageException("Refusing to import " + file.getName()
                        + " (" + size + " bytes, max " + MAX_IMPORT_FILE_BYTES + ")");
            }
            int saved = 0;
            // Skipped counts invalid UUIDs, unreadable entries, load failures, unknown players and
            // save failures.
            int skipped = 0;
            String fileModuleId = null;
            try (Reader reader = new BufferedReader(
                    Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8));
                 JsonReader jr = new JsonReader(reader)) {
                jr.beginObject();
                Gson gson = JsonCodec.gson();
                while (jr.hasNext()) {
                    String topKey = jr.nextName();
                    if (META_SECTION.equals(topKey)) {
                        jr.beginObject();
                        while (jr.hasNext()) {
                            String mk = jr.nextName();
                            if ("moduleId".equals(mk)) fileModuleId = jr.nextString();
                            else jr.skipValue();
                        }
                        jr.endObject();
                        // A _meta section without moduleId is accepted.
                        if (fileModuleId != null && !fileModuleId.equals(moduleId)) {
                            throw new StorageException("Module import refused: file is for moduleId='"
                                    + fileModuleId + "', requested '" + moduleId + "'.");
                        }
                        continue;
                    }
                    // Unknown top-level keys are ignored.
                    if (!"data".equals(topKey)) {
                        jr.skipValue();
                        continue;
                    }
                    jr.beginObject();
                    while (jr.hasNext()) {
                        String uuidStr = jr.nextName();
                        UUID uuid = parseUuidOrNull(uuidStr);
                        if (uuid == null) {
                            logger.warning("Skipping invalid UUID in module import: " + uuidStr);
                            jr.skipValue();
                            skipped++;
                            continue;
                        }
                        Map<String, Object> moduleMap;
                        try {
                            moduleMap = gson.fromJson(jr, JsonCodec.MAP_TYPE);
                        } catch (Exception e) {
                            logger.warning("Skipping unreadable module entry for " + uuid
                                    + ": " + e.getMessage());
                            skipped++;
                            continue;
                        }
                        // Merge into the player's current state via cache.
                        PlayerData existing;
                        try {
                            // Rows are processed one at a time. Each load and each save can block
                            // for up to operationTimeoutSeconds.
                            existing = cachedLoader.apply(uuid).get(operationTimeoutSeconds, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            logger.warning("Module import: load failed for " + uuid + ": " + e.getMessage());
                            skipped++;
                            continue;
                        }
                        // Module import only updates players that already exist. An unknown UUID
                        // counts as skipped.
                        if (existing == null) { skipped++; continue; }
                        Map<String, Map<String, Object>> modules = existing.getModuleData();
                        if (modules == null) {
                            modules = new HashMap<>();
                            existing.setModuleData(modules);
                        }
                        // The imported map replaces the player's whole entry for this module. Keys
                        // inside it are not merged.
                        modules.put(moduleId, moduleMap);
                        try {
                            storage.savePlayerData(uuid, existing)
                                    .get(operationTimeoutSeconds, TimeUnit.SECONDS);
                            saved++;
                        } catch (Exception e) {
                            logger.warning("Module import: save failed for " + uuid + ": " + e.getMessage());
                            skipped++;
                            continue;
                        }
                        if (callback != null) callback.onProgress(saved, -1);
                    }
                    jr.endObject();
                }
                jr.endObject();
            } catch (StorageException se) {
                throw se;
            } catch (IOException e) {
                throw new StorageException("Failed to read module import file", e);
            }
            try {
                // The loader filled the cache with pre-import state while the saves went to
                // storage directly, so the cache is cleared afterwards.
                cache.clear();
            } catch (Exception e) {
                logger.warning("Cache clear after module import failed: " + e.getMessage());
            }
            return new int[]{saved, skipped};
        }, executor);
    }

    // ── Export ────------------------------------------------------------

    /**
     * Streaming JSON export. Bounded memory regardless of database size —
     * uses {@link JsonWriter} directly so the export does not need to
     * materialise a giant {@link Map}.
     *
     * @param file destination JSON file
     * @param uuidFilter optional predicate to restrict which rows are exported
     *                   (e.g. {@code uuid -> true} for everything). When
     *                   {@code null}, exports all rows.
     * @param callback   optional {@link ProgressCallback} notified per row.
     * @return number of rows exported
     */
    public CompletableFuture<Integer> exportToFile(File file,
                                                   @Nullable Predicate<UUID> uuidFilter,
                                                   @Nullable ProgressCallback callback) {
        return CompletableFuture.supplyAsync(() -> {
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) parentDir.mkdirs();

            File tmp = new File(file.getParentFile(), file.getName() + ".tmp-" + System.currentTimeMillis());
            Gson prettyGson = JsonCodec.prettyGson();
            AtomicInteger written = new AtomicInteger();
            try (Writer writer = new BufferedWriter(
                    Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8));
                 JsonWriter jw = new JsonWriter(writer)) {
                jw.setIndent("  ");
                jw.beginObject();
                storage.streamAllPlayerData((uuid, data) -> {
                    // Called from one thread per shard at once; one row is written at a time.
                    synchronized (jw) {
                        // Filtered rows are dropped before their name is written, so they leave no key
                        // behind.
                        if (uuidFilter != null && !uuidFilter.test(uuid)) return;
                        try {
                            jw.name(uuid.toString());
                            prettyGson.toJson(data.toMap(), Map.class, jw);
                            int done = written.incrementAndGet();
                            if (callback != null) callback.onProgress(done, -1);
                        } catch (IOException ioe) {
                            throw new StorageException("Failed to write row for " + uuid, ioe);
                        }
                    }
                }).join();
                jw.endObject();
            } catch (Exception e) {
                tmp.delete();
                throw new StorageException("Failed to write export file: " + file.getName(), e);
            }
            try {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                try {
                    Files.move(tmp.toPath(), file.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException io) {
                    tmp.delete();
                    throw new StorageException("Failed to publish export file", io);
                }
            } catch (IOException e) {
                tmp.delete();
                throw new StorageException("Failed to publish export file", e);
            }
            return written.get();
        }, executor);
    }

    /**
     * v2 export overload — writes a {@code {"_meta":{...},"players":{...}}}
     * envelope. Sections are present only when {@code options} requests them.
     * Per-player {@code "history"} arrays carry each snapshot's {@code savedAt}
     * key so an import can rebuild the snapshot set. Falls back to the v1
     * format if {@code options} is {@code null} or does not request v2.
     */
    public CompletableFuture<Integer> exportToFile(File file,
                                                   @Nullable Predicate<UUID> uuidFilter,
                                                   @Nullable ProgressCallback callback,
                                                   ExportOptions options) {
        // A null options value, or one that does not request v2, writes the bare v1 UUID → data
        // map.
        if (options == null || !options.isV2()) {
            return exportToFile(file, uuidFilter, callback);
        }
        return CompletableFuture.supplyAsync(() -> {
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) parentDir.mkdirs();

            File tmp = new File(file.getParentFile(), file.getName() + ".tmp-" + System.currentTimeMillis());
            Gson prettyGson = JsonCodec.prettyGson();
            AtomicInteger written = new AtomicInteger();
            // A negative limit is clamped to 0. With 0, no history arrays are written even when
            // includeHistory is set.
            int historyLimit = Math.max(0, options.historyPerPlayer());
            try (Writer writer = new BufferedWriter(
                    Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8));
                 JsonWriter jw = new JsonWriter(writer)) {
                jw.setIndent("  ");
                jw.beginObject();
                // ── _meta ─────────────────────────────────────────────
                jw.name(META_SECTION);
                jw.beginObject();
                jw.name("version").value(EXPORT_FORMAT_VERSION);
                jw.name("exportedAtMillis").value(System.currentTimeMillis());
                // Lists what the file holds. For example, includeHistory with one audit and no
                // errors gives ["players","history","audits"]. "history" has no top-level section
                // because it is nested inside each player entry.
                java.util.List<String> sections = new java.util.ArrayList<>(4);
                sections.add(PLAYERS_SECTION);
                if (options.includeHistory()) sections.add("history");
                if (!options.audits().isEmpty()) sections.add(AUDITS_SECTION);
                if (!options.errors().isEmpty()) sections.add(ERRORS_SECTION);
                jw.name("sections");
                jw.beginArray();
                for (String s : sections) jw.value(s);
                jw.endArray();
                jw.name("includeHistory").value(options.includeHistory());
                jw.name("historyPerPlayer").value(historyLimit);
                jw.endObject();

                // ── players ───────────────────────────────────────────
                jw.name(PLAYERS_SECTION);
                jw.beginObject();
                storage.streamAllPlayerData((uuid, data) -> {
                    // Called from one thread per shard at once; one row is written at a time.
                    synchronized (jw) {
                        if (uuidFilter != null && !uuidFilter.test(uuid)) return;
                        try {
                            jw.name(uuid.toString());
                            jw.beginObject();
                            jw.name("data");
                            prettyGson.toJson(data.toMap(), Map.class, jw);
                            if (options.includeHistory() && historyLimit > 0) {
                                // This is one loadHistory round trip per exported player, made inside
                                // the streaming callback.
                                writeHistoryArray(jw, prettyGson, uuid, historyLimit);
                            }
                            jw.endObject();
                            int done = written.incrementAndGet();
                            if (callback != null) callback.onProgress(done, -1);
                        } catch (IOException ioe) {
                            throw new StorageException("Failed to write row for " + uuid, ioe);
                        }
                    }
                }).join();
                jw.endObject();

                // ── audits ────────────────────────────────────────────
                if (!options.audits().isEmpty()) {
                    jw.name(AUDITS_SECTION);
                    jw.beginArray();
                    // Audits and errors follow the players section. Import handles the sections in
                    // any order.
                    for (AuditEntry entry : options.audits()) {
                        prettyGson.toJson(auditEntryToMap(entry), Map.class, jw);
                    }
                    jw.endArray();
                }

                // ── errors ────────────────────────────────────────────
                if (!options.errors().isEmpty()) {
                    jw.name(ERRORS_SECTION);
                    jw.beginArray();
                    for (RecentErrorsHandler.Record r : options.errors()) {
                        Map<String, Object> m = new LinkedHashMap<>(3);
                        m.put("timestampMillis", r.timestampMillis());
                        m.put("level", r.level());
                        m.put("message", r.message());
                        prettyGson.toJson(m, Map.class, jw);
                    }
                    jw.endArray();
                }

                jw.endObject();
            } catch (Exception e) {
                tmp.delete();
                throw new StorageException("Failed to write export file: " + file.getName(), e);
            }
            try {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                try {
                    Files.move(tmp.toPath(), file.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException io) {
                    tmp.delete();
                    throw new StorageException("Failed to publish export file", io);
                }
            } catch (IOException e) {
                tmp.delete();
                throw new StorageException("Failed to publish export file", e);
            }
            return written.get();
        }, executor);
    }

    /** Pulls up to {@code limit} history snapshots and appends them to {@code jw}. */
    private void writeHistoryArray(JsonWriter jw, Gson gson, UUID uuid, int limit) throws IOException {
        jw.name("history");
        jw.beginArray();
        java.util.List<Map.Entry<Long, PlayerData>> history;
        try {
            // Joined without the operation timeout. The "history" name and the opening bracket are
            // already written, so the failure path must still close the array to keep the JSON
            // well formed. The export then continues.
            history = storage.loadHistory(uuid, limit).join();
        } catch (Exception e) {
            logger.warning("History fetch failed for " + uuid + " during export: " + e.getMessage());
            jw.endArray();
            return;
        }
        if (history != null) {
            for (Map.Entry<Long, PlayerData> snapshot : history) {
                jw.beginObject();
                jw.name("savedAt").value(snapshot.getKey());
                jw.name("data");
                gson.toJson(snapshot.getValue().toMap(), Map.class, jw);
                jw.endObject();
            }
        }
        jw.endArray();
    }

    /** Serialises one audit entry into a JSON-ready map. */
    private static Map<String, Object> auditEntryToMap(AuditEntry entry) {
        // Holds up to seven keys. playerName and details are left out when null, and
        // auditEntryFromMap reads missing ones back as null.
        Map<String, Object> m = new LinkedHashMap<>(7);
        m.put("timestamp", entry.getTimestamp());
        m.put("playerUuid", entry.getPlayerUuid());
        if (entry.getPlayerName() != null) m.put("playerName", entry.getPlayerName());
        // Written as the enum name so Action.valueOf can restore it on import.
        m.put("action", entry.getAction().name());
        m.put("server", entry.getServer());
        m.put("performedBy", entry.getPerformedBy());
        if (entry.getDetails() != null) m.put("details", entry.getDetails());
        return m;
    }

    // ── Import ----------------------------------------------------------

    /**
     * Streaming JSON import. Streams via {@link JsonReader}; per-entry
     * {@link PlayerData#fromMap} is called strict so corrupted entries are
     * skipped (logged) without aborting the import. Writes are batched via
     * {@code storage.savePlayerDataBatch}.
     *
     * <p>Import write concurrency is bounded by {@code importParallelism}
     * (semaphore). After the import the shared cache is cleared so callers
     * do not see stale reads.
     *
     * @return {@code [successCount, skippedCount]}
     */
    public CompletableFuture<int[]> importFromFile(File file,
                                                   @Nullable ProgressCallback callback) {
        return importFromFile(file, callback, ImportOptions.DEFAULT);
    }

    /**
     * v2-aware import. Supports both v1 ({@code {uuid: {...}}}) and v2
     * ({@code {_meta: {...}, players: {uuid: {...}}}}) shapes. History and
     * audits are only restored when {@code importOptions} requests them.
     */
    public CompletableFuture<int[]> importFromFile(File file,
                                                   @Nullable ProgressCallback callback,
                                                   ImportOptions importOptions) {
        final ImportOptions opts = importOptions == null ? ImportOptions.DEFAULT : importOptions;
        return CompletableFuture.supplyAsync(() -> {
            long size = file.length();
            if (size > MAX_IMPORT_FILE_BYTES) {
                throw new StorageException("Refusing to import " + file.getName()
                        + " (" + size + " bytes, max " + MAX_IMPORT_FILE_BYTES + ")");
            }
            AtomicInteger successCount = new AtomicInteger();
            AtomicInteger skippedCount = new AtomicInteger();
            AtomicInteger totalValid = new AtomicInteger();
            AtomicInteger batchFailures = new AtomicInteger();
            java.util.concurrent.atomic.AtomicReference<String> firstBatchError = new java.util.concurrent.atomic.AtomicReference<>();
            AtomicInteger historyRestored = new AtomicInteger();
            AtomicInteger auditsRestored = new AtomicInteger();

            // Clamped to at least 1. A supplier returning 0 or less would create a semaphore with
            // no permits, and the first acquire would block forever. The value is read once per
            // import call.
            int parallelism = Math.max(1, importParallelism.getAsInt());
            Semaphore gate = new Semaphore(parallelism);
            List<CompletableFuture<Void>> batchFutures = new ArrayList<>();
            List<Map.Entry<UUID, PlayerData>> buffer = new ArrayList<>(IMPORT_BATCH_SIZE);

            try (Reader reader = new BufferedReader(
                    Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8));
                 JsonReader jr = new JsonReader(reader)) {
                jr.beginObject();
                Gson gson = JsonCodec.gson();
                while (jr.hasNext()) {
                    String topKey = jr.nextName();
                    // The envelope version is not checked. The shape is detected from the
                    // top-level keys alone.
                    if (META_SECTION.equals(topKey)) {
                        jr.skipValue();
                        continue;
                    }
                    if (PLAYERS_SECTION.equals(topKey)) {
                        jr.beginObject();
                        while (jr.hasNext()) {
                            String uuidStr = jr.nextName();
                            UUID uuid = parseUuidOrNull(uuidStr);
                            if (uuid == null) {
                                logger.warning("Skipping invalid UUID in import: " + uuidStr);
                                jr.skipValue();
                                skippedCount.incrementAndGet();
                                continue;
                            }
                            readV2PlayerEntry(jr, gson, uuid, opts, buffer, gate, batchFutures,
                                    successCount, skippedCount, totalValid, batchFailures, firstBatchError,
                                    historyRestored, callback);
                        }
                        jr.endObject();
                        continue;
                    }
                    if (AUDITS_SECTION.equals(topKey)) {
                        // Audits are replayed only when the option is set and a log to record into
                        // is supplied. Otherwise the whole array is skipped unread.
                        if (opts.importAudits() && opts.auditLog() != null) {
                            jr.beginArray();
                            while (jr.hasNext()) {
                                Map<String, Object> m;
                                try {
                                    m = gson.fromJson(jr, JsonCodec.MAP_TYPE);
                                } catch (Exception e) {
                                    logger.warning("Skipping invalid audit entry: " + e.getMessage());
                                    continue;
                                }
                                AuditEntry entry = auditEntryFromMap(m);
                                // Entries whose action does not name an AuditEntry.Action are
                                // dropped silently. They are not counted as skipped.
                                if (entry == null) continue;
                                try {
                                    opts.auditLog().record(entry);
                                    auditsRestored.incrementAndGet();
                                } catch (Exception e) {
                                    logger.warning("Failed to record imported audit entry: " + e.getMessage());
                                }
                            }
                            jr.endArray();
                        } else {
                            jr.skipValue();
                        }
                        continue;
                    }
                    if (ERRORS_SECTION.equals(topKey)) {
                        // The errors section is not replayed on import. Skip.
                        jr.skipValue();
                        continue;
                    }

                    // ── Legacy v1: top-level UUID -> data map ─────────
                    UUID uuid = parseUuidOrNull(topKey);
                    if (uuid == null) {
                        logger.warning("Skipping unknown top-level section: " + topKey);
                        jr.skipValue();
                        skippedCount.incrementAndGet();
                        continue;
                    }
                    // When players are not imported, v1 rows are skipped without raising the
                    // skipped count.
                    if (!opts.importPlayers()) {
                        jr.skipValue();
                        continue;
                    }
                    Map<String, Object> typed = readMapOrNull(jr, gson, uuid);
                    if (typed == null) {
                        skippedCount.incrementAndGet();
                        continue;
                    }
                    appendPlayerEntry(uuid, typed, buffer, gate, batchFutures,
                            successCount, skippedCount, totalValid, batchFailures, firstBatchError,
                            callback);
                }
                jr.endObject();
            } catch (IOException e) {
                // Batches already submitted keep writing, so wait for them and clear the cache
                // before failing.
                CompletableFuture.allOf(batchFutures.toArray(CompletableFuture[]::new)).join();
                clearCacheAfterImport();
                throw new StorageException("Failed to read import file", e);
            }

            // Flushes the remainder. For example, 1,234 valid rows go out as batches of 500, 500
            // and 234.
            if (!buffer.isEmpty()) {
                batchFutures.add(submitImportBatch(new ArrayList<>(buffer), gate, successCount,
                        skippedCount, batchFailures, firstBatchError, totalValid, callback));
            }
            try {
                // Storage failures cannot fail this join because handle() in submitImportBatch
                // turns them into normal completions after updating the counters. Waiting here
                // makes the counts final before the cache is cleared and the result returned.
                CompletableFuture.allOf(batchFutures.toArray(CompletableFuture[]::new)).join();
            } catch (Exception ignored) {
                // batch failures already accounted via batchFailures + firstBatchError
            }
            if (batchFailures.get() > 0) {
                logger.severe("Import completed with " + batchFailures.get()
                        + " failed batch(es); " + skippedCount.get() + " rows skipped. First error: "
                        + firstBatchError.get());
            }
            if (historyRestored.get() > 0 || auditsRestored.get() > 0) {
                logger.info("Import replayed " + historyRestored.get()
                        + " history snapshot(s) and " + auditsRestored.get()
                        + " audit entry(ies).");
            }
            // Cleared only after all batches finish, since rows were written to storage directly
            // and cached pre-import state would otherwise keep being served.
            clearCacheAfterImport();
            // Skipped covers invalid UUIDs, unreadable or corrupt rows, and every row of a failed
            // or interrupted batch. Success is the written count reported by storage.
            return new int[]{successCount.get(), skippedCount.get()};
        }, executor);
    }

    /**
     * Reads one v2 {@code players.<uuid>} entry in the shape
     * {@code {"data":{...}, "history":[...]}} (the format written by
     * {@link #exportToFile(File, Predicate, ProgressCallback, ExportOptions)}).
     * Non-object values are read through {@link #readMapOrNull}; unreadable
     * ones are counted as skipped.
     */
    private void readV2PlayerEntry(JsonReader jr, Gson gson, UUID uuid, ImportOptions opts,
                                   List<Map.Entry<UUID, PlayerData>> buffer, Semaphore gate,
                                   List<CompletableFuture<Void>> batchFutures,
                                   AtomicInteger successCount, AtomicInteger skippedCount, AtomicInteger totalValid,
                                   AtomicInteger batchFailures,
                                   java.util.concurrent.atomic.AtomicReference<String> firstBatchError,
                                   AtomicInteger historyRestored,
                                   @Nullable ProgressCallback callback) throws IOException {
        // Entry is not an object: read it as a plain map, skipping it if that fails.
        if (jr.peek() != JsonToken.BEGIN_OBJECT) {
            Map<String, Object> typed = readMapOrNull(jr, gson, uuid);
            if (typed == null) {
                skippedCount.incrementAndGet();
                return;
            }
            if (opts.importPlayers()) {
                appendPlayerEntry(uuid, typed, buffer, gate, batchFutures,
                        successCount, skippedCount, totalValid, batchFailures, firstBatchError,
                        callback);
            }
            return;
        }
        jr.beginObject();
        Map<String, Object> dataMap = null;
        while (jr.hasNext()) {
            String field = jr.nextName();
            switch (field) {
                case "data" -> {
                    try {
                        dataMap = gson.fromJson(jr, JsonCodec.MAP_TYPE);
                    } catch (Exception e) {
                        logger.warning("Skipping invalid data for UUID " + uuid + ": " + e.getMessage());
                        dataMap = null;
                    }
                }
                // History is replayed as soon as it is read, before this player's data is
                // buffered. It is also replayed when importPlayers is off.
                case "history" -> readV2HistoryArray(jr, gson, uuid, opts, historyRestored);
                default -> jr.skipValue();
            }
        }
        jr.endObject();
        // When importPlayers is off, an entry is neither buffered nor counted as skipped, even if
        // its data was unreadable. A missing "data" field counts as skipped only when players are
        // imported.
        if (dataMap != null && opts.importPlayers()) {
            appendPlayerEntry(uuid, dataMap, buffer, gate, batchFutures,
                    successCount, skippedCount, totalValid, batchFailures, firstBatchError,
                    callback);
        } else if (dataMap == null && opts.importPlayers()) {
            skippedCount.incrementAndGet();
        }
    }

    /** Reads the {@code history} array of a v2 entry and replays it via {@code saveHistory}. */
    private void readV2HistoryArray(JsonReader jr, Gson gson, UUID uuid, ImportOptions opts,
                                    AtomicInteger historyRestored) throws IOException {
        if (!opts.importHistory()) {
            jr.skipValue();
            return;
        }
        if (jr.peek() != JsonToken.BEGIN_ARRAY) {
            jr.skipValue();
            return;
        }
        jr.beginArray();
        while (jr.hasNext()) {
            Map<String, Object> snapshot;
            try {
                snapshot = gson.fromJson(jr, JsonCodec.MAP_TYPE);
            } catch (Exception e) {
                logger.warning("Skipping invalid history snapshot for " + uuid + ": " + e.getMessage());
                continue;
            }
            if (snapshot == null) continue;
            Object rawSavedAt = snapshot.get("savedAt");
            Map<String, Object> typed = MapUtil.getMap(snapshot, "data");
            // A snapshot without a "data" object is dropped silently.
            if (typed == null) continue;
            // A missing or non-numeric savedAt falls back to the current time, so the restored
            // snapshot's key differs from the exported one.
            long savedAt = rawSavedAt instanceof Number n ? n.longValue() : System.currentTimeMillis();
            PlayerData snapshotData;
            try {
                snapshotData = PlayerData.fromMap(typed);
            } catch (Exception e) {
                logger.warning("Skipping corrupt history snapshot for " + uuid + ": " + e.getMessage());
                continue;
            }
            try {
                // Each snapshot is saved synchronously under the operation timeout and blocks the
                // reader. A failure or timeout is logged, and that snapshot is neither retried nor
                // counted.
                withTimeout(storage.saveHistory(uuid, snapshotData, savedAt)).join();
                historyRestored.incrementAndGet();
            } catch (Exception e) {
                logger.warning("History save failed for " + uuid + " @ " + savedAt + ": " + e.getMessage());
            }
        }
        jr.endArray();
    }

    /** Validates and buffers one player entry, flushing a full batch when the buffer fills. */
    private void appendPlayerEntry(UUID uuid, Map<String, Object> typed,
                                   List<Map.Entry<UUID, PlayerData>> buffer, Semaphore gate,
                                   List<CompletableFuture<Void>> batchFutures,
                                   AtomicInteger successCount, AtomicInteger skippedCount, AtomicInteger totalValid,
                                   AtomicInteger batchFailures,
                                   java.util.concurrent.atomic.AtomicReference<String> firstBatchError,
                                   @Nullable ProgressCallback callback) {
        try {
            // fromMap runs before buffering, so batches hold only entries that parsed. totalValid
            // counts those buffered entries and is the progress denominator.
            buffer.add(new AbstractMap.SimpleEntry<>(uuid, PlayerData.fromMap(typed)));
            totalValid.incrementAndGet();
        } catch (Exception e) {
            logger.warning("Skipping corrupt entry for UUID " + uuid + ": " + e.getMessage());
            skippedCount.incrementAndGet();
            return;
        }
        if (buffer.size() >= IMPORT_BATCH_SIZE) {
            // A copy is submitted because the batch is written asynchronously while the same
            // buffer is cleared and refilled.
            batchFutures.add(submitImportBatch(new ArrayList<>(buffer), gate, successCount, skippedCount,
                    batchFailures, firstBatchError, totalValid, callback));
            buffer.clear();
        }
    }

    @Nullable
    private Map<String, Object> readMapOrNull(JsonReader jr, Gson gson, UUID uuid) {
        try {
            return gson.fromJson(jr, JsonCodec.MAP_TYPE);
        } catch (Exception e) {
            logger.warning("Skipping invalid data for UUID " + uuid + ": " + e.getMessage());
            return null;
        }
    }

    @Nullable
    private static UUID parseUuidOrNull(String raw) {
        // A malformed string gives null, which callers count as a skipped entry.
        try { return UUID.fromString(raw); }
        catch (IllegalArgumentException e) { return null; }
    }

    /** Hydrates an {@link AuditEntry} from a JSON-decoded map. */
    @Nullable
    private static AuditEntry auditEntryFromMap(Map<String, Object> m) {
        if (m == null) return null;
        try {
            // A missing or non-numeric timestamp becomes the import time.
            long ts = m.get("timestamp") instanceof Number n ? n.longValue() : System.currentTimeMillis();
            String playerUuid = asStringOrEmpty(m.get("playerUuid"));
            String playerName = m.get("playerName") instanceof String s ? s : null;
            String actionRaw = asStringOrEmpty(m.get("action"));
            AuditEntry.Action action;
            // A missing action becomes "" and fails valueOf, which drops the entry.
            try { action = AuditEntry.Action.valueOf(actionRaw); }
            catch (Exception e) { return null; }
            String server = asStringOrEmpty(m.get("server"));
            String performedBy = asStringOrEmpty(m.get("performedBy"));
            String details = m.get("details") instanceof String detailsText ? detailsText : null;
            return new AuditEntry(ts, playerUuid, playerName, action, server, performedBy, details);
        } catch (Exception e) {
            return null;
        }
    }

    private static String asStringOrEmpty(Object o) {
        // null becomes "", a String is kept, and anything else goes through toString().
        return o instanceof String s ? s : (o == null ? "" : o.toString());
    }

    /** A clear failure is only logged, because the imported rows are already saved. */
    private void clearCacheAfterImport() {
        try {
            cache.clear();
        } catch (Exception e) {
            logger.warning("Cache clear after import failed: " + e.getMessage());
        }
    }

    /**
     * Submits one batched import write, bounded by the per-import parallelism
     * semaphore. Failures are surfaced through the {@code batchFailures}
     * counter + a {@code WARN} log entry (with the batch length) and bump the
     * {@code skippedCount} so operators see how many rows did NOT persist.
     * The first failure's message is captured in {@code firstError} for the
     * end-of-import summary. Progress callback still fires on best-effort
     * basis so progress bars do not freeze on a partial failure.
     */
    private CompletableFuture<Void> submitImportBatch(List<Map.Entry<UUID, PlayerData>> slice,
                                                      Semaphore gate,
                                                      AtomicInteger successCount,
                                                      AtomicInteger skippedCount,
                                                      AtomicInteger batchFailures,
                                                      java.util.concurrent.atomic.AtomicReference<String> firstError,
                                                      AtomicInteger totalValid,
                                                      @Nullable ProgressCallback callback) {
        int sliceSize = slice.size();
        try {
            // Acquiring on the reader thread is the backpressure: once every permit is held,
            // parsing pauses until a batch completes. With parallelism 4, at most 4 × 500 = 2,000
            // parsed rows are in flight plus the 500 being buffered.
            gate.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            skippedCount.addAndGet(sliceSize);
            // The future completes normally, so the allOf join is not failed by an interrupted
            // batch.
            return CompletableFuture.completedFuture(null);
        }
        return withTimeout(storage.savePlayerDataBatch(slice))
                .handle((written, ex) -> {
                    // The permit is released first, on both the success and failure paths, so a
                    // failed batch never shrinks the pool for the rest of the import.
                    gate.release();
                    if (ex != null) {
                        // Only the first failure message is kept, for the end-of-import summary.
                        firstError.compareAndSet(null, ex.getMessage());
                        batchFailures.incrementAndGet();
                        logger.warning("Batch import failed (" + sliceSize + " rows): " + ex.getMessage());
                        // The whole slice counts as skipped, whatever the storage managed to write
                        // before failing.
                        skippedCount.addAndGet(sliceSize);
                    } else if (written != null) {
                        successCount.addAndGet(written);
                    }
                    if (callback != null) {
                        // The total is totalValid, which still grows while the file is being read,
                        // so the reported total can rise between calls. Callback exceptions are
                        // swallowed so they cannot fail the batch future.
                        try { callback.onProgress(successCount.get(), totalValid.get()); }
                        catch (Exception ignored) {}
                    }
                    return null;
                });
    }

    // ── Dry-run import ------------------------------------------------

    /**
     * Streaming dry-run scan for an import file — counts how many entries
     * would be imported, how many would overwrite an existing UUID, and how
     * many would be skipped (invalid UUID, unreadable, or
     * {@link PlayerData#fromMap} fails). Does NOT write anything.
     *
     * @return {@code [validCount, overwriteCount, skippedCount]}
     */
    public CompletableFuture<int[]> dryRunImportFromFile(File file) {
        return CompletableFuture.supplyAsync(() -> {
            long size = file.length();
            if (size > MAX_IMPORT_FILE_BYTES) {
                throw new StorageException("Refusing to scan " + file.getName()
                        + " (" + size + " bytes, max " + MAX_IMPORT_FILE_BYTES + ")");
            }
            int valid = 0;
            int skipped = 0;
            int overwrite = 0;
            try (Reader reader = new BufferedReader(
                    Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8));
                 JsonReader jr = new JsonReader(reader)) {
                jr.beginObject();
                Gson gson = JsonCodec.gson();
                while (jr.hasNext()) {
                    String topKey = jr.nextName();
                    // Only player rows matter for the scan. Metadata, audits and errors are
                    // skipped.
                    if (META_SECTION.equals(topKey) || AUDITS_SECTION.equals(topKey)
                            || ERRORS_SECTION.equals(topKey)) {
                        jr.skipValue();
                        continue;
                    }
                    boolean v2 = PLAYERS_SECTION.equals(topKey);
                    if (v2) {
                        jr.beginObject();
                        while (jr.hasNext()) {
                            String uuidStr = jr.nextName();
                            UUID uuid = parseUuidOrNull(uuidStr);
                            if (uuid == null) {
                                jr.skipValue();
                                skipped++;
                                continue;
                            }
                            int[] delta = dryRunPlayerEntry(jr, gson, uuid, true);
                            valid += delta[0];
                            skipped += delta[1];
                            overwrite += delta[2];
                        }
                        jr.endObject();
                        continue;
                    }
                    UUID uuid = parseUuidOrNull(topKey);
                    if (uuid == null) {
                        jr.skipValue();
                        skipped++;
                        continue;
                    }
                    int[] delta = dryRunPlayerEntry(jr, gson, uuid, false);
                    valid += delta[0];
                    skipped += delta[1];
                    overwrite += delta[2];
                }
                jr.endObject();
            } catch (IOException e) {
                throw new StorageException("Failed to read import file", e);
            }
            // The result order is valid, overwrite, skipped, while dryRunPlayerEntry returns
            // valid, skipped, overwrite.
            return new int[]{valid, overwrite, skipped};
        }, executor);
    }

    /**
     * Step the reader past one player entry, parse strictly to detect
     * corruption, and check whether the UUID already exists. v2 entries may
     * come wrapped in {@code {"data":{...}, "history":[...]}} — the whole
     * envelope is read, but only its data sub-object is validated.
     *
     * @return {@code [validDelta, skippedDelta, overwriteDelta]}
     */
    private int[] dryRunPlayerEntry(JsonReader jr, Gson gson, UUID uuid, boolean v2) {
        Map<String, Object> typed;
        try {
            // A v2 value that is not an object is read as a plain map, matching readV2PlayerEntry.
            if (v2 && jr.peek() == JsonToken.BEGIN_OBJECT) {
                // The whole envelope, history included, is decoded into memory for this one entry,
                // but only "data" is validated.
                Map<String, Object> envelope = gson.fromJson(jr, JsonCodec.MAP_TYPE);
                if (envelope == null) return new int[]{0, 1, 0};
                typed = MapUtil.getMap(envelope, "data");
                if (typed == null) return new int[]{0, 1, 0};
            } else {
                typed = gson.fromJson(jr, JsonCodec.MAP_TYPE);
            }
        } catch (Exception e) {
            return new int[]{0, 1, 0};
        }
        if (typed == null) return new int[]{0, 1, 0};
        int overwrite = 0;
        try {
            PlayerData.fromMap(typed);
        } catch (Exception e) {
            return new int[]{0, 1, 0}; // corrupt — counted as skipped, not valid
        }
        try {
            // Joined without a timeout. Any non-null current state counts the entry as an
            // overwrite.
            if (cachedLoader.apply(uuid).join() != null) {
                overwrite = 1;
            }
        } catch (Exception ignored) {
            // A failed existence check still counts the entry as valid.
        }
        return new int[]{1, 0, overwrite};
    }

    // ── Timeout helper --------------------------------------------------

    /** Wraps {@code future} with the configured operation timeout. */
    private <T> CompletableFuture<T> withTimeout(CompletableFuture<T> future) {
        // orTimeout completes the returned future with a TimeoutException once the limit passes.
        return future.orTimeout(operationTimeoutSeconds, TimeUnit.SECONDS);
    }
}
