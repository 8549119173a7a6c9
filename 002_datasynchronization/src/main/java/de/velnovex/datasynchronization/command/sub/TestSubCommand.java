/*
 * Runs a round-trip check on an online player's data and reports timings and losses. It parses the
 * target name and an optional --count, then schedules a loop on that player's entity. Each pass
 * captures the player's data, turns it into a map with toMap and rebuilds it with fromMap, timing
 * each of the three stages. Only the first pass is checked for differences. The sample arrays and
 * diff list are filled inside that task and then handed to a task scheduled for the sender, which
 * prints them. Any exception is reported to the sender and logged.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.command.DiffUtils;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TestSubCommand implements SubCommand {

    private final CommandContext ctx;

    public TestSubCommand(CommandContext ctx) { this.ctx = ctx; }

    @Override public String name() { return "test"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // A second argument that starts with "--" is a flag rather than a player name, so it
        // counts as no target.
        if (args.length < 2 || args[1].startsWith("--")) {
            MessageUtil.sendError(sender, Lang.get("command.test.usage"));
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            MessageUtil.sendError(sender, Lang.get("command.test.must-be-online", "player", args[1]));
            return;
        }
        int count = 1;
        String countRaw = CommandUtils.flagValue(args, "--count");
        if (countRaw != null) {
            // The count is clamped to 1..1000: "0" and "-3" become 1, and "5000" becomes 1000.
            // Text that is not a number aborts the command instead of falling back to 1.
            try { count = Math.max(1, Math.min(1000, Integer.parseInt(countRaw))); }
            catch (NumberFormatException nfe) {
                MessageUtil.sendError(sender, Lang.get("command.test.invalid-count", "input", countRaw));
                return;
            }
        }
        // An effectively final copy is needed because the scheduled lambdas capture it.
        final int runs = count;

        MessageUtil.sendInfo(sender, Lang.get("command.test.starting", "player", target.getName()));

        // The capture, serialization and diff loop runs through runOnEntity for the target, not on
        // the thread that parsed the command.
        FoliaScheduler.runOnEntity(target, () -> {
            try {
                // Samples are kept in microseconds, as nanoseconds / 1000, and are cut down to
                // milliseconds only when printed: 2,345,678 ns becomes 2345 us, which prints as 2
                // ms.
                long[] captureUs = new long[runs];
                long[] serUs = new long[runs];
                long[] deserUs = new long[runs];
                List<String> diffs = new ArrayList<>();
                for (int i = 0; i < runs; i++) {
                    long t0 = System.nanoTime();
                    PlayerData captured = ctx.playerDataService().captureAll(target);
                    captureUs[i] = (System.nanoTime() - t0) / 1_000L;

                    long t1 = System.nanoTime();
                    Map<String, Object> map = captured.toMap();
                    serUs[i] = (System.nanoTime() - t1) / 1_000L;

                    long t2 = System.nanoTime();
                    // The map produced by toMap in this pass is what fromMap rebuilds, so both
                    // directions are measured on the same data.
                    PlayerData roundTripped = PlayerData.fromMap(map);
                    deserUs[i] = (System.nanoTime() - t2) / 1_000L;

                    // Only the first pass is diffed. Both sides go through toMap again so the
                    // comparison is map against map. Later passes only add timing samples.
                    if (i == 0) {
                        DiffUtils.collectDiffs("", captured.toMap(), roundTripped.toMap(), diffs);
                    }
                }
                // Output is scheduled for the sender after the loop finishes, so the arrays and
                // the diff list are complete and unchanged when read.
                FoliaScheduler.runFor(sender, () -> {
                    MessageUtil.sendRaw(sender, Lang.get("command.test.header", "player", target.getName()));
                    // With one run the raw times are printed. More runs are summarised as min,
                    // p50, p95 and max.
                    if (runs == 1) {
                        MessageUtil.sendRaw(sender, Lang.get("command.test.timing-capture", "ms", captureUs[0] / 1_000L));
                        MessageUtil.sendRaw(sender, Lang.get("command.test.timing-tomap", "ms", serUs[0] / 1_000L));
                        MessageUtil.sendRaw(sender, Lang.get("command.test.timing-frommap", "ms", deserUs[0] / 1_000L));
                    } else {
                        renderTimingSummary(sender, "capture", captureUs);
                        renderTimingSummary(sender, "tomap", serUs);
                        renderTimingSummary(sender, "frommap", deserUs);
                    }
                    if (diffs.isEmpty()) {
                        MessageUtil.sendRaw(sender, Lang.get("command.test.lossless"));
                    } else {
                        MessageUtil.sendRaw(sender, Lang.get("command.test.diffs", "count", diffs.size()));
                        // At most 10 diff lines are printed, while the header still reports the
                        // full count.
                        int shown = Math.min(diffs.size(), 10);
                        for (int i = 0; i < shown; i++) {
                            MessageUtil.sendRaw(sender, diffs.get(i));
                        }
                    }
                });
            } catch (Exception e) {
                // e.getMessage() may be null, and String.valueOf turns that into the text "null".
                // The full exception goes to the log.
                FoliaScheduler.runFor(sender, () ->
                        MessageUtil.sendError(sender, Lang.get("command.test.failed", "error", String.valueOf(e.getMessage()))));
                ctx.logger().log(Level.WARNING, "Round-trip test threw", e);
            }
        });
    }

    /**
     * Sorts a copy, so the caller's arrays keep run order. The input must not be empty, which
     * execute guarantees because runs is at least 1.
     */
    private static void renderTimingSummary(CommandSender sender, String stage, long[] usSamples) {
        long[] sorted = usSamples.clone();
        Arrays.sort(sorted);
        long min = sorted[0] / 1_000L;
        // The median index is length/2. For 20 samples that is index 10, the upper middle value.
        long p50 = sorted[sorted.length / 2] / 1_000L;
        // The p95 index is floor(length * 0.95), capped at the last index. For 20 samples 19.0
        // gives index 19, and for 1000 samples it gives index 950. Values are divided by 1000, so
        // the output is truncated milliseconds.
        long p95 = sorted[(int) Math.min(sorted.length - 1, sorted.length * 0.95)] / 1_000L;
        long max = sorted[sorted.length - 1] / 1_000L;
        MessageUtil.sendRaw(sender, Lang.get("command.test.timing-summary",
                Map.of("stage", stage, "min", min, "p50", p50, "p95", p95, "max", max, "n", usSamples.length)));
    }
}
