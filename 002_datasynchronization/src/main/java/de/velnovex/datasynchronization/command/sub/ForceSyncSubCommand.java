/*
 * Handles force-sync. After a cooldown check, it looks up an online player by name and asks
 * storage to load that player's stored data asynchronously. Back on the main thread, it applies
 * the data through the player's own entity scheduler, records a FORCE_SYNC audit entry and reports
 * success.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /datasync forcesync <player>}
 *
 * <p>Loads the stored snapshot of an online player and applies it to the
 * player's live state.</p>
 */
public final class ForceSyncSubCommand implements SubCommand {

    /**
     * A 3000 ms cooldown, handed to ctx.rateLimitCheck together with the sender and the
     * "forcesync" key.
     */
    private static final long FORCESYNC_COOLDOWN_MS = 3000L;

    private final CommandContext ctx;

    public ForceSyncSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() { return "forcesync"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.forcesync.usage"));
            return;
        }
        // The check runs before any player lookup or storage work, so a refused call does nothing
        // further.
        if (!ctx.rateLimitCheck(sender, "forcesync", FORCESYNC_COOLDOWN_MS)) return;

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            MessageUtil.sendError(sender, Lang.get("command.forcesync.not-online",
                "player", args[1]));
            return;
        }

        // Name and UUID are captured now so the callback does not depend on this Player object,
        // which may be stale by the time the load finishes.
        String targetName = target.getName();
        UUID targetUuid = target.getUniqueId();

        MessageUtil.sendInfo(sender, Lang.get("command.forcesync.starting",
            "player", targetName));

        ctx.asyncThenMain(sender, ctx.storageManager().forceSyncPlayer(targetUuid),
            data -> {
                // A null result means storage returned no data for this UUID; nothing is applied.
                if (data == null) {
                    MessageUtil.sendError(sender, Lang.get("command.forcesync.no-data",
                        "player", targetName));
                    return;
                }

                // The player may have quit while storage was loading, so presence is checked again
                // by UUID.
                Player onlineTarget = Bukkit.getPlayer(targetUuid);
                if (onlineTarget == null) {
                    MessageUtil.sendError(sender, Lang.get("command.forcesync.target-quit",
                        "player", targetName));
                    return;
                }
                // applyAll runs on the entity's scheduler, which Folia requires for touching a
                // player's state. The isOnline check inside covers a quit between scheduling and
                // running. The audit entry and success message below follow right after
                // scheduling, not after applyAll finishes.
                FoliaScheduler.runOnEntity(onlineTarget, () -> {
                    if (!onlineTarget.isOnline()) return;
                    ctx.playerDataService().applyAll(onlineTarget, data);
                });

                // Audit
                ctx.auditLog().record(targetUuid.toString(), targetName,
                    AuditEntry.Action.FORCE_SYNC,
                    sender instanceof Player ? sender.getName() : "console",
                    "command");

                MessageUtil.sendSuccess(sender, Lang.get("command.forcesync.success",
                    "player", targetName));
            },
            "Failed to load data: "
        );
    }
}
