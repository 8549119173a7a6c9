/*
 * Produces the tab-completion suggestions for the datasync command from the sender and the words
 * typed so far. The single entry point, complete, first answers the first word with built-in names
 * the sender may use plus ids of modules that expose a visible command. When the first word names
 * a module with commands, it hands the remaining words to that module's own command completer.
 * Otherwise it checks the sender's permission for the built-in word and walks a long chain of
 * checks keyed on the sub-command and word count, where the first match returns. Three helpers do
 * the matching: a case-insensitive prefix filter over fixed lists, a filter over online and
 * offline player names, and a lister of JSON files in the plugin's data folder.
 */
package de.velnovex.datasynchronization.command;

import de.velnovex.datasynchronization.api.module.ModuleCommand;
import de.velnovex.datasynchronization.api.module.SyncModule;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.sync.SyncModuleRegistry;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.translation.TranslationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tab-completion logic for {@link DataSyncCommand}.
 *
 * <p>{@code complete()} takes the sender and args and returns the candidate
 * strings.
 *
 * <p>Contextual completion:
 * <ul>
 *   <li>{@code /datasync &lt;tab&gt;} -> all sub-commands the sender may use
 *       (filtered by permission)</li>
 *   <li>{@code /datasync saveandkick &lt;tab&gt;} -> * + each online
 *       player</li>
 *   <li>{@code /datasync module &lt;tab&gt;} -> list/info/enable/disable/...</li>
 *   <li>{@code /datasync cache clear &lt;tab&gt;} -> player name + confirm flag</li>
 *   <li>{@code /datasync restore &lt;player&gt; &lt;tab&gt;} -> 1..10</li>
 *   <li>{@code /datasync restore &lt;player&gt; 1 &lt;tab&gt;} -> --only, --except,
 *       --preview, confirm</li>
 *   <li>{@code /datasync restore &lt;player&gt; 1 --only &lt;tab&gt;} -> restorable
 *       data types</li>
 *   <li>{@code /datasync import &lt;tab&gt;} -> *.json files in the data folder</li>
 * </ul>
 */
final class DataSyncTabCompleter {

    /** Sub-commands offered under {@code /datasync module <tab>}. */
    private static final List<String> MODULE_SUB = Arrays.asList(
            "list", "info", "enable", "disable", "reload", "export", "import");

    /** Debug sub-commands. */
    private static final List<String> DEBUG_SUB = Arrays.asList(
            "pipeline", "session", "sharding");

    /** Cache sub-commands. */
    private static final List<String> CACHE_SUB = Arrays.asList("info", "clear", "refresh");

    /** Snapshot indices hint. */
    private static final List<String> SNAPSHOT_INDEX_HINTS =
            Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10");

    // Cap on offline-player tab suggestions.
    private static final int OFFLINE_TAB_COMPLETE_CAP = 50;

    /**
     * Used only to locate the data folder that is scanned for .json files.
     */
    private final JavaPlugin plugin;
    /**
     * Queried on each call: for top-level module ids, for dispatch to a module's commands, and for
     * the id list under module actions.
     */
    private final SyncModuleRegistry syncModuleRegistry;
    /**
     * Built-in sub-command names; each is offered at the top level only if the sender has
     * datasync.command.<name> or datasync.admin.
     */
    private final List<String> subCommands;
    /**
     * Candidates offered after --only or --except in restore; they are copied to a list per call,
     * so their order is the set's iteration order.
     */
    private final Set<String> restoreDataTypes;
    /**
     * Candidates for reset --type, matched against the whole word or against the last
     * comma-separated segment.
     */
    private final Set<String> resetTypes;

    /**
     * The references are stored as given, so a later change the caller makes to these collections
     * shows up in the next completion.
     */
    DataSyncTabCompleter(JavaPlugin plugin,
                         SyncModuleRegistry syncModuleRegistry,
                         List<String> subCommands,
                         Set<String> restoreDataTypes,
                         Set<String> resetTypes) {
        this.plugin = plugin;
        this.syncModuleRegistry = syncModuleRegistry;
        this.subCommands = subCommands;
        this.restoreDataTypes = restoreDataTypes;
        this.resetTypes = resetTypes;
    }

