/*
 * Handles the /datasync command by dispatching its first argument to one of a fixed set of
 * subcommand handlers, or else to commands that a registered sync module exposes under its id. The
 * constructor bundles every injected service into one CommandContext shared by all handlers and
 * indexes the handlers by their own name() into an immutable map. onCommand checks the sender's
 * permission, looks the name up in that map, tries a module match if no handler fits, and shows
 * help only when neither path handles the input. The help output shows only entries the sender may
 * run, and tab completion is delegated to a DataSyncTabCompleter built from the static
 * SUB_COMMANDS list.
 */
package de.velnovex.datasynchronization.command;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.api.annotation.NotNull;
import de.velnovex.datasynchronization.audit.AuditLog;
import de.velnovex.datasynchronization.command.sub.AuditSubCommand;
import de.velnovex.datasynchronization.command.sub.BenchmarkSubCommand;
import de.velnovex.datasynchronization.command.sub.CacheSubCommand;
import de.velnovex.datasynchronization.command.sub.CompareSubCommand;
import de.velnovex.datasynchronization.command.sub.DebugSubCommand;
import de.velnovex.datasynchronization.command.sub.DiffSubCommand;
import de.velnovex.datasynchronization.command.sub.DoctorSubCommand;
import de.velnovex.datasynchronization.command.sub.EditSubCommand;
import de.velnovex.datasynchronization.command.sub.ErrorsSubCommand;
import de.velnovex.datasynchronization.command.sub.ExportSubCommand;
import de.velnovex.datasynchronization.command.sub.ForceSyncSubCommand;
import de.velnovex.datasynchronization.command.sub.HistorySubCommand;
import de.velnovex.datasynchronization.command.sub.ImportSubCommand;
import de.velnovex.datasynchronization.command.sub.LookupSubCommand;
import de.velnovex.datasynchronization.command.sub.MetricsSubCommand;
import de.velnovex.datasynchronization.command.sub.ModuleSubCommand;
import de.velnovex.datasynchronization.command.sub.MoveSubCommand;
import de.velnovex.datasynchronization.command.sub.PauseSubCommand;
import de.velnovex.datasynchronization.command.sub.PurgeSubCommand;
import de.velnovex.datasynchronization.command.sub.ReloadSubCommand;
import de.velnovex.datasynchronization.command.sub.ResetSubCommand;
import de.velnovex.datasynchronization.command.sub.ReshardSubCommand;
import de.velnovex.datasynchronization.command.sub.RestoreSubCommand;
import de.velnovex.datasynchronization.command.sub.ResumeSubCommand;
import de.velnovex.datasynchronization.command.sub.SaveAllSubCommand;
import de.velnovex.datasynchronization.command.sub.SaveAndKickSubCommand;
import de.velnovex.datasynchronization.command.sub.SearchSubCommand;
import de.velnovex.datasynchronization.command.sub.SnapshotSubCommand;
import de.velnovex.datasynchronization.command.sub.StatsSubCommand;
import de.velnovex.datasynchronization.command.sub.StatusSubCommand;
import de.velnovex.datasynchronization.command.sub.SubCommand;
import de.velnovex.datasynchronization.command.sub.TestSubCommand;
import de.velnovex.datasynchronization.command.sub.TranslationsSubCommand;
import de.velnovex.datasynchronization.command.sub.VersionSubCommand;
import de.velnovex.datasynchronization.command.sub.ViewConfirmSubCommand;
import de.velnovex.datasynchronization.command.sub.ViewSubCommand;
import de.velnovex.datasynchronization.command.sub.WatchSubCommand;
import de.velnovex.datasynchronization.command.sub.WhoamiSubCommand;
import de.velnovex.datasynchronization.command.sub.WhoisSubCommand;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerDataService;
import de.velnovex.datasynchronization.edit.EditManager;
import de.velnovex.datasynchronization.messaging.chat.Messenger;
import de.velnovex.datasynchronization.session.SessionOwnershipManager;
import de.velnovex.datasynchronization.status.StatusContributorRegistry;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;
import de.velnovex.datasynchronization.util.MetricsCollector;
import de.velnovex.datasynchronization.util.RecentErrorsHandler;
import de.velnovex.datasynchronization.util.WatchRegistry;
import de.velnovex.datasynchronization.view.ViewListener;
import de.velnovex.datasynchronization.view.ViewManager;
import de.velnovex.datasynchronization.webhook.WebhookService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The main /datasync command with tab completion. Delegates to individual {@link SubCommand} handlers.
 */
