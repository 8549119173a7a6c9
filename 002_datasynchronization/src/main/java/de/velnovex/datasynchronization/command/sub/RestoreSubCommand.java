/*
 * Restores a player's stored state from a numbered history snapshot, or previews that restore as a
 * diff. execute checks the syntax, the snapshot number and any --only/--except types before any
 * I/O. It then resolves the target through withOfflinePlayer and branches. Preview goes to
 * runRestorePreview; otherwise the confirmation gate runs and then executeRestore. Both paths load
 * history and take entry index - 1. A type set goes through mergeSelective, which uses
 * TYPE_TO_KEYS to copy the chosen keys. A null type set means a full restore at every step.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.command.DiffUtils;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /sync restore <player> <nr> [--only|--except <types>] [--preview] [confirm]}.
 *
 * <p>Restores a player's state from a numbered history snapshot. Three
 * modes, picked from the trailing flags:
 *
 * <ul>
 *   <li><b>Full</b> (default) — overwrite the live record with the historic
 *       snapshot and re-apply to the player if online.</li>
 *   <li><b>Selective</b> ({@code --only} / {@code --except}) — splice the
 *       chosen categories from history into the current record and write
 *       the merged result.</li>
 *   <li><b>Preview</b> ({@code --preview}) — render a diff against the
 *       current record without writing anything.</li>
 * </ul>
 */
public final class RestoreSubCommand implements SubCommand {

    /**
     * Accepted restore type names, in display order. They appear in the usage and unknown-type
     * messages and are the base set that --except subtracts from. Each name is also a key of
     * TYPE_TO_KEYS.
     */
    public static final Set<String> RESTORE_DATA_TYPES = new LinkedHashSet<>(Arrays.asList(
            "inventory", "armor", "offhand", "enderchest",
            "gamemode", "experience", "health", "food",
            "air", "potioneffects", "location", "bedspawn",
            "modules", "attributes", "statistics"));

    /**
     * Restore-type → set of PlayerData keys ({@code toMap}/{@code fromMap}).
     */
    private static final Map<String, String[]> TYPE_TO_KEYS;
    static {
        // Some types span several PlayerData keys, so restoring one copies them all together. For
        // example, experience covers level, exp, totalExperience and score. The finished map is
        // wrapped read-only.
        var m = new LinkedHashMap<String, String[]>();
        m.put("inventory", new String[]{"inventory"});
        m.put("armor", new String[]{"armor"});
        m.put("offhand", new String[]{"offHand"});
        m.put("enderchest", new String[]{"enderChest"});
        m.put("gamemode", new String[]{"gameMode"});
        m.put("experience", new String[]{"level", "exp", "totalExperience", "score"});
        m.put("health", new String[]{"health", "healthScale"});
        m.put("food", new String[]{"foodLevel", "saturation", "exhaustion"});
        m.put("air", new String[]{"remainingAir", "maximumAir"});
        m.put("potioneffects", new String[]{"potionEffects"});
        m.put("location", new String[]{"location"});
        m.put("bedspawn", new String[]{"bedSpawnLocation"});
        m.put("modules", new String[]{"modules"});
        m.put("attributes", new String[]{"attributes"});
        m.put("statistics", new String[]{"statistics"});
        TYPE_TO_KEYS = Collections.unmodifiableMap(m);
    }

    /**
     * Source of the storage manager, player data service, audit log, confirmations, tunables and
     * the asyncThenMain helper used below.
     */
    private final CommandContext ctx;

