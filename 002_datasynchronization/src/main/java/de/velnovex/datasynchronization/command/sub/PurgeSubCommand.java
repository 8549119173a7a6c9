/*
 * Implements the purge command in two forms: deleting one player's stored data, or deleting every
 * player inactive for a number of days. The single form resolves the target and asks for
 * confirmation. It fires a cancellable pre-event, deletes asynchronously, then fires the purged
 * event, writes an audit entry and reports back. The bulk form first looks up inactive UUIDs, and
 * with a dry run it only lists them. Otherwise it asks for confirmation and purges the players one
 * after another, counting successes and failures into a single audit entry.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.api.event.PlayerDataPurgeEvent;
import de.velnovex.datasynchronization.api.event.PlayerDataPurgedEvent;
import de.velnovex.datasynchronization.api.event.PurgeCause;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code purge <player|uuid> [--reason X] [confirm]} and {@code purge --inactive <days> [--dry-run] [--reason X] [confirm]}. */
public final class PurgeSubCommand implements SubCommand {

    private final CommandContext ctx;

    public PurgeSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override public String name() { return "purge"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Fewer than two tokens means no target was given, so both usage lines are shown because
        // either form could have been intended.
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.purge.usage-single"));
            MessageUtil.sendRaw(sender, Lang.get("command.purge.usage-bulk"));
            return;
        }

        // "confirm" counts only as the last argument. The length check above already guarantees at least two
        // arguments, so the index is always valid.
        boolean hasConfirm = args.length >= 2 && "confirm".equalsIgnoreCase(args[args.length - 1]);
        // The reason may span several tokens. It only ends up in audit details and dry-run output,
        // and a null or empty value means no reason.
        String reason = CommandUtils.multiTokenFlagValue(args, "--reason");

        // The bulk form is chosen only when --inactive is the second token; any other value there
        // is treated as a player name or UUID.
        if ("--inactive".equalsIgnoreCase(args[1])) {
            purgeInactive(sender, args, hasConfirm, reason);
            return;
        }

