/*
 * Dispatches the action in the second argument to one of seven handlers that read or change
 * modules held by the context's sync-module registry. List and info only read registry state and
 * metrics, while enable, disable and reload change it and write an audit entry after success.
 * Export and import resolve a sanitised file name inside the plugin data folder and hand a
 * throttled progress callback to the storage manager. The storage future then goes through
 * asyncThenMain, whose success callback replies and audits. Each handler checks its argument count
 * and module id first and returns with an error message before touching anything else.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.api.ProgressCallback;
import de.velnovex.datasynchronization.api.module.SyncModule;
import de.velnovex.datasynchronization.api.module.SyncModuleMetrics;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /datasync module ...} — synchronizer-module lifecycle.
 *
 * <p>Actions: {@code list}, {@code info}, {@code enable}, {@code disable},
 * {@code reload}, {@code export}, {@code import}. Export/import use a file
 * in the plugin's data folder, with progress callbacks (throttled to every
 * {@code progressNotifyEvery()} rows) sent back on the sender's scheduler.
 *
 * <p>File names are sanitised through {@link CommandUtils#sanitizeFileName}.
 */
public final class ModuleSubCommand implements SubCommand {

    /**
     * Shared context through which every handler reaches the registry, storage manager, audit log,
     * tunables and plugin.
     */
    private final CommandContext ctx;

    public ModuleSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override public String name() { return "module"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.module.action-usage"));
            return;
        }

