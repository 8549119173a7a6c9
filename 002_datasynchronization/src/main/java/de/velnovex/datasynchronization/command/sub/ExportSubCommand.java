/*
 * Handles the export command. It validates the target file name and the optional flags, then
 * builds a throttled progress callback. When any extra section is requested, it also builds an
 * ExportOptions holding the history settings plus audit and error lists copied up front. Without
 * --inactive the whole store is exported. With it, the storage manager first lists players
 * inactive since a cutoff, and the export is filtered to exactly those UUIDs, or skipped with a
 * notice when none are found. In both paths the result comes back through asyncThenMain, where an
 * EXPORT audit entry is recorded and the sender is told the exported count.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.api.ProgressCallback;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.storage.ExportOptions;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;
import de.velnovex.datasynchronization.util.RecentErrorsHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /datasync export <file> [--inactive DAYS] [--with-history] [--with-audits] [--with-errors] [--all] [--history-limit N]}
 *
 * <p>Uses the plain export unless any of {@code --with-history},
 * {@code --with-audits}, or {@code --with-errors} (or {@code --all}) is
 * supplied; in that case an {@link ExportOptions} carrying the requested
 * extras is passed to the storage export.</p>
 *
 * <p>Audit and error snapshots are captured on the calling thread and
 * handed to the async storage export.</p>
 */
public final class ExportSubCommand implements SubCommand {

    /**
     * Shared command services; every storage, config, audit and scheduling call in execute goes
     * through this context.
     */
    private final CommandContext ctx;

    public ExportSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() { return "export"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // args[0] is the subcommand name itself, so the file argument at index 1 is the minimum
        // required.
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.export.usage"));
            return;
        }
        // A null result means sanitizeFileName rejected the name; from here on the sanitized name,
        // not the raw argument, is used for the file and in all messages.
        String fileName = CommandUtils.sanitizeFileName(args[1]);
        if (fileName == null) {
            MessageUtil.sendError(sender, Lang.get("command.export.invalid-file"));
            return;
        }

        // Optional --inactive DAYS filter
        String inactiveStr = CommandUtils.flagValue(args, "--inactive");
        // -1 marks the filter as off; the later inactiveDays > 0 check selects the filtered path
        // only when a value of at least 1 was parsed.
        int inactiveDays = -1;
        if (inactiveStr != null) {
            try {
                inactiveDays = Integer.parseInt(inactiveStr);
            } catch (NumberFormatException e) {
                MessageUtil.sendError(sender, Lang.get("command.export.invalid-inactive", "input", inactiveStr));
                return;
            }
            if (inactiveDays < 1) {
                MessageUtil.sendError(sender, Lang.get("command.export.inactive-low"));
                return;
            }
        }

        // v2 inclusion flags
        boolean all = CommandUtils.hasFlag(args, "--all");
        // --all simply forces all three inclusion flags on, so combining it with the individual
        // flags changes nothing.
        boolean withHistory = all || CommandUtils.hasFlag(args, "--with-history");
        boolean withAudits = all || CommandUtils.hasFlag(args, "--with-audits");
        boolean withErrors = all || CommandUtils.hasFlag(args, "--with-errors");

        // --history-limit N — maximum number of historical snapshots to embed
        // per player. Defaults to the configured per-player history cap.
        int historyLimit = ctx.configManager().getMaxHistoryPerPlayer();
        String historyLimitRaw = CommandUtils.flagValue(args, "--history-limit");
        if (historyLimitRaw != null) {
            try { historyLimit = Integer.parseInt(historyLimitRaw); }
            catch (NumberFormatException e) {
                MessageUtil.sendError(sender, Lang.get("command.export.invalid-history-limit", "input", historyLimitRaw));
                return;
            }
            // A parsed limit replaces the configured default; zero or negative values are refused
            // rather than clamped.
            if (historyLimit < 1) {
                MessageUtil.sendError(sender, Lang.get("command.export.history-limit-low"));
                return;
            }
        }

        // The export always lands inside the plugin data folder, under the sanitized name.
        File file = new File(ctx.plugin().getDataFolder(), fileName);

        // The callback can fire away from the sender's thread, so chat output is scheduled for the
        // sender via FoliaScheduler and dropped if the sender can no longer be reached. Example:
        // with progressNotifyEvery 100, messages go out for items 1, 100, 200 and so on; total is
        // not used.
        var throttled = (ProgressCallback) (done, total) -> {
            // Always report the first item, then every Nth (configurable) item.
            if (done == 1 || done % ctx.tunables().progressNotifyEvery() == 0) {
                FoliaScheduler.runFor(sender, () -> {
                    if (CommandContext.canStillReach(sender)) {
                        MessageUtil.sendRaw(sender,
                            Lang.get("command.export.progress", "done", done));
                    }
                });
            }
        };

