/*
 * Moves a player's stored data from one UUID to another as a chain of storage futures. Arguments
 * are checked on the calling thread: two valid, distinct UUIDs and a target that is not online. A
 * dry run does both loads and reports only. A real run must pass confirmation, then loads the
 * source, requires an empty target, writes the source data under the new UUID via
 * restoreFromHistory, purges the old UUID, and only then audits and replies. Each step is started
 * from the previous step's success callback through asyncThenMain, so a failure stops the chain
 * with that step's own error prefix.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /datasync move <old-uuid> <new-uuid> [confirm] [--dry-run] [--reason <text>]}
 *
 * <p>Migrates a player record from one UUID to another.
 *
 * <p>Flow: <ol>
 *   <li>Dry-run mode probes both UUIDs read-only and reports the target
 *       state without writing.</li>
 *   <li>Confirmation goes through the context's confirmations, keyed by
 *       both UUIDs.</li>
 *   <li>Real run loads source, loads target (must be empty), restores
 *       source into target, purges source. Storage calls run async; the
 *       user-facing reply lands on the sender's scheduler.</li>
 * </ol>
 */
public final class MoveSubCommand implements SubCommand {

    private final CommandContext ctx;

    public MoveSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override public String name() { return "move"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Both UUIDs are required, at args[1] and args[2].
        if (args.length < 3) {
            MessageUtil.sendError(sender, Lang.get("command.move.usage"));
            return;
        }

        final UUID oldUuid;
        final UUID newUuid;
        // One try covers both parses, so a malformed value in either position gives the same
        // error.
        try {
            oldUuid = UUID.fromString(args[1]);
            newUuid = UUID.fromString(args[2]);
        } catch (IllegalArgumentException e) {
            MessageUtil.sendError(sender, Lang.get("command.move.invalid-uuid"));
            return;
        }

        if (oldUuid.equals(newUuid)) {
            MessageUtil.sendError(sender, Lang.get("command.move.same-uuid"));
            return;
        }

        // Early fail for online targets — caught even in dry-run.
        Player onlineTarget = Bukkit.getPlayer(newUuid);
        if (onlineTarget != null && onlineTarget.isOnline()) {
            MessageUtil.sendError(sender, Lang.get("command.move.target-online",
                    "player", onlineTarget.getName()));
            return;
        }

        // "confirm" counts only as the last token, e.g. "a b --reason typo confirm" is confirmed
        // but "a b confirm --dry-run" is not. "--dry-run" anywhere selects the dry run regardless
        // of confirm.
        boolean hasConfirm = args.length >= 4 && "confirm".equalsIgnoreCase(args[args.length - 1]);
        boolean dryRun     = CommandUtils.hasFlag(args, "--dry-run");

        // The dry-run branch returns before the confirmation step, so probing never needs
        // confirming.
        if (dryRun) {
            ctx.asyncThenMain(sender, ctx.storageManager().loadPlayerData(oldUuid), oldData -> {
                if (oldData == null) {
                    MessageUtil.sendError(sender, Lang.get("command.move.no-source-data", "uuid", oldUuid));
                    return;
                }
                ctx.asyncThenMain(sender, ctx.storageManager().loadPlayerData(newUuid), existing -> {
                    MessageUtil.sendInfo(sender, Lang.get("command.move.dry-run-header",
                            Map.of("old", oldUuid, "new", newUuid)));
                    // A non-null target record selects the conflict message; none selects the
                    // empty-target message.
                    MessageUtil.sendRaw(sender, Lang.get(existing == null
                            ? "command.move.dry-run-target-empty"
                            : "command.move.dry-run-target-conflict",
                            "uuid", newUuid));
                    String reason = CommandUtils.multiTokenFlagValue(args, "--reason");
                    if (reason != null && !reason.isEmpty()) {
                        MessageUtil.sendRaw(sender, Lang.get("command.move.dry-run-reason", "reason", reason));
                    }
                    MessageUtil.sendRaw(sender, Lang.get("command.move.dry-run-hint"));
                }, "Failed to probe target UUID: ");
            }, "Failed to load source UUID: ");
            return;
        }

        // The key puts the UUIDs in order, so a→b and b→a produce different confirmation keys.
        String action = "move:" + oldUuid + ":" + newUuid;
        if (!ctx.confirmations().require(sender, hasConfirm, action,
                Lang.get("command.move.confirm-prompt", Map.of("old", oldUuid, "new", newUuid)))) {
            return;
        }

        // Real run.
        ctx.asyncThenMain(sender, ctx.storageManager().loadPlayerData(oldUuid), oldData -> {
            // The real run loads the source again and does not rely on any earlier dry run.
            if (oldData == null) {
                MessageUtil.sendError(sender, Lang.get("command.move.no-source-data", "uuid", oldUuid));
                return;
            }
            ctx.asyncThenMain(sender, ctx.storageManager().loadPlayerData(newUuid), existing -> {
                // Any existing target record aborts before a single write, so target data is never
                // overwritten here.
                if (existing != null) {
                    MessageUtil.sendError(sender, Lang.get("command.move.target-has-data", "uuid", newUuid));
                    return;
                }
                // Copy into the new UUID, then delete the old row; the audit
                // record and reply follow the delete.
                ctx.asyncThenMain(sender, ctx.storageManager().restoreFromHistory(newUuid, oldData),
                        saved -> ctx.asyncThenMain(sender, ctx.storageManager().purgePlayerData(oldUuid),
                                purged -> {
                                    String reason = CommandUtils.multiTokenFlagValue(args, "--reason");
                                    String details = "moved from " + oldUuid;
                                    // Details read e.g. "moved from <old> reason=typo"; the reason
                                    // suffix is added only when non-empty.
                                    if (reason != null && !reason.isEmpty()) details += " reason=" + reason;
                                    // The audit entry is filed under the new UUID with no player
                                    // name.
                                    ctx.auditLog().record(newUuid.toString(), null, AuditEntry.Action.MOVE,
                                            sender instanceof Player ? sender.getName() : "console", details);
                                    MessageUtil.sendSuccess(sender, Lang.get("command.move.success",
                                            Map.of("old", oldUuid, "new", newUuid)));
                                },
                                "Move succeeded but old row could not be deleted: "),
                        "Move failed while writing to new UUID: ");
            }, "Failed to probe target UUID: ");
        }, "Failed to load source UUID: ");
    }
}