        // args[0] is the subcommand name itself, so the action sits at args[1]; lowercasing lets
        // "LIST" or "Export" match, while an unknown action is echoed back exactly as typed.
        switch (args[1].toLowerCase()) {
            case "list"    -> handleList(sender, args);
            case "info"    -> handleInfo(sender, args);
            case "enable"  -> handleToggle(sender, args, true);
            case "disable" -> handleToggle(sender, args, false);
            case "reload"  -> handleReload(sender, args);
            case "export"  -> handleExport(sender, args);
            case "import"  -> handleImport(sender, args);
            default -> MessageUtil.sendError(sender, Lang.get("command.module.unknown-action", "action", args[1]));
        }
    }

    private void handleList(CommandSender sender, String[] args) {
        Collection<SyncModule> all = ctx.syncModuleRegistry().getAllModules();
        if (all.isEmpty()) {
            MessageUtil.sendInfo(sender, Lang.get("command.module.empty"));
            return;
        }

        // Page defaults to 1 and values below 1 are clamped, so "0" or "-3" both show page 1; a
        // non-numeric page aborts with an error instead of falling back to the default.
        int pageNum = 1;
        if (args.length >= 3) {
            try { pageNum = Math.max(1, Integer.parseInt(args[2])); }
            catch (NumberFormatException e) {
                MessageUtil.sendError(sender, Lang.get("command.module.invalid-page", "input", args[2]));
                return;
            }
        }

        // Copy into a list for index access within the page slice.
        List<SyncModule> ordered = new ArrayList<>(all);
        // The slice's from/to pair is used below as a half-open index range into the copied list,
        // so only one page of modules is printed.
        CommandUtils.PageSlice slice = CommandUtils.paginate(ordered.size(), pageNum, ctx.tunables().defaultPageSize());

        // The count placeholder carries both the total and the page position, e.g. 12 modules on
        // page 2 of 3 renders as "12, page 2/3".
        MessageUtil.sendRaw(sender, Lang.get("command.module.list-header",
                "count", ordered.size() + ", page " + slice.pageNum() + "/" + slice.totalPages()));

        for (int i = slice.from(); i < slice.to(); i++) {
            SyncModule module = ordered.get(i);
            boolean enabled = ctx.syncModuleRegistry().isModuleEnabled(module.getId());
            boolean available = module.isAvailable();

            // Availability outranks the enabled flag: an unavailable module is always gray
            // "unavailable", otherwise enabled gives green "enabled" and disabled gives yellow
            // "disabled".
            String stateColor = !available ? "gray" : (enabled ? "green" : "yellow");
            String state      = !available ? "unavailable" : (enabled ? "enabled" : "disabled");

            // The id is wrapped in click and hover tags so clicking it puts "/datasync module info
            // <id>" into the chat box rather than running it.
            String clickableId = "<click:suggest_command:'/datasync module info " + module.getId()
                    + "'><hover:show_text:'Click for module details'><color:#00fb9a>"
                    + module.getId() + "</color></hover></click>";

            MessageUtil.sendRaw(sender, clickableId
                    + "<gray> (" + module.getPluginName() + ") </gray>"
                    + "<" + stateColor + ">" + state + "</" + stateColor + ">"
                    + "<gray> priority=" + module.getPriority() + "</gray>");
        }

        // The footer builds its page links from this lambda, e.g. page 3 becomes "/datasync module
        // list 3".
        MessageUtil.sendRaw(sender, CommandUtils.paginationFooter(slice, p -> "/datasync module list " + p));
    }

    private void handleInfo(CommandSender sender, String[] args) {
        if (args.length < 3) {
            MessageUtil.sendError(sender, Lang.get("command.module.info-usage"));
            return;
        }
        // The lookup uses the typed text, but the enabled check and metrics below use
        // module.getId() as returned by the registry.
        SyncModule module = ctx.syncModuleRegistry().getModule(args[2]);
        if (module == null) {
            MessageUtil.sendError(sender, Lang.get("command.module.not-registered", "module", args[2]));
            return;
        }
        boolean enabled = ctx.syncModuleRegistry().isModuleEnabled(module.getId());

        MessageUtil.sendRaw(sender, Lang.get("command.module.info-header", "id", module.getId()));
        MessageUtil.sendRaw(sender, Lang.get("command.module.info-plugin", "name", module.getPluginName()));
        // Same state precedence as the list view: unavailable wins regardless of the enabled flag.
        MessageUtil.sendRaw(sender, Lang.get("command.module.info-state",
                "state", module.isAvailable() ? (enabled ? "enabled" : "disabled") : "unavailable"));
        MessageUtil.sendRaw(sender, Lang.get("command.module.info-priority", "priority", module.getPriority()));
        MessageUtil.sendRaw(sender, Lang.get("command.module.info-data-version", "version", module.getDataVersion()));

        Set<String> deps = module.getDependencies();
        // A null and an empty dependency set both print "none".
        MessageUtil.sendRaw(sender, Lang.get("command.module.info-dependencies",
                "deps", (deps != null && !deps.isEmpty()) ? String.join(", ", deps) : "none"));

        SyncModuleMetrics metrics = ctx.syncModuleRegistry().getModuleMetrics(module.getId());
        // With no metrics recorded for the module, the four metric lines are skipped and the
        // output ends after dependencies.
        if (metrics != null) {
            MessageUtil.sendRaw(sender, Lang.get("command.module.info-captures",
                    Map.of("count", metrics.captureCount(), "failed", metrics.captureErrors())));
            MessageUtil.sendRaw(sender, Lang.get("command.module.info-applies",
                    Map.of("count", metrics.applyCount(), "failed", metrics.applyErrors())));
            // Averages are shown with two decimals, e.g. 3.14159 becomes "3.14"; String.format
            // uses the default locale, so the decimal separator can differ.
            MessageUtil.sendRaw(sender, Lang.get("command.module.info-avg-capture",
                    "ms", String.format("%.2f", metrics.avgCaptureMs())));
            MessageUtil.sendRaw(sender, Lang.get("command.module.info-avg-apply",
                    "ms", String.format("%.2f", metrics.avgApplyMs())));
        }
    }

    /**
     * Shared by enable and disable; the flag chooses the registry value, the usage text and the
     * audit detail.
     */
    private void handleToggle(CommandSender sender, String[] args, boolean enable) {
        if (args.length < 3) {
            MessageUtil.sendError(sender, Lang.get("command.module.toggle-usage",
                    "action", enable ? "enable" : "disable"));
            return;
        }
        SyncModule module = ctx.syncModuleRegistry().getModule(args[2]);
        if (module == null) {
            MessageUtil.sendError(sender, Lang.get("command.module.not-registered", "module", args[2]));
            return;
        }
        // The state is set even if the module already holds it, and the reply and audit entry
        // follow in either case.
        ctx.syncModuleRegistry().setModuleEnabled(module.getId(), enable);
        MessageUtil.sendSuccess(sender, Lang.get("command.module.toggle-success",
                Map.of("module", module.getId(), "state", enable ? "enabled" : "disabled")));
        // The audit target is "module:<id>"; any sender that is not a Player, console or
        // otherwise, is recorded as "console".
        ctx.auditLog().record("module:" + module.getId(), module.getId(), AuditEntry.Action.MODULE_TOGGLE,
                sender instanceof Player ? sender.getName() : "console",
                enable ? "module-enabled" : "module-disabled");
    }

    private void handleReload(CommandSender sender, String[] args) {
        if (args.length < 3) {
            MessageUtil.sendError(sender, Lang.get("command.module.reload-usage"));
            return;
        }
        // A false result from reloadModule is reported as an unregistered module.
        if (!ctx.syncModuleRegistry().reloadModule(args[2])) {
            MessageUtil.sendError(sender, Lang.get("command.module.not-registered", "module", args[2]));
            return;
        }
        MessageUtil.sendSuccess(sender, Lang.get("command.module.reload-success", "module", args[2]));
        // Reloads are audited under the MODULE_TOGGLE action with detail "module-reloaded", keyed
        // by the text as typed rather than a resolved id.
        ctx.auditLog().record("module:" + args[2], args[2], AuditEntry.Action.MODULE_TOGGLE,
                sender instanceof Player ? sender.getName() : "console", "module-reloaded");
    }

    // ─── export / import ───────────────────────────────────────────

    private void handleExport(CommandSender sender, String[] args) {
        // Needs both the module id at args[2] and the file name at args[3].
        if (args.length < 4) {
            MessageUtil.sendError(sender, Lang.get("command.module.export-usage"));
            return;
        }
        final String moduleId = args[2];
        // The module is looked up only to validate the id; the export itself is called with the
        // typed moduleId.
        SyncModule module = ctx.syncModuleRegistry().getModule(moduleId);
        if (module == null) {
            MessageUtil.sendError(sender, Lang.get("command.module.export-unknown",
                    Map.of("module", moduleId, "available", "use /datasync module list")));
            return;
        }

        // fileName comes from arbitrary user input → sanitise before touching the FS.
        final String fileName = CommandUtils.sanitizeFileName(args[3]);
        // A null from sanitizeFileName means the name was rejected, and nothing is created on
        // disk.
        if (fileName == null) {
            MessageUtil.sendError(sender, Lang.get("command.module.export-invalid-file"));
            return;
        }

        final File file = new File(ctx.plugin().getDataFolder(), fileName);

        // Only the first row and every Nth row produce a message, e.g. with N = 500 the rows 1,
        // 500 and 1000 notify and the rest are dropped. Each message is moved onto the sender's
        // scheduler, and reachability is rechecked when it runs because the sender may have left
        // meanwhile.
        ProgressCallback throttled = (done, total) -> {
            if (done == 1 || done % ctx.tunables().progressNotifyEvery() == 0) {
                FoliaScheduler.runFor(sender, () -> {
                    if (CommandContext.canStillReach(sender)) {
                        MessageUtil.sendRaw(sender, Lang.get("command.module.export-progress",
                                Map.of("done", done, "total", total)));
                    }
                });
            }
        };

        // The start notice goes out before the storage call is made, so it appears even if the
        // export fails at once.
        MessageUtil.sendInfo(sender, Lang.get("command.module.export-starting",
                Map.of("module", moduleId, "file", fileName)));

        // On success the callback receives the exported row count; on failure asyncThenMain
        // reports with the "Module export failed: " prefix.
        ctx.asyncThenMain(sender,
                ctx.storageManager().exportModuleData(file, moduleId, throttled),
                count -> {
                    MessageUtil.sendSuccess(sender, Lang.get("command.module.export-complete",
                            Map.of("count", count, "file", fileName)));
                    // Target and name are "*" because the export spans all players; the details
                    // carry the module id and row count.
                    ctx.auditLog().record("*", "*", AuditEntry.Action.EXPORT,
                            sender instanceof Player ? sender.getName() : "console",
                            "module=" + moduleId + " rows=" + count);
                },
                "Module export failed: ");
    }

    private void handleImport(CommandSender sender, String[] args) {
        if (args.length < 4) {
            MessageUtil.sendError(sender, Lang.get("command.module.import-usage"));
            return;
        }
        final String moduleId = args[2];

        SyncModule module = ctx.syncModuleRegistry().getModule(moduleId);
        if (module == null) {
            MessageUtil.sendError(sender, Lang.get("command.module.export-unknown",
                    Map.of("module", moduleId, "available", "use /datasync module list")));
            return;
        }

        final String fileName = CommandUtils.sanitizeFileName(args[3]);
        if (fileName == null) {
            MessageUtil.sendError(sender, Lang.get("command.module.export-invalid-file"));
            return;
        }

        final File file = new File(ctx.plugin().getDataFolder(), fileName);
        // Unlike export, import requires the file to exist already and stops with an error
        // otherwise.
        if (!file.exists()) {
            MessageUtil.sendError(sender, Lang.get("command.module.import-not-found", "file", fileName));
            return;
        }

        // Same first-row-then-every-Nth throttling as export, but with the import progress
        // message.
        ProgressCallback throttled = (done, total) -> {
            if (done == 1 || done % ctx.tunables().progressNotifyEvery() == 0) {
                FoliaScheduler.runFor(sender, () -> {
                    if (CommandContext.canStillReach(sender)) {
                        MessageUtil.sendRaw(sender, Lang.get("command.module.import-progress",
                                Map.of("done", done, "total", total)));
                    }
                });
            }
        };

        MessageUtil.sendInfo(sender, Lang.get("command.module.import-starting",
                Map.of("module", moduleId, "file", fileName)));

        ctx.asyncThenMain(sender,
                ctx.storageManager().importModuleData(file, moduleId, throttled),
                result -> {
                    // The storage result is an int array holding the saved count at index 0 and
                    // the skipped count at index 1.
                    int saved = result[0], skipped = result[1];
                    MessageUtil.sendSuccess(sender, Lang.get("command.module.import-complete",
                            Map.of("saved", saved, "skipped", skipped)));
                    // Audited under IMPORT with "*" target and name, recording module, saved and
                    // skipped counts.
                    ctx.auditLog().record("*", "*", AuditEntry.Action.IMPORT,
                            sender instanceof Player ? sender.getName() : "console",
                            "module=" + moduleId + " saved=" + saved + " skipped=" + skipped);
                },
                "Module import failed: ");
    }
}