@Singleton
public final class DataSyncCommand implements CommandExecutor, TabCompleter {

    private final JavaPlugin plugin;
    private final SyncModuleRegistry syncModuleRegistry;
    private final Logger logger;
    /**
     * Built once in the constructor and reused for every tab-complete request.
     */
    private final DataSyncTabCompleter tabCompleter;
    /**
     * Immutable map from each handler's name() to the handler; onCommand reads it on every call
     * and nothing writes to it after construction.
     */
    private final Map<String, SubCommand> subCommands;

    @Inject
    public DataSyncCommand(JavaPlugin plugin, DataSynchronization dataSync,
                           StorageManager storageManager, SyncModuleRegistry syncModuleRegistry,
                           ConfigManager configManager, PlayerDataService playerDataService,
                           AuditLog auditLog, StatusContributorRegistry statusRegistry,
                           RecentErrorsHandler recentErrors, WatchRegistry watchRegistry,
                           ViewManager viewManager, ViewListener viewListener, EditManager editManager,
                           Messenger messenger,
                           ConfirmationTokens confirmations,
                           CommandTunables tunables,
                           SessionOwnershipManager sessionManager,
                           WebhookService webhookService,
                           MetricsCollector metricsCollector) {
        this.plugin = plugin;
        this.syncModuleRegistry = syncModuleRegistry;
        this.logger = plugin.getLogger();
        // SUB_COMMANDS is a static field, so it is already initialised when this constructor runs,
        // even though it is declared further down the class.
        this.tabCompleter = new DataSyncTabCompleter(plugin, syncModuleRegistry, SUB_COMMANDS,
                RestoreSubCommand.RESTORE_DATA_TYPES, ResetSubCommand.RESET_TYPES);

        // One context object is passed to every handler below, so all subcommands see the same
        // service instances.
        CommandContext ctx = new CommandContext(plugin, dataSync, storageManager, syncModuleRegistry,
                configManager, playerDataService, auditLog, statusRegistry, recentErrors, watchRegistry,
                viewManager, viewListener, editManager, messenger, confirmations, tunables, sessionManager,
                webhookService, metricsCollector);

        List<SubCommand> subs = List.of(
                new StatusSubCommand(ctx),
                new ReloadSubCommand(ctx),
                new SaveAllSubCommand(ctx),
                new SaveAndKickSubCommand(ctx),
                new LookupSubCommand(ctx),
                new PurgeSubCommand(ctx),
                new ForceSyncSubCommand(ctx),
                new HistorySubCommand(ctx),
                new RestoreSubCommand(ctx),
                new ExportSubCommand(ctx),
                new ImportSubCommand(ctx),
                new CacheSubCommand(ctx),
                new AuditSubCommand(ctx),
                new DiffSubCommand(ctx),
                new ModuleSubCommand(ctx),
                new SnapshotSubCommand(ctx),
                new DoctorSubCommand(ctx),
                new MetricsSubCommand(ctx),
                new VersionSubCommand(ctx),
                new CompareSubCommand(ctx),
                new TestSubCommand(ctx),
                new ErrorsSubCommand(ctx),
                new WatchSubCommand(ctx),
                new ResetSubCommand(ctx),
                new BenchmarkSubCommand(ctx),
                new StatsSubCommand(ctx),
                new MoveSubCommand(ctx),
                new ViewSubCommand(ctx),
                new ViewConfirmSubCommand(ctx),
                new EditSubCommand(ctx),
                new DebugSubCommand(ctx),
                new ReshardSubCommand(ctx),
                new PauseSubCommand(ctx),
                new ResumeSubCommand(ctx),
                new TranslationsSubCommand(ctx),
                new WhoamiSubCommand(ctx),
                new WhoisSubCommand(ctx),
                new SearchSubCommand(ctx)
        );
        // If two handlers reported the same name(), the later one in the list would replace the
        // earlier one here, because HashMap.put overwrites.
        Map<String, SubCommand> registry = new HashMap<>();
        for (SubCommand s : subs) {
            registry.put(s.name(), s);
        }
        // Map.copyOf produces an unmodifiable copy, so the dispatch table cannot change after
        // construction.
        this.subCommands = Map.copyOf(registry);
    }

