/*
 * Takes a snapshot of one player's data and records it as a SAVE audit entry, with optional --note
 * text. ctx.withOfflinePlayer resolves the target name. An online player is captured live with
 * captureAll on the player's entity scheduler; otherwise the stored data is loaded first. Both
 * paths pass the data to storageManager().snapshotOnly through ctx.asyncThenMain, with a success
 * callback that writes the audit entry and replies, and an error message prefix.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SnapshotSubCommand implements SubCommand {

    private final CommandContext ctx;

    public SnapshotSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() {
        return "snapshot";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // args[1] is the target name; a flag there means it was omitted.
        if (args.length < 2 || args[1].startsWith("--")) {
            MessageUtil.sendError(sender, Lang.get("command.snapshot.usage"));
            return;
        }
        // --note is optional freeform text for the audit entry; we look it
        // up via multiTokenFlagValue so the value can be multi-word.
        String note = CommandUtils.multiTokenFlagValue(args, "--note");
        // The callback receives the resolved target, which may be online or offline.
        ctx.withOfflinePlayer(sender, args[1], target -> {
            UUID uuid = target.getUniqueId();
            String targetName = CommandUtils.playerName(target);

            // Online players are captured live; otherwise the stored data is
            // loaded and copied into the snapshot.
            if (target.isOnline() && target instanceof Player online) {
                MessageUtil.sendInfo(sender, Lang.get("command.snapshot.starting-live",
                        "player", targetName));
                FoliaScheduler.runOnEntity(online, () -> {
                    try {
                        // Capture runs on the player's entity thread; any exception it throws is
                        // reported by the catch below.
                        PlayerData data = ctx.playerDataService().captureAll(online);
                        ctx.asyncThenMain(sender,
                                ctx.storageManager().snapshotOnly(uuid, data),
                                v -> {
                                    // The audit entry is only written after the snapshot future
                                    // succeeds, with details such as "manual snapshot note=...".
                                    ctx.auditLog().record(uuid.toString(), targetName, AuditEntry.Action.SAVE,
                                            sender instanceof Player ? sender.getName() : "console",
                                            auditDetails("manual snapshot", note));
                                    MessageUtil.sendSuccess(sender,
                                            Lang.get("command.snapshot.success", "player", targetName));
                                },
                                "Snapshot failed: ");
                    } catch (Exception e) {
                        // The reply is routed through the sender's scheduler, since this code runs
                        // on the target's entity thread.
                        FoliaScheduler.runFor(sender, () ->
                                MessageUtil.sendError(sender,
                                        Lang.get("command.snapshot.capture-failed",
                                                Map.of("player", targetName,
                                                        "error", String.valueOf(e.getMessage())))));
                    }
                });
            } else {
                MessageUtil.sendInfo(sender, Lang.get("command.snapshot.starting-stored",
                        "player", targetName));
                ctx.asyncThenMain(sender,
                        ctx.storageManager().loadPlayerData(uuid),
                        loaded -> {
                            // With no stored data there is nothing to snapshot, so no audit entry
                            // is written.
                            if (loaded == null) {
                                MessageUtil.sendError(sender,
                                        Lang.get("command.snapshot.no-data", "player", targetName));
                                return;
                            }
                            // The snapshot call is chained inside the load callback so it only
                            // starts after the data is loaded.
                            ctx.asyncThenMain(sender,
                                    ctx.storageManager().snapshotOnly(uuid, loaded),
                                    v -> {
                                        ctx.auditLog().record(uuid.toString(), targetName, AuditEntry.Action.SAVE,
                                                sender instanceof Player ? sender.getName() : "console",
                                                auditDetails("manual snapshot (stored)", note));
                                        MessageUtil.sendSuccess(sender,
                                                Lang.get("command.snapshot.success", "player", targetName));
                                    },
                                    "Snapshot failed: ");
                        }, "Failed to load data: ");
            }
        });
    }

    /** Splices the optional `--note` text into the audit details. */
    private static String auditDetails(String base, String note) {
        // For example, base "manual snapshot" and note "before wipe" give "manual snapshot
        // note=before wipe"; a null or empty note leaves the base unchanged.
        if (note == null || note.isEmpty()) return base;
        return base + " note=" + note;
    }
}
