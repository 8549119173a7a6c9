/*
 * Runs a storage benchmark for the `benchmark` verb: it parses an iteration count and an optional
 * `--concurrent` worker count, then times repeated save and load calls on throwaway player rows
 * and reports min, median, 95th percentile and max in milliseconds. Parsing and the starting
 * message happen on the calling thread, while the timing loop, cleanup and sorting run in a
 * `CompletableFuture` chain. Results and errors are sent back to the sender through
 * `FoliaScheduler.runFor`.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;

public final class BenchmarkSubCommand implements SubCommand {

    /**
     * Sixty seconds between runs for one sender, enforced by `ctx.rateLimitCheck` at the top of
     * `execute`.
     */
    private static final long BENCHMARK_COOLDOWN_MS = 60_000L;

    private final CommandContext ctx;

    public BenchmarkSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override public String name() { return "benchmark"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Each run hammers the storage backend, so the whole verb is
        // rate-limited per sender.
        if (!ctx.rateLimitCheck(sender, "benchmark", BENCHMARK_COOLDOWN_MS)) return;
        int iterations = 50;
        // A second argument that starts with `--` is a flag, not a count, so the default of 50
        // stays. A count is clamped to 1..500, so "0" becomes 1 and "1000" becomes 500;
        // non-numeric text aborts with an error.
        if (args.length >= 2 && !args[1].startsWith("--")) {
            try {
                iterations = Math.max(1, Math.min(500, Integer.parseInt(args[1])));
            } catch (NumberFormatException e) {
                MessageUtil.sendError(sender, Lang.get("command.benchmark.invalid-count", "input", args[1]));
                return;
            }
        }
        // `--concurrent N` runs N parallel workers — each does a full
        // save+load cycle of the synthetic snapshot. Threading is capped
        // at 32. Latencies are aggregated across all workers; min/p50/p95/
        // max reflect the distribution under contention.
        int concurrent = 1;
        String concurrentRaw = CommandUtils.flagValue(args, "--concurrent");
        if (concurrentRaw != null) {
            try {
                concurrent = Math.max(1, Math.min(32, Integer.parseInt(concurrentRaw)));
            } catch (NumberFormatException e) {
                MessageUtil.sendError(sender, Lang.get("command.benchmark.invalid-concurrent", "input", concurrentRaw));
                return;
            }
        }
        final int n = iterations;
        final int parallelism = concurrent;
        // The message key depends on the parallelism, and both `n` and `k` are passed so either
        // template can use them.
        MessageUtil.sendInfo(sender, Lang.get(
                parallelism > 1 ? "command.benchmark.starting-concurrent" : "command.benchmark.starting",
                Map.of("n", n, "k", parallelism)));
        // Uses `runAsync` with no executor, so the run and each worker go to the common ForkJoin
        // pool and the command thread is not blocked.
        CompletableFuture.runAsync(() -> {
            // One slot per timed iteration across all workers, at most 500 × 32 = 16000.
            int total = n * parallelism;
            long[] saveNs = new long[total];
            long[] loadNs = new long[total];
            // Synthetic payload, built once and shared by all workers.
            PlayerData synthetic;
            try {
                Map<String, Object> m = new HashMap<>();
                m.put("level",   42);
                m.put("exp",     0.5f);
                m.put("health",  18.0);
                synthetic = PlayerData.fromMap(m);
            } catch (Exception setupError) {
                FoliaScheduler.runFor(sender, () -> MessageUtil.sendError(sender,
                        Lang.get("command.benchmark.setup-failed", "error", String.valueOf(setupError.getMessage()))));
                return;
            }
            // Pre-generate one scratch UUID per worker so concurrent runs
            // never collide on the same row.
            UUID[] scratchUuids = new UUID[parallelism];
            for (int w = 0; w < parallelism; w++) {
                // Each UUID combines a fixed high-bits constant ORed with the worker index and a
                // low half from `nanoTime` plus the index, so workers in one run get distinct
                // rows.
                scratchUuids[w] = new UUID(0xDA7A5ACE00000000L | w, System.nanoTime() + w);
            }
            try {
                @SuppressWarnings("unchecked")
                CompletableFuture<Void>[] workers =
                        new CompletableFuture[parallelism];
                for (int w = 0; w < parallelism; w++) {
                    // Worker `w` writes only indices `w*n` to `w*n+n-1` of the shared arrays. With
                    // n = 50, worker 2 fills 100..149, so workers never write the same slot.
                    final int base = w * n;
                    final UUID uuid = scratchUuids[w];
                    workers[w] = CompletableFuture.runAsync(() -> {
                        for (int iter = 0; iter < n; iter++) {
                            long t0 = System.nanoTime();
                            // Each save is joined before the load is timed, so a load always reads
                            // the row this worker just wrote and the two timings do not overlap.
                            ctx.storageManager().savePlayerData(uuid, synthetic).join();
                            saveNs[base + iter] = System.nanoTime() - t0;
                            long t1 = System.nanoTime();
                            ctx.storageManager().loadPlayerData(uuid).join();
                            loadNs[base + iter] = System.nanoTime() - t1;
                        }
                    });
                }
                // Waits for every worker. If one fails, `join` throws a `CompletionException`
                // whose cause is the real error, which is why the handler below unwraps
                // `getCause()`.
                CompletableFuture.allOf(workers).join();
            } catch (Exception runError) {
                Throwable cause = runError.getCause() != null ? runError.getCause() : runError;
                FoliaScheduler.runFor(sender, () -> MessageUtil.sendError(sender,
                        Lang.get("command.benchmark.setup-failed", "error", String.valueOf(cause.getMessage()))));
                return;
            } finally {
                // Runs after both success and failure, purging every scratch row. Each purge
                // swallows its own exception, so one failed delete does not skip the rest.
                for (UUID uuid : scratchUuids) {
                    try { ctx.storageManager().purgePlayerData(uuid).join(); } catch (Exception ignored) {}
                }
            }

            // Sort ascending so percentiles are direct array indices.
            int samples = total;
            long[] saveMs = new long[samples];
            long[] loadMs = new long[samples];
            for (int i = 0; i < samples; i++) {
                // Integer division truncates, so 1.9 ms counts as 1 ms.
                saveMs[i] = saveNs[i] / 1_000_000L;
                loadMs[i] = loadNs[i] / 1_000_000L;
            }
            Arrays.sort(saveMs);
            Arrays.sort(loadMs);

            FoliaScheduler.runFor(sender, () -> {
                MessageUtil.sendRaw(sender, Lang.get("command.benchmark.header", Map.of("n", samples, "k", parallelism)));
                // With 50 samples, p50 is index 25 and p95 is index (int) 47.5 = 47. The
                // `Math.min` keeps p95 in bounds; with one sample every statistic is index 0.
                MessageUtil.sendRaw(sender, Lang.get("command.benchmark.save-line", Map.of(
                        "min", saveMs[0],
                        "p50", saveMs[samples / 2],
                        "p95", saveMs[Math.min(samples - 1, (int) (samples * 0.95))],
                        "max", saveMs[samples - 1])));
                MessageUtil.sendRaw(sender, Lang.get("command.benchmark.load-line", Map.of(
                        "min", loadMs[0],
                        "p50", loadMs[samples / 2],
                        "p95", loadMs[Math.min(samples - 1, (int) (samples * 0.95))],
                        "max", loadMs[samples - 1])));
            });
        });
    }
}
