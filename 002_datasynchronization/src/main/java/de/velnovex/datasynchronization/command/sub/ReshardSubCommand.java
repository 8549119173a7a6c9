/*
 * Implements the reshard command, which plans a change of the shard count and can optionally
 * export the data per shard. It checks the new count and the optional export directory name, then
 * builds a Resharder over the current storage provider and executor. Its plan step runs
 * asynchronously, and the results are audited and printed, including rows per new shard and their
 * size in KiB. With --export, the per-shard export runs only after the plan has succeeded, and
 * both steps share one throttled progress callback.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.api.ProgressCallback;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.shard.Resharder;
import de.velnovex.datasynchronization.shard.ShardConfig;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code reshard <N> [--export <subdir>]}.
 *
 * <p>Writes a plan and, with {@code --export}, per-shard exports to a subdirectory of the
 * plugin's data folder.
 */
public final class ReshardSubCommand implements SubCommand {

    private final CommandContext ctx;

    public ReshardSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override public String name() { return "reshard"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.reshard.usage"));
            return;
        }
        int newCount;
        try {
            newCount = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            MessageUtil.sendError(sender, Lang.get("command.reshard.invalid-count", "input", args[1]));
            return;
        }
        // Counts outside 1 to 1024 are rejected before any work starts.
        if (newCount < 1 || newCount > 1024) {
            MessageUtil.sendError(sender, Lang.get("command.reshard.out-of-range"));
            return;
        }

        ShardConfig current = ctx.configManager().getShardConfig();
        int currentCount = current.shardCount();
        // Asking for the current count is treated as a no-op, so no plan is written.
        if (newCount == currentCount) {
            MessageUtil.sendInfo(sender, Lang.get("command.reshard.already-current", "count", currentCount));
            return;
        }

        String exportDir = CommandUtils.flagValue(args, "--export");
        boolean withExport = exportDir != null;
        // The name may contain only letters, digits, underscores and hyphens, so it cannot hold a
        // path separator or dot and the output directory stays a direct child of the data folder.
        if (withExport && !exportDir.matches("[a-zA-Z0-9_\\-]+")) {
            MessageUtil.sendError(sender, Lang.get("command.reshard.invalid-dir", "dir", exportDir));
            return;
        }
        // Without --export, a timestamped name such as "reshard-<millis>" gives each run its own
        // directory.
        String dirName = withExport ? exportDir : "reshard-" + System.currentTimeMillis();
        File outputDir = new File(ctx.plugin().getDataFolder(), dirName);
        // The Resharder is built with the current count; the new count is passed to each later
        // step.
        Resharder resharder = new Resharder(ctx.storageManager().getStorageProvider(),
                ctx.storageManager().getExecutor(), currentCount, ctx.logger());

        ProgressCallback throttled = (done, total) -> {
            // Progress is reported at the first item and then every progressNotifyEvery items;
            // with a value of 100 that is done = 1, 100, 200 and so on.
            if (done == 1 || done % ctx.tunables().progressNotifyEvery() == 0) {
                FoliaScheduler.runFor(sender, () -> {
                    // Reachability is checked inside the scheduled task because the sender may
                    // disconnect between scheduling and running.
                    if (CommandContext.canStillReach(sender)) {
                        MessageUtil.sendRaw(sender, Lang.get("command.reshard.progress", "done", done));
                    }
                });
            }
        };

        MessageUtil.sendInfo(sender, Lang.get("command.reshard.starting",
                Map.of("current", currentCount, "new", newCount, "dir", dirName)));

        ctx.asyncThenMain(sender, resharder.plan(newCount, outputDir, throttled), plan -> {
            ctx.auditLog().record("*", "*", AuditEntry.Action.RESHARD,
                    sender instanceof Player ? sender.getName() : "console",
                    currentCount + "->" + newCount
                            + " rows=" + plan.totalRows()
                            + " move=" + plan.rowsToMove()
                            + " dir=" + dirName);
            MessageUtil.sendSuccess(sender,
                    Lang.get("command.reshard.plan-written", "path", dirName + "/reshard-plan.json"));
            MessageUtil.sendRaw(sender,
                    Lang.get("command.reshard.plan-total", "count", plan.totalRows()));
            // A total of zero prints "0" instead of dividing by zero; otherwise 250 of 1000 rows
            // gives "25.0".
            String percent = plan.totalRows() == 0 ? "0"
                    : String.format(Locale.ROOT, "%.1f", 100.0 * plan.rowsToMove() / plan.totalRows());
            MessageUtil.sendRaw(sender, Lang.get("command.reshard.plan-move",
                    Map.of("count", plan.rowsToMove(), "percent", percent)));
            for (int i = 0; i < plan.perNewShardCount().length; i++) {
                MessageUtil.sendRaw(sender, Lang.get("command.reshard.plan-shard-row",
                        Map.of("id", i, "count", plan.perNewShardCount()[i],
                                "kib", plan.perNewShardBytes()[i] / 1024)));
            }
            if (withExport) {
                MessageUtil.sendInfo(sender, Lang.get("command.reshard.export-starting"));
                // The export is started from inside the plan callback, so it begins only after the
                // plan completed successfully.
                ctx.asyncThenMain(sender, resharder.exportPerShard(newCount, outputDir, throttled),
                        counts -> {
                            long total = 0;
                            // The per-shard counts are summed into a long total; the number of
                            // entries in the array is reported as the number of files.
                            for (long c : counts) total += c;
                            MessageUtil.sendSuccess(sender, Lang.get("command.reshard.export-complete",
                                    Map.of("total", total, "files", counts.length)));
                            MessageUtil.sendRaw(sender,
                                    Lang.get("command.reshard.export-hint", "dir", dirName));
                        }, "Per-shard export failed: ");
            } else {
                MessageUtil.sendRaw(sender, Lang.get("command.reshard.rerun-hint"));
            }
        }, "Reshard plan failed: ");
    }
}