    @Override
    public boolean onCommand(CommandSender sender, @NotNull Command command,
                             @NotNull String label, @NotNull String[] args) {
        // A bare /datasync with no arguments gets the filtered help listing rather than an error.
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // The name is lowercased before both the permission node and the map lookup, so for
        // example /datasync STATUS checks datasync.command.status and looks up "status".
        String sub = args[0].toLowerCase();

        // This check runs before it is known whether the name is a core subcommand or a module id,
        // so a module command such as /datasync foo bar first needs datasync.command.foo or
        // datasync.admin, and then the module command's own permission as well.
        String perm = "datasync.command." + sub;
        if (!sender.hasPermission(perm) && !sender.hasPermission("datasync.admin")) {
            MessageUtil.sendError(sender, Lang.get("common.no-permission"));
            return true;
        }
        SubCommand handler = subCommands.get(sub);
        if (handler != null) {
            // The handler receives the full args array, with the subcommand name still at index 0,
            // and its return value is not used.
            handler.execute(sender, args);
            return true;
        }
        // Unknown subcommand — could be a module command at top level
        if (!handleModuleCommand(sender, sub, args)) {
            // Help is shown only when handleModuleCommand reports that nothing matched, so a
            // matched module never produces the general help as well.
            sendHelp(sender, label);
        }
        // Returning true in every branch means Bukkit never adds its own usage message from the
        // plugin descriptor.
        return true;
    }

    /**
     * Try to handle the given subcommand as a module command. Returns true if a module with commands was
     * matched (even if the player had no permission — we still "handled" it so the help isn't shown).
     */
    private boolean handleModuleCommand(CommandSender sender, String moduleId, String[] args) {
        // The id passed in is the lowercased first argument, so module lookup depends on how
        // getModule treats case.
        de.velnovex.datasynchronization.api.module.SyncModule module =
                syncModuleRegistry.getModule(moduleId);
        if (module == null) return false;

        List<de.velnovex.datasynchronization.api.module.ModuleCommand> commands;
        // A module's getCommands may throw; catching it here keeps one faulty module from breaking
        // the whole command.
        try {
            commands = module.getCommands();
        } catch (Exception e) {
            logger.log(java.util.logging.Level.WARNING,
                       "[SyncModule:" + module.getId() + "] getCommands() threw an exception", e);
            MessageUtil.sendError(sender, Lang.get("command.module.no-commands", "module", moduleId));
            // Returning true after the error message stops the caller from also printing the
            // general help.
            return true;
        }
        // A module with a null or empty command list counts as unmatched, so the caller falls back
        // to the general help.
        if (commands == null || commands.isEmpty()) return false;

        // With only the module id given, for example /datasync foo, the sender gets that module's
        // command list.
        if (args.length < 2) {
            sendModuleHelp(sender, moduleId, module, commands);
            return true;
        }

        String subName = args[1].toLowerCase();
        for (de.velnovex.datasynchronization.api.module.ModuleCommand cmd : commands) {
            // The match ignores case, so "bar" and "BAR" both select a command named "bar".
            if (cmd.getName().equalsIgnoreCase(subName)) {
                String perm = cmd.getPermission();
                // A command that declares no permission defaults to
                // datasync.module.<moduleId>.<commandName>, for example datasync.module.foo.bar.
                if (perm == null) perm = "datasync.module." + moduleId + "." + cmd.getName();
                if (!sender.hasPermission(perm) && !sender.hasPermission("datasync.admin")) {
                    MessageUtil.sendError(sender, Lang.get("common.no-permission"));
                    return true;
                }
                // Drops the module id and command name: args [foo, bar, x, y] become [x, y], and
                // args [foo, bar] give an empty array.
                String[] cmdArgs = new String[args.length - 2];
                System.arraycopy(args, 2, cmdArgs, 0, cmdArgs.length);
                // A false result from the module command is treated as wrong usage and answered
                // with its usage string.
                if (!cmd.execute(sender, cmdArgs)) {
                    // The leading space is added only when usage is non-empty, so the message has
                    // no trailing space for commands without arguments.
                    String usage = cmd.getUsage().isEmpty() ? "" : " " + cmd.getUsage();
                    MessageUtil.sendError(sender, Lang.get("command.module.usage",
                            Map.of("module", moduleId, "command", cmd.getName(), "usage", usage)));
                }
                return true;
            }
        }
        // An unknown command name under a known module shows that module's command list and still
        // counts as handled.
        sendModuleHelp(sender, moduleId, module, commands);
        return true;
    }

