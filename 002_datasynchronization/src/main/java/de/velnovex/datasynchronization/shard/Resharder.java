package de.velnovex.datasynchronization.shard;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import de.velnovex.datasynchronization.api.ProgressCallback;
import de.velnovex.datasynchronization.api.annotation.Nullable;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.exception.StorageException;
import de.velnovex.datasynchronization.storage.StorageProvider;
import de.velnovex.datasynchronization.util.JsonCodec;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Resharding helper.
 *
 * <p>{@link #plan} performs a non-destructive scan that reports how much data
 * would move under a different shard count. {@link #exportPerShard} writes the
 * current dataset into one JSON file per target shard. Neither operation
 * modifies the source data.
 */
public final class Resharder {

    /** Filename prefix used by {@link #exportPerShard}. Shard ID is appended as digit. */
    public static final String SHARD_FILE_PREFIX = "shard-";

    /** Extension for export files. JSON gives a human-readable archive. */
    public static final String SHARD_FILE_SUFFIX = ".json";

    /** Plan report filename, written into the plan's output directory. */
    public static final String PLAN_FILE_NAME = "reshard-plan.json";

    /**
     * Summary written into {@code PLAN_FILE_NAME} describing how {@code N_new}
     * would distribute the current dataset.
     *
     * <p>For each of {@code N_new} target shards we report the count of
     * player rows that would land there and their approximate size, plus a
     * sample of up to 32 rows that would change shard.
     */
    public record Plan(
            int currentShardCount,
            int newShardCount,
            long totalRows,
            long rowsToMove,
            long[] perNewShardCount,
            long[] perNewShardBytes,
            List<String> sampleMoves) {

        /**
         * Null arrays and lists become empty ones, and the inputs are copied so the caller can't
         * change the plan afterwards through arrays or lists it still holds.
         */
        public Plan {
            perNewShardCount = perNewShardCount == null ? new long[0] : perNewShardCount.clone();
            perNewShardBytes = perNewShardBytes == null ? new long[0] : perNewShardBytes.clone();
            sampleMoves = sampleMoves == null ? List.of() : List.copyOf(sampleMoves);
        }
    }

    private final StorageProvider storage;
    private final ExecutorService executor;
    private final Logger logger;
    private final int currentShardCount;

    public Resharder(StorageProvider storage, ExecutorService executor, int currentShardCount, Logger logger) {
        // Shards are picked with Math.floorMod by this count, and a zero divisor would throw
        // ArithmeticException for every row.
        if (currentShardCount < 1) {
            throw new IllegalArgumentException("currentShardCount must be >= 1, got " + currentShardCount);
        }
        this.storage = storage;
        this.executor = executor;
        this.currentShardCount = currentShardCount;
        this.logger = logger;
    }

    /**
     * Scans the current storage and produces a per-target-shard inventory
     * for {@code newShardCount}, writing {@code reshard-plan.json} into
     * {@code outputDir}. Pure read — modifies no source data.
     */
    public CompletableFuture<Plan> plan(int newShardCount,
                                         File outputDir,
                                         @Nullable ProgressCallback callback) {
        // Argument errors come back as a failed future instead of a thrown exception, so callers
        // handle every failure through the future.
        if (newShardCount < 1) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("newShardCount must be >= 1, got " + newShardCount));
        }
        return CompletableFuture.supplyAsync(() -> {
            // A null outputDir is allowed here; the plan file then goes to the working directory.
            if (outputDir != null && !outputDir.exists()) outputDir.mkdirs();

            // Indexed by the floorMod result, which is always in [0, newShardCount).
            long[] perNewShardCount = new long[newShardCount];
            long[] perNewShardBytes = new long[newShardCount];
            AtomicLong total = new AtomicLong();
            AtomicLong needsMove = new AtomicLong();
            List<String> sampleMoves = new ArrayList<>();
            // Only the first 32 moving rows are recorded as samples; needsMove keeps counting past
            // that.
            int sampleCap = 32;

            storage.streamAllPlayerData((uuid, data) -> {
                // floorMod keeps the shard non-negative when the high UUID bits are negative, e.g.
                // floorMod(-7, 4) = 1 where -7 % 4 would give -3. Both counts use the same rule,
                // so the two shards are comparable.
                int currentShard = Math.floorMod(uuid.getMostSignificantBits(), currentShardCount);
                int newShard = Math.floorMod(uuid.getMostSignificantBits(), newShardCount);
                long bytes = estimateBytes(data);
                // Called from one thread per shard at once; the counters change under one lock.
                synchronized (perNewShardCount) {
                    perNewShardCount[newShard]++;
                    perNewShardBytes[newShard] += bytes;
                }
                long rows = total.incrementAndGet();
                // Rows stay only where both counts give the same shard. Going from 4 to 8 shards,
                // only rows with floorMod(bits, 8) < 4 stay.
                if (currentShard != newShard) {
                    long moves = needsMove.incrementAndGet();
                    if (moves <= sampleCap) {
                        synchronized (sampleMoves) {
                            sampleMoves.add(uuid + ":" + currentShard + "→" + newShard);
                        }
                    }
                }
                // The callback takes an int, so the row count is capped at Integer.MAX_VALUE. No
                // total is known before the stream ends, so -1 is passed as the second argument.
                if (callback != null) callback.onProgress((int) Math.min(Integer.MAX_VALUE, rows), -1);
            }).join();

            Plan plan = new Plan(
                    currentShardCount,
                    newShardCount,
                    total.get(),
                    needsMove.get(),
                    perNewShardCount,
                    perNewShardBytes,
                    List.copyOf(sampleMoves));

            // Same fallback as above: no directory means the working directory.
            File planFile = new File(outputDir != null ? outputDir : new File("."), PLAN_FILE_NAME);
            try {
                writePlanFile(plan, planFile);
            } catch (IOException e) {
                // The supplier can't throw checked exceptions, so the IOException is wrapped with
                // its cause kept.
                throw new StorageException("Failed to write reshard plan: " + e.getMessage(), e);
            }
            logger.info("Reshard plan written to " + planFile.getName() +
                    " — " + total.get() + " row(s) total, " +
                    needsMove.get() + " would move under " + newShardCount + " shards.");
            return plan;
        }, executor);
    }

    /**
     * Exports the current dataset into one JSON file per target shard under
     * {@code outputDir}. Streams rows from the existing backend, so the
     * export is independent of the source storage's chunking.
     *
     * <p>Each export file is a JSON map of {@code {"&lt;uuid&gt;": {...}, ...}}
     * mirroring the {@link PlayerData#toMap()} shape.
     *
     * <p>Streams through temporary files then renames them into place
     * (atomically where supported), so a failed export does not leave
     * half-written export data.
     */
    public CompletableFuture<long[]> exportPerShard(int newShardCount,
                                                     File outputDir,
                                                     @Nullable ProgressCallback callback) {
        if (newShardCount < 1) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("newShardCount must be >= 1, got " + newShardCount));
        }
        // Unlike plan, an export needs an explicit directory.
        if (outputDir == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("outputDir must not be null"));
        }
        return CompletableFuture.supplyAsync(() -> {
            if (!outputDir.exists()) outputDir.mkdirs();

            // The arrays live outside the try so the catch block can close and delete whatever was
            // opened before a failure. Slots for shards not yet opened stay null.
            JsonWriter[] writers = new JsonWriter[newShardCount];
            File[] tmpFiles = new File[newShardCount];
            File[] finalFiles = new File[newShardCount];

            try {
                Gson prettyGson = JsonCodec.prettyGson();
                for (int i = 0; i < newShardCount; i++) {
                    File finalFile = new File(outputDir, SHARD_FILE_PREFIX + i + SHARD_FILE_SUFFIX);
                    // The temp file sits next to its target so the later rename stays in one
                    // directory, e.g. "shard-3.json.tmp-<millis>".
                    File tmp = new File(outputDir, finalFile.getName() + ".tmp-" + System.currentTimeMillis());
                    finalFiles[i] = finalFile;
                    tmpFiles[i] = tmp;
                    Writer w = new BufferedWriter(Files.newBufferedWriter(tmp.toPath(), java.nio.charset.StandardCharsets.UTF_8));
                    JsonWriter jw = new JsonWriter(w);
                    jw.setIndent("  ");
                    // Every shard file starts an object, so a shard that gets no rows still ends
                    // up as a valid "{}".
                    jw.beginObject();
                    writers[i] = jw;
                }

                long[] perShardRows = new long[newShardCount];
                AtomicInteger written = new AtomicInteger();
                storage.streamAllPlayerData((uuid, data) -> {
                    // Null rows are skipped and not counted. plan counts them, so plan totals can
                    // be higher than the export's row counts.
                    if (data == null) return;
                    // Same high-bits floorMod rule as plan, so the export's per-shard counts match
                    // the plan's, apart from null rows.
                    int target = Math.floorMod(uuid.getMostSignificantBits(), newShardCount);
                    // Called from one thread per shard at once; one row is written at a time.
                    synchronized (writers) {
                        JsonWriter jw = writers[target];
                        try {
                            jw.name(uuid.toString());
                            // Writes the value for the name just emitted, straight into the open shard
                            // writer.
                            prettyGson.toJson(data.toMap(), java.util.Map.class, jw);
                            perShardRows[target]++;
                            int n = written.incrementAndGet();
                            if (callback != null) callback.onProgress(n, -1);
                        } catch (IOException e) {
                            // Wrapped so it escapes the lambda. It surfaces through join() and reaches
                            // the cleanup below.
                            throw new StorageException("Failed to write reshard row for " + uuid, e);
                        }
                    }
                }).join();

                // Every file is ended and closed before any rename, so only complete documents are
                // published.
                for (JsonWriter jw : writers) {
                    jw.endObject();
                    jw.close();
                }

                // Publish each shard file from its temporary file.
                for (int i = 0; i < newShardCount; i++) {
                    // If a later rename fails, files already moved stay in place. Cleanup only
                    // removes temp files that still exist.
                    publishAtomic(tmpFiles[i], finalFiles[i]);
                }

                logger.info("Reshard export wrote " + written.get() + " row(s) across " +
                        newShardCount + " shard file(s) in " + outputDir.getAbsolutePath() + ".");
                return perShardRows;
            } catch (Exception e) {
                // Best-effort cleanup of any half-written tmp files.
                for (int i = 0; i < newShardCount; i++) {
                    if (writers[i] != null) {
                        // Closing a writer whose object was never ended throws; that is ignored so
                        // cleanup of the other shards goes on.
                        try { writers[i].close(); } catch (Exception ignored) {}
                    }
                    if (tmpFiles[i] != null && tmpFiles[i].exists()) {
                        tmpFiles[i].delete();
                    }
                }
                // An existing StorageException is rethrown unchanged; anything else is wrapped
                // with its cause kept.
                if (e instanceof StorageException se) throw se;
                throw new StorageException("Reshard export failed: " + e.getMessage(), e);
            }
        }, executor);
    }

    /**
     * Approximates the size of one player's row by serialising it to
     * compact JSON and measuring. The actual stored size depends on the
     * backend, so this is only an estimate. Returns 0 for missing data or
     * when serialisation fails.
     */
    private static long estimateBytes(PlayerData data) {
        if (data == null) return 0L;
        try {
            // Counts UTF-8 bytes, not characters, so "ä" adds 2.
            return JsonCodec.toJson(data.toMap())
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Writes to a temp file in the target's directory first, then moves it into place, so the plan
     * file is never left half-written.
     */
    private static void writePlanFile(Plan plan, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        File tmp = new File(parent != null ? parent : new File("."),
                file.getName() + ".tmp-" + System.currentTimeMillis());
        // Build the report inline as an ordered map and serialise it with
        // the shared pretty Gson instance for human review.
        java.util.Map<String, Object> root = new java.util.LinkedHashMap<>();
        root.put("currentShardCount", plan.currentShardCount());
        root.put("newShardCount", plan.newShardCount());
        root.put("totalRows", plan.totalRows());
        root.put("rowsToMove", plan.rowsToMove());
        // Derived value, e.g. 1000 total and 750 to move gives 250 staying.
        root.put("rowsStaying", plan.totalRows() - plan.rowsToMove());
        java.util.Map<String, Object> distribution = new java.util.LinkedHashMap<>();
        for (int i = 0; i < plan.perNewShardCount().length; i++) {
            java.util.Map<String, Object> shard = new java.util.LinkedHashMap<>();
            shard.put("rows", plan.perNewShardCount()[i]);
            shard.put("approxBytes", plan.perNewShardBytes()[i]);
            // Keys use the same "shard-" + index form as the export file names.
            distribution.put("shard-" + i, shard);
        }
        root.put("perTargetShard", distribution);
        // Entries have the form "uuid:old→new".
        root.put("sampleMoves", plan.sampleMoves());
        // UTF-8 is required because the sample strings contain the non-ASCII arrow.
        try (Writer w = new BufferedWriter(Files.newBufferedWriter(tmp.toPath(), java.nio.charset.StandardCharsets.UTF_8))) {
            w.write(JsonCodec.prettyGson().toJson(root));
        }
        publishAtomic(tmp, file);
    }

    /**
     * Replaces any existing file. It tries an atomic rename first and falls back to a plain
     * replacing move where the filesystem refuses ATOMIC_MOVE.
     */
    private static void publishAtomic(File tmp, File finalFile) throws IOException {
        try {
            Files.move(tmp.toPath(), finalFile.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(tmp.toPath(), finalFile.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