    public RestoreSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() {
        return "restore";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // /sync restore <player> <nr> [--only|--except <types>] [--preview] [confirm]
        if (args.length < 3) {
            // With fewer than three arguments the player or snapshot number is missing. The sender
            // gets usage, the valid type list and an example, and nothing else runs.
            MessageUtil.sendError(sender, Lang.get("command.restore.usage"));
            MessageUtil.sendRaw(sender, Lang.get("command.restore.valid-types",
                    "types", String.join(", ", RESTORE_DATA_TYPES)));
            MessageUtil.sendRaw(sender, Lang.get("command.restore.example"));
            return;
        }

        boolean preview = CommandUtils.hasFlag(args, "--preview");
        // A trailing `confirm` only counts outside preview mode; it is excluded from flag parsing.
        boolean hasConfirm = !preview && args.length >= 4 && "confirm".equalsIgnoreCase(args[args.length - 1]);
        // Length used for flag parsing; it drops a trailing confirm so that word is never read as
        // a type list. Requiring four arguments keeps the player name or number from being taken
        // as confirm.
        int effectiveLen = hasConfirm ? args.length - 1 : args.length;

        int index;
        try {
            // Snapshot numbers are 1-based: 1 selects the first history entry, which the loaders
            // read at position index - 1.
            index = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            MessageUtil.sendError(sender, Lang.get("command.restore.invalid-number", "input", args[2]));
            return;
        }
        if (index < 1) {
            MessageUtil.sendError(sender, Lang.get("command.restore.number-too-low"));
            return;
        }

        // Parse --only / --except.
        Set<String> filterTypes = null;
        boolean isOnlyFilter = false;
        // The bound effectiveLen - 1 makes sure args[i + 1] exists and is not the confirm word.
        // Example: restore Steve 2 --only inventory,armor confirm has length 7 and effectiveLen 6,
        // so i runs 3 to 4, and --only at 3 reads args[4]. Only the first --only or --except found
        // is used.
        for (int i = 3; i < effectiveLen - 1; i++) {
            if ("--only".equalsIgnoreCase(args[i])) {
                filterTypes = CommandUtils.parseTypeList(args[i + 1]);
                isOnlyFilter = true;
                break;
            }
            if ("--except".equalsIgnoreCase(args[i])) {
                filterTypes = CommandUtils.parseTypeList(args[i + 1]);
                isOnlyFilter = false;
                break;
            }
        }

        Set<String> restoreTypes;
        if (filterTypes != null) {
            // Validate types before doing any I/O so the user gets the
            // syntax feedback immediately.
            for (String t : filterTypes) {
                if (!RESTORE_DATA_TYPES.contains(t)) {
                    MessageUtil.sendError(sender, Lang.get("command.restore.unknown-type",
                            Map.of("type", t, "valid", String.join(", ", RESTORE_DATA_TYPES))));
                    return;
                }
            }
            if (isOnlyFilter) {
                restoreTypes = filterTypes;
            } else {
                // --except starts from every type and removes the listed ones. Excluding all of
                // them leaves an empty set, which still takes the selective path and writes back
                // the current values.
                restoreTypes = new LinkedHashSet<>(RESTORE_DATA_TYPES);
                restoreTypes.removeAll(filterTypes);
            }
        } else {
            restoreTypes = null; // null = full restore
        }

        // Everything after target resolution runs in this callback. Bad syntax has already been
        // rejected above, before any player lookup.
        ctx.withOfflinePlayer(sender, args[1], target -> {
            String targetName = CommandUtils.playerName(target);
            UUID targetUuid = target.getUniqueId();
            // Player senders are recorded by name in the audit entry; any other sender is logged
            // as console.
            String performedBy = sender instanceof Player ? sender.getName() : "console";

            if (preview) {
                runRestorePreview(sender, targetUuid, targetName, index, restoreTypes);
                return;
            }

            // Scope is the localized all-types label for a full restore, or the comma list of
            // chosen types. It feeds both the prompt and the confirmation key.
            String scope = restoreTypes == null
                    ? Lang.get("command.restore.scope-all")
                    : String.join(", ", restoreTypes);
            // The key combines target UUID, snapshot number and scope, so a change to any of them
            // yields a different key.
            String action = "restore:" + targetUuid + ":" + index + ":" + scope;
            // A false result from require ends the command without loading anything.
            if (!ctx.confirmations().require(sender, hasConfirm, action,
                    Lang.get("command.restore.confirm-prompt",
                            Map.of("player", targetName, "index", index, "scope", scope)))) {
                return;
            }
            executeRestore(sender, targetUuid, targetName, performedBy, index, restoreTypes);
        });
    }