    /**
     * Returns the list of tab-completion suggestions for the given context.
     * The {@code args} array includes the sub-command name at index 0; for
     * {@code /datasync foo bar baz}, the call would receive
     * {@code args = ["foo", "bar", "baz"]}.
     */
    List<String> complete(CommandSender sender, String[] args) {
        // Top-level sub-command completion: only list sub-commands the sender
        // is allowed to see (their specific permission node or admin).
        //
        // Module-registered commands (`getCommands()`) participate too:
        // each SyncModule with at least one visible command contributes its id.
        if (args.length == 1) {
            // Built-ins are added first, so they appear before module ids in the result, and
            // filterStartsWith keeps this order.
            List<String> available = new ArrayList<>();
            for (String sub : subCommands) {
                if (sender.hasPermission("datasync.command." + sub)
                        || sender.hasPermission("datasync.admin")) {
                    available.add(sub);
                }
            }
            // A module id is offered when any one of its commands is visible; a module whose
            // getCommands returns null or an empty list adds nothing.
            for (SyncModule module
                    : syncModuleRegistry.getAllModules()) {
                // The catch wraps a single module, so an exception from one module's getCommands,
                // getPermission or getId skips only that module and the rest of the list is still
                // built.
                try {
                    List<ModuleCommand> cmds
                            = module.getCommands();
                    if (cmds == null || cmds.isEmpty()) continue;
                    // Module-level permission check: at least one of its
                    // commands must be visible to the sender.
                    boolean anyAllowed = false;
                    for (ModuleCommand cmd : cmds) {
                        String perm = cmd.getPermission();
                        // A command without its own permission falls back to the module-wide node,
                        // e.g. a module with id "shop" checks datasync.command.shop.
                        if (perm == null) {
                            perm = "datasync.command." + module.getId();
                        }
                        if (sender.hasPermission(perm)
                                || sender.hasPermission("datasync.admin")) {
                            anyAllowed = true;
                            break;
                        }
                    }
                    if (anyAllowed) {
                        available.add(module.getId());
                    }
                } catch (Exception ignored) { /* never crash tab completion */ }
            }
            // An empty args[0] matches every entry, so a tab with nothing typed shows the full
            // allowed list.
            return filterStartsWith(available, args[0]);
        }

        // Lower-casing once lets the switch and the equals checks below treat "Restore" as
        // "restore"; later words are compared with equalsIgnoreCase instead.
        String sub = args[0].toLowerCase();

        // Dispatch sub-commands registered by SyncModules before the
        // built-in runtime sub-commands; built-ins are the fallback.
        SyncModule tabModule =
                syncModuleRegistry.getModule(sub);
        // This branch runs before the datasync.command.<sub> check below, so it is not gated by
        // that check; each ModuleCommand's tabComplete receives the sender itself.
        if (tabModule != null) {
            List<ModuleCommand> cmds
                    = tabModule.getCommands();
            // A module with no commands falls through to the built-in handling, so a module id
            // equal to a built-in name takes over that word only when the module has commands.
            if (cmds != null && !cmds.isEmpty()) {
                // With two words the second is the module command being typed, e.g. args
                // ["shop","bu"] offers the command names starting with "bu".
                if (args.length == 2) {
                    List<String> cmdNames = new ArrayList<>();
                    for (ModuleCommand cmd : cmds) {
                        cmdNames.add(cmd.getName());
                    }
                    return filterStartsWith(cmdNames, args[1]);
                }
                // Drill into the specific ModuleCommand's own tabcompleter.
                String cmdName = args[1].toLowerCase();
                for (ModuleCommand cmd : cmds) {
                    if (cmd.getName().equalsIgnoreCase(cmdName)) {
                        // The sub-command's completer sees args starting at
                        // position 0 (its own name excluded).
                        String[] cmdArgs = new String[args.length - 2];
                        System.arraycopy(args, 2, cmdArgs, 0, cmdArgs.length);
                        return cmd.tabComplete(sender, cmdArgs);
                    }
                }
                // An unknown command name under a module returns nothing instead of falling back
                // to the built-ins.
                return Collections.emptyList();
            }
        }

        // No permission for this sub-command -> show nothing rather than
        // leak its arguments.
        if (!sender.hasPermission("datasync.command." + sub)
                && !sender.hasPermission("datasync.admin")) {
            return Collections.emptyList();
        }

        // Cases that return here answer the second word fully; the default breaks out, so
        // sub-commands not listed, such as purge, pause, resume, saveall, metrics, doctor, status
        // and reload, are handled by the later checks.
        if (args.length == 2) {
            switch (sub) {
                case "import":
                    return filterJsonFiles(args[1]);
                // "*" is placed first and then re-filtered together with the player names, so
                // typing "S" drops "*" but keeps the matching players.
                case "saveandkick": {
                    List<String> result = new ArrayList<>();
                    result.add("*");
                    result.addAll(filterOnlinePlayers(args[1]));
                    return filterStartsWith(result, args[1]);
                }
                case "restore":
                case "compare":
                case "test":
                case "reset":
                case "edit":
                case "lookup":
                case "history":
                case "forcesync":
                case "whois":
                case "view":
                case "diff":
                case "snapshot":
                    // Each of these takes a player name as its first argument; the names come only
                    // from filterOnlinePlayers, which adds offline matches once a character has
                    // been typed.
                    return filterOnlinePlayers(args[1]);
                case "module":
                    return filterStartsWith(MODULE_SUB, args[1]);
                case "translations":
                    return filterStartsWith(
                            Arrays.asList("reload", "set", "info"), args[1]);
                case "errors":
                    // Numeric limits are listed before the flags; the values of the flags are
                    // completed by the errors branch further down once three or more words exist.
                    return filterStartsWith(
                            Arrays.asList("10", "25", "50", "100",
                                    "--level", "--since", "--contains", "--limit", "--export"),
                            args[1]);
                case "cache":
                    return filterStartsWith(CACHE_SUB, args[1]);
                case "debug":
                    return filterStartsWith(DEBUG_SUB, args[1]);
                case "watch":
                    // "off" is inserted at index 0 when it matches the prefix, e.g. input "o"
                    // yields "off" ahead of players whose names start with "o".
                    List<String> opts = new ArrayList<>(filterOnlinePlayers(args[1]));
                    if ("off".startsWith(args[1].toLowerCase())) opts.add(0, "off");
                    return opts;
                case "audit":
                    List<String> auditOpts = new ArrayList<>(filterOnlinePlayers(args[1]));
                    // Flags are appended after the player names, unlike watch and purge, which put
                    // their keyword first.
                    for (String flag : List.of("--action", "--since")) {
                        if (flag.startsWith(args[1].toLowerCase())) auditOpts.add(flag);
                    }
                    return auditOpts;
                case "export":
                    return filterStartsWith(
                            List.of("--inactive", "--with-history", "--with-audits", "--with-errors", "--all", "--history-limit"),
                            args[1]);
                case "reshard":
                    // Allowed values.
                    return filterStartsWith(Arrays.asList("2", "4", "8", "16"), args[1]);
                case "benchmark":
                    return filterStartsWith(Arrays.asList("50", "100", "500", "1000"), args[1]);
                default:
                    break;
            }
        }

        // With three words the second word sets the context for the third; each check returns only
        // on its own match, and other combinations continue to the checks below.
        if (args.length == 3) {
            if (sub.equals("cache") && args[1].equalsIgnoreCase("clear")) {
                List<String> opts = new ArrayList<>(filterOnlinePlayers(args[2]));
                // Example: "/datasync cache clear c" offers players starting with c, followed by
                // "confirm".
                if ("confirm".startsWith(args[2].toLowerCase())) opts.add("confirm");
                return opts;
            }
            if (sub.equals("restore")) {
                // The third word of restore is the snapshot index; the hints are the fixed 1 to 10
                // and are not read from stored snapshots.
                return filterStartsWith(SNAPSHOT_INDEX_HINTS, args[2]);
            }
	            if (sub.equals("edit")) {
	                return filterStartsWith(Arrays.asList("inventory", "enderchest", "stats"), args[2]);
	            }
	            if (sub.equals("diff")) {
	                // /datasync diff <player> <index>
	                return filterStartsWith(SNAPSHOT_INDEX_HINTS, args[2]);
	            }
	            if (sub.equals("module")) {
	                String action = args[1].toLowerCase();
	                // Only actions that take a module id get the id list; "list" finds no later
	                // match for three words and ends with the empty list.
	                if (action.equals("info") || action.equals("enable") || action.equals("disable") || action.equals("reload") || action.equals("export") || action.equals("import")) {
	                    List<String> ids = new ArrayList<>();
	                    for (SyncModule m : syncModuleRegistry.getAllModules()) ids.add(m.getId());
                    return filterStartsWith(ids, args[2]);
                }
            }
            if (sub.equals("debug") && args[1].equalsIgnoreCase("session")) {
                return filterOnlinePlayers(args[2]);
            }
        }
        if (args.length == 4 && sub.equals("diff")) {
            // /datasync diff <player> <index> <index>
            return filterStartsWith(SNAPSHOT_INDEX_HINTS, args[3]);
        }
        // Reached only after the three-word block above found no match, which always holds for
        // reshard since that block has no entry for it.
        if (sub.equals("reshard") && args.length == 3) {
            // /datasync reshard <target> --export
            return filterStartsWith(List.of("--export"), args[2]);
        }
        // Example: "/datasync reshard 8 --export r" offers "reshard-plan".
        if (sub.equals("reshard") && args.length == 4 && "--export".equalsIgnoreCase(args[2])) {
            // /datasync reshard <target> --export <path>
            return filterStartsWith(List.of("reshard-plan"), args[3]);
        }
        if (args.length == 4 && sub.equals("module")) {
            String action = args[1].toLowerCase();
            // The fourth word of module import is the file, listed from the same data folder as
            // top-level import.
            if (action.equals("import")) return filterJsonFiles(args[3]);
        }
        // Word layout is restore <player> <index> [flags]; with four words the first flag or
        // confirm is being typed.
        if (sub.equals("restore")) {
            if (args.length == 4) {
                return filterStartsWith(
                        Arrays.asList("--only", "--except", "--preview", "confirm"),
                        args[3]);
            }
            // Values are offered when the word before the current one is --only or --except, e.g.
            // "restore Steve 2 --only inv" has five words, sees "--only" and filters
            // restoreDataTypes by "inv".
            if (args.length >= 5
                    && (args[args.length - 2].equalsIgnoreCase("--only")
                    || args[args.length - 2].equalsIgnoreCase("--except"))) {
                return filterStartsWith(new ArrayList<>(restoreDataTypes),
                        args[args.length - 1]);
            }
            // Any other later word gets the flag list again, so several flags can be chained.
            if (args.length >= 5) {
                return filterStartsWith(
                        Arrays.asList("--only", "--except", "--preview", "confirm"),
                        args[args.length - 1]);
            }
        }

        // purge is not in the two-word switch, so its two-word case is answered here, with
        // --inactive placed first when its prefix matches.
        if (sub.equals("purge")) {
            // /datasync purge <player>
            if (args.length == 2) {
                List<String> opts = new ArrayList<>(filterOnlinePlayers(args[1]));
                if ("--inactive".startsWith(args[1].toLowerCase())) opts.add(0, "--inactive");
                return opts;
            }
            // /datasync purge --inactive <days>
            if (args.length == 3 && "--inactive".equalsIgnoreCase(args[1])) {
                return filterStartsWith(Arrays.asList("7", "30", "90", "180", "365"), args[2]);
            }
            // /datasync purge <player> ... <confirm | --reason <text> | --dry-run>
            return filterStartsWith(
                    Arrays.asList("confirm", "--reason", "--dry-run"),
                    args[args.length - 1]);
        }

        if (sub.equals("translations") && args.length == 3) {
            if ("set".equalsIgnoreCase(args[1])) {
                // When no translation manager is available, nothing is returned here and the call
                // ends with the empty list at the bottom.
                TranslationManager mgr = Lang.manager();
                if (mgr != null) {
                    // Language codes come from whatever the manager has loaded at the moment of
                    // the call.
                    return filterStartsWith(new ArrayList<>(mgr.loadedLanguages()), args[2]);
                }
            }
        }
        // /datasync import <file> [flags|confirm]
        if (sub.equals("import") && args.length >= 3) {
            // Every word after the file offers the same flags, whether or not they were already
            // typed.
            return filterStartsWith(
                    Arrays.asList("--dry-run", "--skip-players", "--skip-history", "--skip-audits", "confirm"),
                    args[args.length - 1]);
        }
        if (sub.equals("snapshot") && args.length >= 3) {
            // Offer the --note flag.
            return filterStartsWith(List.of("--note"), args[args.length - 1]);
        }
        if (sub.equals("saveandkick") && args.length >= 3) {
            return filterStartsWith(List.of("--message"), args[args.length - 1]);
        }
        // For two words --list is appended after the players; for later words --duration is
        // offered, and right after it a list of sample durations.
        if (sub.equals("pause") && args.length == 2) {
            List<String> out = new ArrayList<>(filterOnlinePlayers(args[1]));
            if ("--list".startsWith(args[1].toLowerCase())) out.add("--list");
            return out;
        }
        if (sub.equals("pause") && args.length >= 3) {
            String prev = args[args.length - 2];
            if ("--duration".equalsIgnoreCase(prev)) {
                return filterStartsWith(Arrays.asList("30m", "1h", "2h", "6h", "1d"), args[args.length - 1]);
            }
            return filterStartsWith(List.of("--duration"), args[args.length - 1]);
        }
        if (sub.equals("resume") && args.length == 2) {
            List<String> out = new ArrayList<>(filterOnlinePlayers(args[1]));
            if ("--all".startsWith(args[1].toLowerCase())) out.add("--all");
            return out;
        }
        // confirm is offered only in the form resume --all <confirm>; resume <player> followed by
        // more words gets nothing.
        if (sub.equals("resume") && args.length == 3 && "--all".equalsIgnoreCase(args[1])) {
            return filterStartsWith(List.of("confirm"), args[2]);
        }
        if (sub.equals("cache") && args.length == 3 && "refresh".equalsIgnoreCase(args[1])) {
            return filterOnlinePlayers(args[2]);
        }
        // Only the flag itself is offered; a third word for saveall matches no check and ends with
        // the empty list.
        if (sub.equals("saveall") && args.length == 2) {
            return filterStartsWith(List.of("--filter"), args[1]);
        }
        // Same pattern as pause and benchmark: the word before the current one decides whether a
        // value list or the flag itself is offered.
        if (sub.equals("test") && args.length >= 3) {
            String prev = args[args.length - 2];
            if ("--count".equalsIgnoreCase(prev)) {
                return filterStartsWith(Arrays.asList("5", "10", "25", "100"), args[args.length - 1]);
            }
            return filterStartsWith(List.of("--count"), args[args.length - 1]);
        }
        if (sub.equals("benchmark") && args.length >= 3) {
            String prev = args[args.length - 2];
            if ("--concurrent".equalsIgnoreCase(prev)) {
                return filterStartsWith(Arrays.asList("2", "4", "8", "16"), args[args.length - 1]);
            }
            return filterStartsWith(List.of("--concurrent"), args[args.length - 1]);
        }
        if (sub.equals("metrics") && args.length == 2) {
            return filterStartsWith(List.of("--reset"), args[1]);
        }
        if (sub.equals("doctor") && args.length == 2) {
            return filterStartsWith(List.of("--quiet"), args[1]);
        }
        // For pipeline and sharding every word from the third on offers --watch, whereas session
        // uses its third word for a player and its fourth for --watch.
        if (sub.equals("debug") && args.length >= 3
                && (args[1].equalsIgnoreCase("pipeline") || args[1].equalsIgnoreCase("sharding"))) {
            return filterStartsWith(List.of("--watch"), args[args.length - 1]);
        }
        if (sub.equals("debug") && args.length == 4 && args[1].equalsIgnoreCase("session")) {
            return filterStartsWith(List.of("--watch"), args[3]);
        }
        // Completion starts at the third word; a two-word search matches no check and gets
        // nothing.
        if (sub.equals("search") && args.length >= 3) {
            String prev = args[args.length - 2];
            String current = args[args.length - 1];
            if ("--sources".equalsIgnoreCase(prev)) {
                // Comma-separated source list.
                // Already-chosen segments remain; we complete only the last one.
                int lastComma = current.lastIndexOf(',');
                String prefix = lastComma < 0 ? "" : current.substring(0, lastComma + 1);
                String partial = lastComma < 0 ? current : current.substring(lastComma + 1);
                String pl = partial.toLowerCase();
                List<String> out = new ArrayList<>();
                for (String s : Arrays.asList("audit", "errors")) {
                    if (s.startsWith(pl)) out.add(prefix + s);
                }
                return out;
            }
            if ("--limit".equalsIgnoreCase(prev)) {
                return filterStartsWith(Arrays.asList("10", "25", "50", "100"), current);
            }
            return filterStartsWith(Arrays.asList("--sources", "--limit"), current);
        }
        // The second player of compare, at three words, is answered by a check further down, since
        // no earlier check handles compare at that length.
        if (sub.equals("compare") && args.length >= 4) {
            // /datasync compare <p1> <p2> [--section ...]
            String prev = args[args.length - 2];
            String current = args[args.length - 1];
            if ("--section".equalsIgnoreCase(prev)) {
                // Only the last segment is matched; segments already typed are kept exactly as
                // typed, including their case.
                int lastComma = current.lastIndexOf(',');
                String prefix = lastComma < 0 ? "" : current.substring(0, lastComma + 1);
                String partial = lastComma < 0 ? current : current.substring(lastComma + 1);
                String pl = partial.toLowerCase();
                List<String> out = new ArrayList<>();
                for (String s : Arrays.asList("status", "location", "effects", "attributes", "statistics",
                        "inventory", "modules", "all")) {
                    if (s.startsWith(pl)) out.add(prefix + s);
                }
                return out;
            }
            return filterStartsWith(List.of("--section"), current);
        }
        // The two indices at positions 2 and 3 are answered by the earlier three- and four-word
        // checks, so this branch covers only the words after them.
        if (sub.equals("diff") && args.length >= 5) {
            // /datasync diff <p> <i1> <i2> [--section ...]
            String prev = args[args.length - 2];
            String current = args[args.length - 1];
            if ("--section".equalsIgnoreCase(prev)) {
                int lastComma = current.lastIndexOf(',');
                String prefix = lastComma < 0 ? "" : current.substring(0, lastComma + 1);
                String partial = lastComma < 0 ? current : current.substring(lastComma + 1);
                String pl = partial.toLowerCase();
                List<String> out = new ArrayList<>();
                for (String s : Arrays.asList("status", "location", "effects", "attributes", "statistics",
                        "inventory", "modules", "all")) {
                    if (s.startsWith(pl)) out.add(prefix + s);
                }
                return out;
            }
            return filterStartsWith(List.of("--section"), current);
        }
        // With two words prev is "reload" itself, so "--only" is offered as the first flag.
        if (sub.equals("reload") && args.length >= 2) {
            // /datasync reload [--only config,translations,modules,schedulers]
            String prev = args[args.length - 2];
            String current = args[args.length - 1];
            // Example: "reload --only config,tr" yields "config,translations".
            if ("--only".equalsIgnoreCase(prev)) {
                int lastComma = current.lastIndexOf(',');
                String prefix = lastComma < 0 ? "" : current.substring(0, lastComma + 1);
                String partial = lastComma < 0 ? current : current.substring(lastComma + 1);
                String pl = partial.toLowerCase();
                List<String> out = new ArrayList<>();
                for (String c : Arrays.asList("config", "translations", "modules", "schedulers")) {
                    if (c.startsWith(pl)) out.add(prefix + c);
                }
                return out;
            }
            return filterStartsWith(List.of("--only"), current);
        }
        // Only the flag is offered; its value is not completed, because a three-word status
        // matches no check.
        if (sub.equals("status") && args.length == 2) {
            // Offer the --section flag.
            return filterStartsWith(List.of("--section"), args[1]);
        }
        // /datasync lookup <target> ... --section X,Y,Z --json
        if (sub.equals("lookup") && args.length >= 3) {
            String prev = args[args.length - 2];
            String current = args[args.length - 1];
            // Same comma handling as compare and diff, with the same fixed section names.
            if ("--section".equalsIgnoreCase(prev)) {
                // Support comma-separated values.
                int lastComma = current.lastIndexOf(',');
                String prefix = lastComma < 0 ? "" : current.substring(0, lastComma + 1);
                String partial = lastComma < 0 ? current : current.substring(lastComma + 1);
                String partialLower = partial.toLowerCase();
                List<String> out = new ArrayList<>();
                for (String s : Arrays.asList("status", "location", "effects", "attributes", "statistics",
                        "inventory", "modules", "all")) {
                    if (s.startsWith(partialLower)) out.add(prefix + s);
                }
                return out;
            }
            return filterStartsWith(
                    Arrays.asList("--section", "--json"), current);
        }
        // The word before the current one picks the value list; --contains takes free text, so
        // nothing is offered for it.
        if (sub.equals("errors") && args.length >= 3) {
            String prev = args[args.length - 2];
            String current = args[args.length - 1];
            if ("--level".equalsIgnoreCase(prev)) {
                return filterStartsWith(Arrays.asList("WARNING", "SEVERE"), current);
            }
            if ("--since".equalsIgnoreCase(prev)) {
                return filterStartsWith(Arrays.asList("30m", "1h", "6h", "1d", "7d"), current);
            }
            if ("--limit".equalsIgnoreCase(prev)) {
                return filterStartsWith(Arrays.asList("10", "25", "50", "100"), current);
            }
            if ("--export".equalsIgnoreCase(prev)) {
                return filterStartsWith(List.of("errors-export.json"), current);
            }
            if ("--contains".equalsIgnoreCase(prev)) {
                return Collections.emptyList();
            }
            return filterStartsWith(Arrays.asList("--level", "--since", "--contains", "--limit", "--export"), current);
        }
        if (sub.equals("audit") && args.length >= 3) {
            String prev = args[args.length - 2];
            String current = args[args.length - 1];
            if ("--action".equalsIgnoreCase(prev)) {
                int lastComma = current.lastIndexOf(',');
                String prefix = lastComma < 0 ? "" : current.substring(0, lastComma + 1);
                String partial = lastComma < 0 ? current : current.substring(lastComma + 1);
                String partialLower = partial.toLowerCase();
                List<String> out = new ArrayList<>();
                // Action names come from the enum, lower-cased, so a new constant shows up here
                // without changes to this class.
                for (AuditEntry.Action a
                        : AuditEntry.Action.values()) {
                    String name = a.name().toLowerCase();
                    if (name.startsWith(partialLower)) out.add(prefix + name);
                }
                return out;
            }
            if ("--since".equalsIgnoreCase(prev) || "--until".equalsIgnoreCase(prev)) {
                return filterStartsWith(Arrays.asList("30m", "1h", "6h", "1d", "7d"), current);
            }
            if ("--by".equalsIgnoreCase(prev)) {
                // Player names, including offline matches once something is typed, come first,
                // followed by the fixed performer labels that start with the typed text.
                List<String> out = new ArrayList<>(filterOnlinePlayers(current));
                for (String performer : List.of("system", "console", "api", "auto-purge")) {
                    if (performer.startsWith(current.toLowerCase())) out.add(performer);
                }
                return out;
            }
            if ("--limit".equalsIgnoreCase(prev)) {
                return filterStartsWith(Arrays.asList("10", "25", "50", "100"), current);
            }
            if ("--export".equalsIgnoreCase(prev)) {
                return filterStartsWith(List.of("audit-export.json"), current);
            }
            if ("--contains".equalsIgnoreCase(prev) || "--server".equalsIgnoreCase(prev)) {
                // Free-text values - no completion.
                return Collections.emptyList();
            }
            // Fall back: offer all flag names when no flag value is expected.
            return filterStartsWith(
                    Arrays.asList("--action", "--since", "--until", "--by", "--contains", "--server", "--limit", "--export"),
                    current);
        }
	        // The third word of history reuses the fixed 1 to 10 hints.
	        if (sub.equals("history") && args.length == 3) {
	            return filterStartsWith(SNAPSHOT_INDEX_HINTS, args[2]);
	        }

	        // Only three or more words reach this point, because the two-word export case returns
	        // from the switch.
	        if (sub.equals("export")) {
	            String prev = args.length >= 2 ? args[args.length - 2] : "";
	            if ("--inactive".equalsIgnoreCase(prev)) {
	                return filterStartsWith(Arrays.asList("7", "30", "90", "180", "365"), args[args.length - 1]);
	            }
	            if ("--history-limit".equalsIgnoreCase(prev)) {
	                return filterStartsWith(Arrays.asList("10", "25", "50", "100"), args[args.length - 1]);
	            }
	            return filterStartsWith(
	                    Arrays.asList("--inactive", "--with-history", "--with-audits", "--with-errors", "--all", "--history-limit"),
	                    args[args.length - 1]);
	        }

	        // move has no two- or three-word case, so those positions end with the empty list at
	        // the bottom.
	        if (sub.equals("move") && args.length >= 4) {
	            // /datasync move <player> <server> <confirm | --reason | --dry-run>
	            return filterStartsWith(
	                    Arrays.asList("confirm", "--reason", "--dry-run"),
	                    args[args.length - 1]);
	        }
	        if (sub.equals("compare") && args.length == 3) {
	            return filterOnlinePlayers(args[2]);
	        }
	        // Layout is reset <player> --type <types> [confirm | --reason]; with three words only
	        // --type is offered.
	        if (sub.equals("reset")) {
	            if (args.length == 3) {
	                return filterStartsWith(List.of("--type"), args[2]);
	            }
	            if (args.length == 4 && "--type".equalsIgnoreCase(args[2])) {
	                String current = args[3];
	                int lastComma = current.lastIndexOf(',');
	                // Without a comma the plain prefix filter is used; with one, only the text
	                // after the last comma is matched, e.g. "a,b" keeps "a," and adds it to each
	                // type starting with "b".
	                if (lastComma < 0) {
	                    return filterStartsWith(new ArrayList<>(resetTypes), current);
	                }
	                String prefix = current.substring(0, lastComma + 1);
	                String partial = current.substring(lastComma + 1);
	                List<String> out = new ArrayList<>();
	                for (String type : resetTypes) {
	                    if (type.toLowerCase().startsWith(partial.toLowerCase())) {
	                        out.add(prefix + type);
	                    }
	                }
	                return out;
	            }
	            if (args.length >= 5) {
	                return filterStartsWith(Arrays.asList("confirm", "--reason"), args[args.length - 1]);
	            }
	        }
	        // Reached by every combination the checks above do not match, including sub-commands
	        // without completion and word positions past the handled ones.
	        return Collections.emptyList();
    }