    /**
     * Prints a header with the module's plugin name, then one line per command, and does not
     * filter by permission, unlike the module section of sendHelp.
     */
    private static void sendModuleHelp(CommandSender sender, String moduleId,
                                       de.velnovex.datasynchronization.api.module.SyncModule module,
                                       List<de.velnovex.datasynchronization.api.module.ModuleCommand> commands) {
        MessageUtil.sendRaw(sender, Lang.get("command.module.header",
                "name", module.getPluginName()));
        for (de.velnovex.datasynchronization.api.module.ModuleCommand cmd : commands) {
            String usage = cmd.getUsage().isEmpty() ? "" : " " + cmd.getUsage();
            MessageUtil.sendRaw(sender, Lang.get("command.module.line",
                    Map.of("module", moduleId, "command", cmd.getName(),
                            "usage", usage, "description", cmd.getDescription())));
        }
    }

    /**
     * Uses the same rule as the check in onCommand: the per-subcommand node or the datasync.admin
     * node.
     */
    private boolean hasPerm(CommandSender sender, String sub) {
        return sender.hasPermission("datasync.command." + sub) || sender.hasPermission("datasync.admin");
    }

    private void sendHelp(CommandSender sender, String label) {
        MessageUtil.sendRaw(sender, Lang.get("command.help.header"));

        // The label placeholder lets each help line show the alias the sender actually typed.
        Map<String, Object> ph = new HashMap<>();
        ph.put("label", label);

        // Core commands — gated behind their per-subcommand permission so help only shows what the
        // sender can actually run.
        sendHelpLine(sender, "status", ph);
        // Each single-line entry goes through sendHelpLine, which skips it when the sender lacks
        // that subcommand's permission.
        sendHelpLine(sender, "reload", ph);
        sendHelpLine(sender, "saveall", ph);
        sendHelpLine(sender, "saveandkick", ph);
        sendHelpLine(sender, "lookup", ph);

        // Purge
        if (hasPerm(sender, "purge")) {
            // Subcommands with several help lines are gated once as a group, so the sender sees
            // all of their lines or none of them.
            MessageUtil.sendRaw(sender, Lang.get("command.help.purge", ph));
            MessageUtil.sendRaw(sender, Lang.get("command.help.purge-inactive", ph));
        }

        sendHelpLine(sender, "forcesync", ph);
        sendHelpLine(sender, "history", ph);

        // Restore
        if (hasPerm(sender, "restore")) {
            MessageUtil.sendRaw(sender, Lang.get("command.help.restore", ph));
            // A copy is taken so the types placeholder is added only for this line and does not
            // leak into the shared map used by later lines.
            Map<String, Object> typesPh = new HashMap<>(ph);
            // The listed types come from the same RESTORE_DATA_TYPES constant that is passed to
            // the tab completer, so help and completion show the same values.
            typesPh.put("types", String.join(", ", RestoreSubCommand.RESTORE_DATA_TYPES));
            MessageUtil.sendRaw(sender, Lang.get("command.help.restore-types", typesPh));
            MessageUtil.sendRaw(sender, Lang.get("command.help.restore-example", ph));
        }

        // Export
        if (hasPerm(sender, "export")) {
            MessageUtil.sendRaw(sender, Lang.get("command.help.export", ph));
            MessageUtil.sendRaw(sender, Lang.get("command.help.export-extras", ph));
        }

        // Import
        if (hasPerm(sender, "import")) {
            MessageUtil.sendRaw(sender, Lang.get("command.help.import", ph));
            MessageUtil.sendRaw(sender, Lang.get("command.help.import-skip", ph));
        }

        // Cache
        if (hasPerm(sender, "cache")) {
            MessageUtil.sendRaw(sender, Lang.get("command.help.cache-info", ph));
            MessageUtil.sendRaw(sender, Lang.get("command.help.cache-clear", ph));
        }

        sendHelpLine(sender, "audit", ph);
        sendHelpLine(sender, "diff", ph);
        sendHelpLine(sender, "snapshot", ph);

        // Module
        if (hasPerm(sender, "module")) {
            // The module subcommand's five help lines all share the single datasync.command.module
            // permission.
            MessageUtil.sendRaw(sender, Lang.get("command.help.module-list", ph));
            MessageUtil.sendRaw(sender, Lang.get("command.help.module-info", ph));
            MessageUtil.sendRaw(sender, Lang.get("command.help.module-toggle", ph));
            MessageUtil.sendRaw(sender, Lang.get("command.help.module-export", ph));
            MessageUtil.sendRaw(sender, Lang.get("command.help.module-import", ph));
        }

        sendHelpLine(sender, "doctor", ph);
        sendHelpLine(sender, "metrics", ph);
        sendHelpLine(sender, "version", ph);
        sendHelpLine(sender, "compare", ph);
        sendHelpLine(sender, "test", ph);
        sendHelpLine(sender, "errors", ph);
        sendHelpLine(sender, "watch", ph);
        sendHelpLine(sender, "reset", ph);
        sendHelpLine(sender, "benchmark", ph);
        sendHelpLine(sender, "stats", ph);
        sendHelpLine(sender, "move", ph);
        sendHelpLine(sender, "view", ph);
        sendHelpLine(sender, "edit", ph);
        sendHelpLine(sender, "debug", ph);
        sendHelpLine(sender, "reshard", ph);
        sendHelpLine(sender, "pause", ph);
        sendHelpLine(sender, "resume", ph);
        sendHelpLine(sender, "translations", ph);
        sendHelpLine(sender, "whoami", ph);
        sendHelpLine(sender, "whois", ph);
        sendHelpLine(sender, "search", ph);

        // Module-provided commands — per-entry permission gate
        for (de.velnovex.datasynchronization.api.module.SyncModule module : syncModuleRegistry.getAllModules()) {
            try {
                List<de.velnovex.datasynchronization.api.module.ModuleCommand> commands = module.getCommands();
                if (commands == null || commands.isEmpty()) continue;
                for (de.velnovex.datasynchronization.api.module.ModuleCommand cmd : commands) {
                    String perm = cmd.getPermission();
                    if (perm == null) perm = "datasync.module." + module.getId() + "." + cmd.getName();
                    if (!sender.hasPermission(perm) && !sender.hasPermission("datasync.admin")) continue;
                    String usage = cmd.getUsage().isEmpty() ? "" : " " + cmd.getUsage();
                    // This uses the line-from-module message key, which differs from the key used
                    // by sendModuleHelp.
                    MessageUtil.sendRaw(sender, Lang.get("command.module.line-from-module",
                            Map.of("module", module.getId(), "command", cmd.getName(),
                                    "usage", usage, "description", cmd.getDescription())));
                }
            } catch (Exception ignored) {}
        }
    }