    /**
     * Shows what a restore would change, without writing. It loads history, then the current
     * record, and builds the same target map executeRestore would write. That map is the historic
     * one for a full restore, or the mergeSelective result for a selective one. It then lists the
     * differences from current.
     */
    private void runRestorePreview(CommandSender sender, UUID targetUuid, String targetName,
                                    int restoreIndex, Set<String> restoreTypes) {
        ctx.asyncThenMain(sender,
                ctx.storageManager().loadHistory(targetUuid, restoreIndex),
                entries -> {
                    // Fewer history entries than the requested number leave nothing to pick. For
                    // example, asking for #5 when three entries come back reports count 3.
                    if (entries.size() < restoreIndex) {
                        MessageUtil.sendError(sender, Lang.get("command.restore.insufficient-history",
                                Map.of("count", entries.size(), "player", targetName)));
                        return;
                    }
                    PlayerData historic = entries.get(restoreIndex - 1).getValue();
                    ctx.asyncThenMain(sender,
                            ctx.storageManager().loadPlayerData(targetUuid),
                            current -> {
                                if (current == null) {
                                    MessageUtil.sendError(sender, Lang.get("command.restore.no-current-data",
                                            "player", targetName));
                                    return;
                                }
                                Map<String, Object> currentMap = current.toMap();
                                Map<String, Object> historicMap = historic.toMap();
                                Map<String, Object> targetMap = restoreTypes == null
                                        ? historicMap
                                        : mergeSelective(current, historic, restoreTypes).toMap();
                                List<String> diffs = new ArrayList<>();
                                // Fills diffs with one line per difference between the current and
                                // target maps, starting from an empty key prefix.
                                DiffUtils.collectDiffs("", currentMap, targetMap, diffs);
                                if (diffs.isEmpty()) {
                                    MessageUtil.sendInfo(sender, Lang.get("command.restore.no-changes",
                                            "index", restoreIndex));
                                    return;
                                }
                                MessageUtil.sendRaw(sender, Lang.get("command.restore.preview-header",
                                        Map.of("player", targetName, "index", restoreIndex, "changes", diffs.size())));
                                // Chat output is capped at 50 diff lines. With 73 differences, 50
                                // are shown and the follow-up line reports 23 remaining.
                                int shown = Math.min(diffs.size(), 50);
                                for (int i = 0; i < shown; i++) MessageUtil.sendRaw(sender, diffs.get(i));
                                if (diffs.size() > shown) {
                                    MessageUtil.sendRaw(sender, Lang.get("command.restore.preview-more",
                                            "remaining", diffs.size() - shown));
                                }
                                MessageUtil.sendRaw(sender, Lang.get("command.restore.preview-hint"));
                            },
                            "Failed to load current data: ");
                },
                "Failed to load history: ");
    }

