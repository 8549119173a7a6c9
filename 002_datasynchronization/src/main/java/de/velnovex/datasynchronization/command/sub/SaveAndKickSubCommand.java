/*
 * Saves a player's data and kicks them once the save completes. It handles either one named player
 * or, with "*", every online player except the sender. Each save starts on the target's own entity
 * scheduler through FoliaScheduler.runOnEntity, and a null future from saveWithSession means the
 * save was cancelled, so no kick follows. On success a KICK audit entry is recorded, and the kick
 * is scheduled back on the entity only if the player is still online. Failures are reported to the
 * sender through FoliaScheduler.runFor, and the optional --message flag replaces the localized
 * kick text.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.api.event.SaveCause;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.data.PlayerData;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SaveAndKickSubCommand implements SubCommand {

    /**
     * Shared context supplying the player data service, audit log and messenger used by both
     * paths.
     */
    private final CommandContext ctx;

    public SaveAndKickSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() {
        return "saveandkick";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // args[0] is the subcommand, so args[1] must be a player name or "*"; a flag in that slot
        // means the target was left out.
        if (args.length < 2 || args[1].startsWith("--")) {
            MessageUtil.sendError(sender, Lang.get("command.saveandkick.usage"));
            return;
        }

        // --message <text> can be multi-word — we look it up anywhere in the
        // arg array so it works regardless of where the operator put it.
        String customMessage = CommandUtils.multiTokenFlagValue(args, "--message");
        // Built once and captured by every kick task, so all targets of a bulk run get the same
        // text.
        Component kickComponent = customMessage != null
                ? Component.text(customMessage, NamedTextColor.YELLOW)
                : Component.text(Lang.get("command.saveandkick.kick-message"), NamedTextColor.YELLOW);

        if ("*".equals(args[1])) {
            // Bulk path — every online player except the sender. Saves and
            // kicks are scheduled per entity.
            Collection<? extends Player> online = Bukkit.getOnlinePlayers();
            if (online.isEmpty()) {
                MessageUtil.sendInfo(sender, Lang.get("command.saveandkick.none-online"));
                return;
            }
            int count = 0;
            // Snapshot the collection so the lambdas below don't observe
            // later mutations as players log in/out during the loop.
            for (Player target : new ArrayList<>(online)) {
                // Only a player sender can match here, so a console sender never excludes anyone.
                if (target.equals(sender)) continue;
                FoliaScheduler.runOnEntity(target, () -> {
                    try {
                        CompletableFuture<PlayerData> future = ctx.playerDataService()
                                .saveWithSession(target, SaveCause.SAVE_AND_KICK, "saveandkick");
                        // Unlike the single-target path, the bulk path sends the sender no notice
                        // for a cancelled save.
                        if (future == null) {
                            // Save was cancelled — don't kick (the player's
                            // data isn't safely persisted).
                            return;
                        }
                        future.thenRun(() -> {
                            // The audit entry is written before the kick is scheduled, so it
                            // exists even if the player leaves before the kick task runs; any
                            // non-player sender is logged as "console".
                            ctx.auditLog().record(target.getUniqueId().toString(), target.getName(),
                                    AuditEntry.Action.KICK,
                                    sender instanceof Player ? sender.getName() : "console",
                                    "saveandkick:bulk");
                            // Kick after save persisted — runOnEntity ensures
                            // we're on the right thread for the entity method.
                            FoliaScheduler.runOnEntity(target, () -> {
                                // The player may quit between the save finishing and this task
                                // running; the isOnline guard skips the kick then.
                                if (target.isOnline()) ctx.messenger().kick(target, kickComponent);
                            });
                        }).exceptionally(ex -> {
                            // Catches a failed save and also any exception thrown inside the
                            // thenRun body; getMessage can be null, which String.valueOf renders
                            // as "null".
                            FoliaScheduler.runFor(sender, () ->
                                    MessageUtil.sendError(sender, Lang.get("command.saveandkick.save-failed",
                                            Map.of("player", target.getName(), "error", String.valueOf(ex.getMessage())))));
                            return null;
                        });
                    } catch (Exception e) {
                        // Handles exceptions thrown synchronously by saveWithSession itself,
                        // before any future exists.
                        FoliaScheduler.runFor(sender, () ->
                                MessageUtil.sendError(sender, Lang.get("command.saveandkick.capture-failed",
                                        Map.of("player", target.getName(), "error", String.valueOf(e.getMessage())))));
                    }
                });
                // Counts players whose task was scheduled, not finished saves, so the reported
                // number can include saves that later fail or are cancelled.
                count++;
            }
            // Sent right away, before any of the scheduled saves has completed.
            MessageUtil.sendSuccess(sender, Lang.get("command.saveandkick.bulk-saving",
                    "count", count));
            return;
        }

        // Single-target path.
        Player target = Bukkit.getPlayer(args[1]);
        // Bukkit.getPlayer only resolves online players, so an offline name ends here.
        if (target == null) {
            MessageUtil.sendError(sender, Lang.get("command.saveandkick.not-online", "player", args[1]));
            return;
        }
        // The name is captured now so every later message can use it even after the player
        // disconnects.
        String targetName = target.getName();
        MessageUtil.sendInfo(sender, Lang.get("command.saveandkick.saving", "player", targetName));
        FoliaScheduler.runOnEntity(target, () -> {
            try {
                CompletableFuture<PlayerData> future = ctx.playerDataService()
                        .saveWithSession(target, SaveCause.SAVE_AND_KICK, "saveandkick");
                if (future == null) {
                    FoliaScheduler.runFor(sender, () ->
                            MessageUtil.sendInfo(sender, Lang.get("command.saveandkick.single-cancelled")));
                    return;
                }
                future.thenAccept(v -> {
                    ctx.auditLog().record(target.getUniqueId().toString(), targetName,
                            AuditEntry.Action.KICK,
                            sender instanceof Player ? sender.getName() : "console",
                            "saveandkick:single");
                    FoliaScheduler.runOnEntity(target, () -> {
                        // Skips the kick if the player logged out while the save was in flight.
                        if (target.isOnline()) {
                            ctx.messenger().kick(target, kickComponent);
                        }
                    });
                    // The success reply is scheduled regardless of whether the kick ends up
                    // running.
                    FoliaScheduler.runFor(sender, () ->
                            MessageUtil.sendSuccess(sender,
                                    Lang.get("command.saveandkick.success-single", "player", targetName)));
                }).exceptionally(ex -> {
                    FoliaScheduler.runFor(sender, () ->
                            MessageUtil.sendError(sender, Lang.get("command.saveandkick.save-failed",
                                    Map.of("player", targetName, "error", String.valueOf(ex.getMessage())))));
                    return null;
                });
            } catch (Exception e) {
                FoliaScheduler.runFor(sender, () ->
                        MessageUtil.sendError(sender, Lang.get("command.saveandkick.capture-failed",
                                Map.of("player", targetName, "error", String.valueOf(e.getMessage())))));
            }
        });
    }
}