    /** Send a single help line from {@code command.help.<sub>}, gated on that subcommand's permission. */
    private void sendHelpLine(CommandSender sender, String sub, Map<String, Object> ph) {
        // The message key is built from the subcommand name, so each name passed in needs a
        // matching command.help.<sub> entry in the translations.
        if (!hasPerm(sender, sub)) return;
        MessageUtil.sendRaw(sender, Lang.get("command.help." + sub, ph));
    }

    // ── Tab Completion ──────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, @NotNull Command command,
                                      @NotNull String alias, @NotNull String[] args) {
        // Completion is delegated entirely to the helper built in the constructor, which receives
        // the sender and args unchanged.
        return tabCompleter.complete(sender, args);
    }

    /**
     * This list feeds only tab completion, while dispatch uses the handler map, so a subcommand
     * added to the constructor also needs its name added here to be suggested; view-confirm is
     * listed here but has no line in sendHelp.
     */
    private static final List<String> SUB_COMMANDS = Arrays.asList(
            "status", "reload", "saveall", "saveandkick",
            "lookup", "purge", "forcesync", "history",
            "restore", "export", "import", "cache",
            "audit", "diff", "module", "snapshot",
            "doctor", "metrics", "version", "compare",
            "test", "errors", "watch", "reset",
            "benchmark", "stats", "move",
            "view", "view-confirm",
            "edit",
            "debug",
            "reshard", "pause", "resume",
            "translations",
            "whoami", "whois",
            "search"
    );

}