    /**
     * Returns a sub-list of {@code options} whose entries start with
     * {@code input} (case-insensitive comparison; output preserves the
     * original option's case).
     */
    private static List<String> filterStartsWith(List<String> options, String input) {
        List<String> result = new ArrayList<>();
        // Both sides are lower-cased with the default locale before comparing.
        String lower = input.toLowerCase();
        for (String option : options) {
            // An empty input matches every option; the output keeps the option order and each
            // option's original case.
            if (option.toLowerCase().startsWith(lower)) {
                result.add(option);
            }
        }
        return result;
    }

    /**
     * Online player names matching {@code input} (case-insensitive prefix).
     * Empty input returns every online player unfiltered.
     */
    private static List<String> filterOnlinePlayers(String input) {
        List<String> result = new ArrayList<>();
        // seen holds lower-cased names, so a player is listed once even when the online and
        // offline entries differ in case.
        Set<String> seen = new HashSet<>();
        String lower = input.toLowerCase();
        for (Player player : Bukkit.getOnlinePlayers()) {
            String name = player.getName();
            if (name.toLowerCase().startsWith(lower) && seen.add(name.toLowerCase())) {
                result.add(name);
            }
        }
        // Only add offline players when some input has been typed.
        // Limited to a maximum of 50 entries.
        if (lower.isEmpty()) return result;
        OfflinePlayer[] offline = Bukkit.getOfflinePlayers();
        for (OfflinePlayer p : offline) {
            String name = p.getName();
            // Offline entries without a known name are skipped.
            if (name != null
                    && name.toLowerCase().startsWith(lower)
                    && seen.add(name.toLowerCase())) {
                result.add(name);
                // The cap counts the whole result, online names included, and is checked only
                // after an offline name has been added.
                if (result.size() >= OFFLINE_TAB_COMPLETE_CAP) break;
            }
        }
        return result;
    }

    /**
     * Returns filenames matching {@code input} from the plugin's data folder
     * that end in {@code .json}. Used by {@code /datasync import}.
     */
    private List<String> filterJsonFiles(String input) {
        List<String> result = new ArrayList<>();
        File dataFolder = plugin.getDataFolder();
        // A missing data folder yields an empty list rather than an error.
        if (!dataFolder.exists()) return result;

        // The .json suffix test is case-sensitive, while the prefix match below ignores case.
        File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".json"));
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) return result;

        String lower = input.toLowerCase();
        for (File file : files) {
            if (file.getName().toLowerCase().startsWith(lower)) {
                result.add(file.getName());
            }
        }
        return result;
    }
}
