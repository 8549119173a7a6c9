/*
 * Handles import. It checks the file name and that the file exists in the data folder. It then
 * either runs a dry run that only reports counts or, after a typed confirmation, runs the real
 * import with per-item progress. The skip flags become an ImportOptions that also carries the
 * audit log. After a successful import, an IMPORT audit entry is recorded, the sender sees the
 * imported and skipped counts, and the view manager's overview cache is invalidated.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.api.ProgressCallback;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.storage.ImportOptions;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.io.File;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /datasync import <file> [--dry-run] [--skip-players] [--skip-history] [--skip-audits] [confirm]}
 *
 * <p>Imports previously-exported data from a file in the plugin's data
 * folder. A real import requires a typed confirmation via
 * {@code confirmations.require}.</p>
 *
 * <p>{@code --dry-run} reads the file and reports the number of valid vs.
 * overwritten vs. skipped entries without importing anything.</p>
 */
public final class ImportSubCommand implements SubCommand {

    private final CommandContext ctx;

    public ImportSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() { return "import"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.import.usage"));
            return;
        }
        boolean dryRun = CommandUtils.hasFlag(args, "--dry-run");
        // Confirmation counts only as the very last argument and never in dry-run mode. For
        // example, "import data.json --skip-history confirm" confirms, while "import data.json
        // confirm --skip-history" does not.
        boolean hasConfirm = !dryRun && args.length >= 3
            && "confirm".equalsIgnoreCase(args[args.length - 1]);
        String fileName = CommandUtils.sanitizeFileName(args[1]);
        if (fileName == null) {
            MessageUtil.sendError(sender, Lang.get("command.import.invalid-file"));
            return;
        }

        File file = new File(ctx.plugin().getDataFolder(), fileName);
        // The existence check comes before the dry-run branch, so both modes need an existing
        // file.
        if (!file.exists()) {
            MessageUtil.sendError(sender, Lang.get("command.import.not-found", "file", fileName));
            return;
        }

        // Section-skip flags; every section is imported unless its skip flag is given.
        boolean importPlayers = !CommandUtils.hasFlag(args, "--skip-players");
        boolean importHistory = !CommandUtils.hasFlag(args, "--skip-history");
        boolean importAudits = !CommandUtils.hasFlag(args, "--skip-audits");
        var importOptions = new ImportOptions(
            importPlayers, importHistory, importAudits, ctx.auditLog()
        );

        if (dryRun) {
            // The size is shown in whole KiB, rounded down: a 1,500-byte file shows as 1.
            MessageUtil.sendInfo(sender, Lang.get("command.import.dry-run-starting",
                Map.of("file", fileName, "kib", file.length() / 1024L)));
            // The dry run is not given the ImportOptions, so skip flags do not change its counts.
            // Its result holds the valid, overwrite and skipped counts at indices 0, 1 and 2.
            ctx.asyncThenMain(sender, ctx.storageManager().dryRunImportFromFile(file),
                result -> {
                    MessageUtil.sendRaw(sender, Lang.get("command.import.dry-run-header", "file", fileName));
                    MessageUtil.sendRaw(sender, Lang.get("command.import.dry-run-valid", "count", result[0]));
                    MessageUtil.sendRaw(sender, Lang.get("command.import.dry-run-overwrite", "count", result[1]));
                    MessageUtil.sendRaw(sender, Lang.get("command.import.dry-run-skipped", "count", result[2]));
                    MessageUtil.sendRaw(sender, Lang.get("command.import.dry-run-hint"));
                },
                "Dry-run failed: "
            );
            return;
        }

        // Destructive prompt — typed confirmation. The action key includes the
        // file name so a confirmation is bound to that file.
        String action = "import:" + fileName;
        // A false result from require stops the command before any import work starts; the prompt
        // shows the file name and size.
        if (!ctx.confirmations().require(sender, hasConfirm, action,
                Lang.get("command.import.confirm-prompt", Map.of("file", fileName, "kib", file.length() / 1024L)))) {
            return;
        }

        MessageUtil.sendInfo(sender, Lang.get("command.import.starting", "file", fileName));

        // Unlike export, progress is not throttled: every callback schedules a message showing
        // done and total.
        ProgressCallback progress = (done, total) ->
            FoliaScheduler.runFor(sender, () -> {
                if (CommandContext.canStillReach(sender)) {
                    MessageUtil.sendRaw(sender, Lang.get("command.import.progress",
                        Map.of("done", done, "total", total)));
                }
            });

        ctx.asyncThenMain(sender, ctx.storageManager().importFromFile(file, progress, importOptions),
            result -> {
                // result[0] is the imported count and result[1] the skipped count; a non-zero
                // skipped count picks the message variant that mentions it.
                String key = result[1] > 0 ? "command.import.complete-with-skipped" : "command.import.complete";
                ctx.auditLog().record("*", "*", AuditEntry.Action.IMPORT,
                    sender instanceof Player ? sender.getName() : "console",
                    "file=" + fileName + " count=" + result[0] + " skipped=" + result[1]);
                MessageUtil.sendSuccess(sender, Lang.get(key,
                    Map.of("count", result[0], "file", fileName, "skipped", result[1])));
                // Cached overview data can predate the import, so it is dropped once the import
                // succeeds.
                ctx.viewManager().invalidateOverviewCache();
            },
            "Import failed: "
        );
    }
}