        ctx.withOfflinePlayer(sender, args[1], target -> {
            String targetName = CommandUtils.playerName(target);
            // Keying the confirmation action on the target's UUID keeps confirmation requests for
            // different players apart.
            String action = "purge:" + target.getUniqueId();
            if (!ctx.confirmations().require(sender, hasConfirm, action,
                    Lang.get("command.purge.confirm-prompt", "player", targetName))) {
                return;
            }

            UUID targetUuid = target.getUniqueId();
            // The pre-event is fired before any storage call, so a listener that cancels it stops
            // the purge with nothing deleted.
            PlayerDataPurgeEvent purgeEvent = new PlayerDataPurgeEvent(targetUuid, PurgeCause.COMMAND);
            Bukkit.getPluginManager().callEvent(purgeEvent);
            if (purgeEvent.isCancelled()) {
                MessageUtil.sendInfo(sender, Lang.get("command.purge.cancelled-event"));
                return;
            }

            MessageUtil.sendInfo(sender, Lang.get("command.purge.starting", "player", targetName));
            CompletableFuture<Void> purgeFuture = ctx.storageManager().purgePlayerData(targetUuid);
            // thenAccept skips exceptional completion, so the purged event fires only after a
            // successful delete. It runs off the main thread, since the purged event is
            // asynchronous, even when the delete completed before this stage was attached.
            purgeFuture.thenAcceptAsync(v ->
                    Bukkit.getPluginManager().callEvent(new PlayerDataPurgedEvent(targetUuid, PurgeCause.COMMAND)));
            ctx.asyncThenMain(sender, purgeFuture, v -> {
                // Non-player senders, such as the console, are recorded as "console" in the audit
                // log.
                ctx.auditLog().record(targetUuid.toString(), targetName,
                        AuditEntry.Action.PURGE,
                        sender instanceof Player ? sender.getName() : "console",
                        appendReason("purge:single", reason));
                MessageUtil.sendSuccess(sender, Lang.get("command.purge.complete-single", "player", targetName));
            }, "Failed to purge data: ");
        });
    }

    /**
     * Example: base "purge:single" with reason "spam" gives "purge:single reason=spam"; a null or
     * empty reason returns the base unchanged.
     */
    private static String appendReason(String base, String reason) {
        if (reason == null || reason.isEmpty()) return base;
        return base + " reason=" + reason;
    }

    private void purgeInactive(CommandSender sender, String[] args, boolean hasConfirm, String reason) {
        if (args.length < 3) {
            MessageUtil.sendError(sender, Lang.get("command.purge.usage-inactive"));
            return;
        }
        int days;
        try {
            // The day count must be the third token; anything Integer.parseInt rejects, such as
            // "7d", gets the invalid-days error.
            days = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            MessageUtil.sendError(sender, Lang.get("command.purge.invalid-days", "input", args[2]));
            return;
        }
        // Zero or negative day counts are rejected, so the cutoff always lies in the past.
        if (days < 1) {
            MessageUtil.sendError(sender, Lang.get("command.purge.days-too-low"));
            return;
        }
        // The int days is widened to long before multiplying, so large values do not overflow; for
        // example, 30 days subtracts 2,592,000,000 ms from now.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        boolean dryRun = CommandUtils.hasFlag(args, "--dry-run");

        // The inactive lookup runs before confirmation so that the prompt can show the real count
        // and a sample of names.
        ctx.asyncThenMain(sender, ctx.storageManager().findInactivePlayersSince(cutoff), uuids -> {
            if (uuids.isEmpty()) {
                MessageUtil.sendInfo(sender, Lang.get("command.purge.no-inactive", "days", days));
                return;
            }

            // A dry run returns before the confirmation step, so it needs no confirm token and
            // deletes nothing.
            if (dryRun) {
                MessageUtil.sendInfo(sender, Lang.get("command.purge.dry-run-header",
                        Map.of("count", uuids.size(), "days", days)));
                MessageUtil.sendRaw(sender, Lang.get("command.purge.dry-run-sample",
                        "sample", sampleNames(uuids, 50)));
                if (reason != null && !reason.isEmpty()) {
                    MessageUtil.sendRaw(sender, Lang.get("command.purge.dry-run-reason", "reason", reason));
                }
                MessageUtil.sendRaw(sender, Lang.get("command.purge.dry-run-hint", Map.of("days", days)));
                return;
            }

            // The confirmation key depends only on the day count, not on the UUIDs the lookup
            // returned.
            String action = "purge-inactive:" + days;
            if (!ctx.confirmations().require(sender, hasConfirm, action,
                    Lang.get("command.purge.confirm-prompt-bulk",
                            Map.of("count", uuids.size(), "days", days, "sample", sampleNames(uuids, 5))))) {
                return;
            }

            MessageUtil.sendInfo(sender, Lang.get("command.purge.starting-bulk", "count", uuids.size()));
            // Each purge is chained with thenCompose onto the previous one, so deletions run one
            // at a time in list order rather than all at once.
            CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
            // The counters are updated from whichever threads complete the futures, and lambdas
            // can only capture effectively final references, hence atomics.
            AtomicInteger ok = new AtomicInteger();
            AtomicInteger failed = new AtomicInteger();
            for (UUID uuid : uuids) {
                chain = chain.thenCompose(v -> ctx.storageManager().purgePlayerData(uuid)
                        .thenAccept(x -> ok.incrementAndGet())
                        .exceptionally(ex -> { failed.incrementAndGet(); return null; }));
            }
            ctx.asyncThenMain(sender, chain, x -> {
                String key = failed.get() > 0 ? "command.purge.complete-bulk-with-fails" : "command.purge.complete-bulk";
                // The subject is "*" because one audit entry covers the whole batch; its details
                // carry the days, the ok and failed counts, and the optional reason.
                ctx.auditLog().record("*", "*",
                        AuditEntry.Action.PURGE,
                        sender instanceof Player ? sender.getName() : "console",
                        appendReason("purge:inactive days=" + days + " ok=" + ok.get() + " failed=" + failed.get(), reason));
                MessageUtil.sendSuccess(sender, Lang.get(key, Map.of("ok", ok.get(), "failed", failed.get())));
            }, "Bulk purge failed: ");
        }, "Failed to enumerate inactive players: ");
    }

    /**
     * Used for the dry-run list (max 50) and the confirmation prompt (max 5). Example: seven UUIDs
     * with max 5 gives five names followed by ", … +2".
     */
    private static String sampleNames(List<UUID> uuids, int max) {
        StringBuilder sb = new StringBuilder();
        int n = Math.min(uuids.size(), max);
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(", ");
            String name = Bukkit.getOfflinePlayer(uuids.get(i)).getName();
            // When no name is known, the first 8 characters of the UUID string stand in for it.
            sb.append(name != null ? name : uuids.get(i).toString().substring(0, 8));
        }
        if (uuids.size() > max) sb.append(", … +").append(uuids.size() - max);
        return sb.toString();
    }
}