        // Capture the requested audit/error snapshots on the calling thread
        // as materialised lists for the v2 export.
        boolean v2 = withHistory || withAudits || withErrors;
        final ExportOptions exportOptions;
        if (v2) {
            // Entries are copied into new lists with Integer.MAX_VALUE as the limit, so the export
            // sees everything available at this moment. An unrequested section gets an empty
            // immutable list rather than null.
            List<AuditEntry> auditSnapshot = withAudits
                ? new ArrayList<>(ctx.auditLog().queryAll(Integer.MAX_VALUE))
                : List.of();
            List<RecentErrorsHandler.Record> errorSnapshot = withErrors
                ? new ArrayList<>(ctx.recentErrors().snapshot(Integer.MAX_VALUE))
                : List.of();
            exportOptions = new ExportOptions(
                withHistory, historyLimit, auditSnapshot, errorSnapshot
            );
        } else {
            // A null options value selects the plain exportToFile overloads further down.
            exportOptions = null;
        }
        List<String> extras = new ArrayList<>(3);
        if (withHistory) extras.add("history");
        if (withAudits) extras.add("audits");
        if (withErrors) extras.add("errors");
        // Example: --with-history --with-errors gives " (+ history, errors)". With no extras the
        // label is empty, so the messages and the audit detail gain no suffix.
        String extrasLabel = extras.isEmpty() ? "" : " (+ " + String.join(", ", extras) + ")";

        if (inactiveDays > 0) {
            final int days = inactiveDays;
            // Days are converted to milliseconds in long arithmetic. Example: 30 days subtracts
            // 2,592,000,000 ms from the current time, and the result is the cutoff passed to
            // findInactivePlayersSince.
            long cutoff = System.currentTimeMillis() - (long) days * 86_400_000L;
            MessageUtil.sendInfo(sender, Lang.get("command.export.starting-inactive",
                Map.of("days", days, "file", fileName, "extras", extrasLabel)));
            ctx.asyncThenMain(sender,
                ctx.storageManager().findInactivePlayersSince(cutoff),
                uuids -> {
                    // An empty result ends the command here, without creating the file.
                    if (uuids.isEmpty()) {
                        MessageUtil.sendInfo(sender, Lang.get("command.export.no-inactive"));
                        return;
                    }
                    // The list is copied into a HashSet so the contains predicate handed to the
                    // export is a constant-time lookup per stored player.
                    Set<UUID> allowed = new HashSet<>(uuids);
                    CompletableFuture<Integer> exportFuture = exportOptions != null
                        ? ctx.storageManager().exportToFile(file, allowed::contains, throttled, exportOptions)
                        : ctx.storageManager().exportToFile(file, allowed::contains, throttled);
                    // This asyncThenMain is nested inside the first one, so the audit entry and
                    // completion message follow only after both the lookup and the export succeed;
                    // each stage reports failures with its own prefix.
                    ctx.asyncThenMain(sender, exportFuture, count -> {
                        // Export-level events use "*" as target UUID/name.
                        ctx.auditLog().record("*", "*", AuditEntry.Action.EXPORT,
                            sender instanceof Player ? sender.getName() : "console",
                            "file=" + fileName + " count=" + count + " inactive-days=" + days + extrasLabel);
                        MessageUtil.sendSuccess(sender, Lang.get("command.export.complete-inactive",
                            Map.of("count", count, "file", fileName, "extras", extrasLabel)));
                    }, "Export failed: ");
                },
                "Failed to enumerate inactive players: "
            );
            // Returning here keeps the unfiltered export below from also running.
            return;
        }
        MessageUtil.sendInfo(sender, Lang.get("command.export.starting",
            Map.of("file", fileName, "extras", extrasLabel)));
        // Unfiltered path: the options overload takes null for the filter, while the plain
        // overload takes no filter at all.
        CompletableFuture<Integer> exportFuture = exportOptions != null
            ? ctx.storageManager().exportToFile(file, null, throttled, exportOptions)
            : ctx.storageManager().exportToFile(file, throttled);
        ctx.asyncThenMain(sender, exportFuture, count -> {
            ctx.auditLog().record("*", "*", AuditEntry.Action.EXPORT,
                sender instanceof Player ? sender.getName() : "console",
                "file=" + fileName + " count=" + count + extrasLabel);
            MessageUtil.sendSuccess(sender, Lang.get("command.export.complete",
                Map.of("count", count, "file", fileName, "extras", extrasLabel)));
        }, "Export failed: ");
    }
}