    /**
     * Writes the restore. It loads history and picks entry index - 1. A full restore writes that
     * snapshot directly; a selective one first loads the current record and writes the merged
     * result. After the storage write, an online target is updated on its entity thread, an audit
     * entry is recorded and the sender gets a success message. Each trailing string is the failure
     * prefix handed to asyncThenMain for that stage.
     */
    private void executeRestore(CommandSender sender, UUID targetUuid, String targetName,
                                 String performedBy, int index, Set<String> restoreTypes) {
        ctx.asyncThenMain(sender,
                ctx.storageManager().loadHistory(targetUuid, index),
                entries -> {
                    if (entries.size() < index) {
                        MessageUtil.sendError(sender, Lang.get("command.restore.insufficient-history",
                                Map.of("count", entries.size(), "player", targetName)));
                        return;
                    }
                    PlayerData historicData = entries.get(index - 1).getValue();

                    if (restoreTypes != null) {
                        // Selective restore: load current, overlay chosen types.
                        ctx.asyncThenMain(sender,
                                ctx.storageManager().loadPlayerData(targetUuid),
                                currentData -> {
                                    if (currentData == null) {
                                        MessageUtil.sendError(sender, Lang.get("command.restore.no-data-current",
                                                "player", targetName));
                                        return;
                                    }
                                    // The stored record is built from stored current data. The
                                    // online player below instead gets the chosen types merged
                                    // onto their live state, from the same snapshot and type set.
                                    PlayerData merged = mergeSelective(currentData, historicData, restoreTypes);
                                    ctx.asyncThenMain(sender,
                                            ctx.storageManager().restoreFromHistory(targetUuid, merged),
                                            v -> {
                                                // getPlayer returns null for an offline target, in
                                                // which case only storage changes.
                                                Player onlineTarget = Bukkit.getPlayer(targetUuid);
                                                if (onlineTarget != null && onlineTarget.isOnline()) {
                                                    FoliaScheduler.runOnEntity(onlineTarget, () -> {
                                                        // Checked again on the entity thread, because the
                                                        // player may have logged out between scheduling and
                                                        // running. The chosen types are merged into the live
                                                        // data, so the others keep unsaved progress.
                                                        if (onlineTarget.isOnline()) {
                                                            ctx.playerDataService().applyOntoLive(onlineTarget,
                                                                    live -> mergeSelective(live, historicData, restoreTypes));
                                                        }
                                                    });
                                                }
                                                // Audit and success message are issued right after
                                                // scheduling the live apply, without waiting for it
                                                // to run.
                                                ctx.auditLog().record(targetUuid.toString(), targetName,
                                                        AuditEntry.Action.RESTORE, performedBy,
                                                        "snapshot #" + index + " (selective: " + String.join(",", restoreTypes) + ")");
                                                MessageUtil.sendSuccess(sender, Lang.get("command.restore.success-selective",
                                                        Map.of("index", index, "player", targetName, "types", String.join(", ", restoreTypes))));
                                            },
                                            "Restore failed: ");
                                },
                                "Failed to load current data: ");
                    } else {
                        // Full restore.
                        ctx.asyncThenMain(sender,
                                ctx.storageManager().restoreFromHistory(targetUuid, historicData),
                                v -> {
                                    // An online target receives the whole snapshot through
                                    // applyAll. It is rechecked for being online on its entity
                                    // thread, as in the selective branch.
                                    Player onlineTarget = Bukkit.getPlayer(targetUuid);
                                    if (onlineTarget != null && onlineTarget.isOnline()) {
                                        FoliaScheduler.runOnEntity(onlineTarget, () -> {
                                            if (onlineTarget.isOnline()) {
                                                ctx.playerDataService().applyAll(onlineTarget, historicData);
                                            }
                                        });
                                    }
                                    ctx.auditLog().record(targetUuid.toString(), targetName,
                                            AuditEntry.Action.RESTORE, performedBy,
                                            "snapshot #" + index + " (full)");
                                    MessageUtil.sendSuccess(sender, Lang.get("command.restore.success-full",
                                            Map.of("index", index, "player", targetName)));
                                },
                                "Restore failed: ");
                    }
                },
                "Failed to load history: ");
    }

    /**
     * Merge selected data types from {@code historic} into {@code current},
     * returning a new {@link PlayerData} with the spliced map keys. All
     * unselected categories stay as in {@code current}.
     */
    private static PlayerData mergeSelective(PlayerData current, PlayerData historic, Set<String> restoreTypes) {
        var currentMap = current.toMap();
        var historicMap = historic.toMap();
        var merged = new HashMap<>(currentMap);
        for (String type : restoreTypes) {
            String[] keys = TYPE_TO_KEYS.get(type);
            // Skips names with no key mapping. Every entry of RESTORE_DATA_TYPES has one, so
            // validated input never reaches this.
            if (keys == null) continue;
            // Keys are overwritten even when the historic map lacks them; the merged value then
            // becomes null.
            for (String key : keys) merged.put(key, historicMap.get(key));
        }
        return PlayerData.fromMap(merged);
    }
}
