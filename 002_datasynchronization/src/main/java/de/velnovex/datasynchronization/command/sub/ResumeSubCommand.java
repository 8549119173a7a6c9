/*
 * Clears a pause, either for one named player or for every paused player at once. The single path
 * resolves the target and calls resume(). It uses the returned PauseInfo for the success message,
 * an audit entry and a webhook. The bulk path asks for confirmation, resumes each paused UUID with
 * one audit entry apiece, then sends one summary. formatDuration turns elapsed pause time into the
 * text both paths report.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.data.PauseInfo;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;
import de.velnovex.datasynchronization.webhook.WebhookService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /sync resume <player>} and
 * {@code /sync resume --all [confirm]}.
 *
 * <p>The single-player path clears the pause flag and sends a webhook
 * notification; the bulk path drains every paused UUID and emits one
 * audit entry per cleared player, then a single summary message.
 */
public final class ResumeSubCommand implements SubCommand {

    private final CommandContext ctx;

    public ResumeSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() {
        return "resume";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.resume.usage"));
            return;
        }

        // --all in place of a player name switches to the bulk path, which has its own
        // confirmation step.
        if ("--all".equalsIgnoreCase(args[1])) {
            handleResumeAll(sender, args);
            return;
        }

        ctx.withOfflinePlayer(sender, args[1], target -> {
            String targetName = CommandUtils.playerName(target);
            String performedBy = sender instanceof Player p ? p.getName() : "console";

            // resume() hands back the cleared pause metadata so the audit +
            // webhook can report both the duration and the original reason
            // without a second lookup.
            PauseInfo prev = ctx.playerDataService().resume(target.getUniqueId());
            // A null result means the target was not paused, so nothing is recorded or sent.
            if (prev == null) {
                MessageUtil.sendError(sender, Lang.get("command.resume.not-paused", "player", targetName));
                return;
            }
            // Elapsed pause time runs from the stored pause start to the current clock.
            long durationMillis = System.currentTimeMillis() - prev.pausedAtMillis();
            String duration = formatDuration(durationMillis);

            MessageUtil.sendSuccess(sender,
                    Lang.get("command.resume.success",
                            Map.of("player", targetName, "duration", duration)));
            // Carry the pause duration, who paused and the original reason
            // into the audit line.
            ctx.auditLog().record(target.getUniqueId().toString(), targetName,
                    AuditEntry.Action.RESUME, performedBy,
                    "was paused " + duration + " by " + prev.pausedBy() + ": " + prev.reason());

            // Only this single-player path sends a webhook; the bulk path writes audit entries
            // alone.
            ctx.webhookService().send(WebhookService.WebhookEvent.PLAYER_RESUMED,
                    Lang.get("command.resume.webhook-title", "player", targetName),
                    Lang.get("command.resume.webhook-body",
                            Map.of("player", targetName,
                                    "uuid", target.getUniqueId(),
                                    "who", performedBy,
                                    "duration", duration,
                                    "pause-by", prev.pausedBy(),
                                    "reason", prev.reason())));
        });
    }

    private void handleResumeAll(CommandSender sender, String[] args) {
        Map<UUID, PauseInfo> active = ctx.playerDataService().getPausedPlayers();
        if (active.isEmpty()) {
            MessageUtil.sendInfo(sender, Lang.get("command.resume.all-empty"));
            return;
        }
        // confirm is read from the last argument and needs at least three arguments, since args[1]
        // is --all.
        boolean hasConfirm = args.length >= 3 && "confirm".equalsIgnoreCase(args[args.length - 1]);
        if (!ctx.confirmations().require(sender, hasConfirm, "resume-all",
                Lang.get("command.resume.all-confirm-prompt", "count", active.size()))) {
            return;
        }
        String performedBy = sender instanceof Player p ? p.getName() : "console";
        int ok = 0;
        // Iterate over a copy of the paused map.
        for (var entry : new HashMap<>(active).entrySet()) {
            UUID uuid = entry.getKey();
            // A null result skips the UUID without counting it, so ok counts only pauses cleared
            // in this loop.
            PauseInfo prev = ctx.playerDataService().resume(uuid);
            if (prev == null) continue;
            ok++;
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            // An unknown name falls back to the first eight characters of the UUID for the audit
            // entry.
            if (name == null) name = uuid.toString().substring(0, 8);
            long durationMillis = System.currentTimeMillis() - prev.pausedAtMillis();
            String duration = formatDuration(durationMillis);
            ctx.auditLog().record(uuid.toString(), name, AuditEntry.Action.RESUME, performedBy,
                    "bulk-resume; was paused " + duration + " by " + prev.pausedBy()
                            + ": " + prev.reason());
        }
        MessageUtil.sendSuccess(sender, Lang.get("command.resume.all-success", "count", ok));
    }

    /** Render a duration in the most-significant-units style the admin can read at a glance. */
    private static String formatDuration(long millis) {
        // A negative span, where the pause start lies after the current clock, is shown as just
        // now.
        if (millis < 0) return "just now";
        // Each tier shows at most two units and truncates the rest. For example, 3,725,000 ms is
        // 3725 s, 62 min and 1 h, giving 1h 2m, while 59,999 ms gives 59s.
        long seconds = millis / 1000L;
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m " + (seconds % 60) + "s";
        long hours = minutes / 60;
        if (hours < 24) return hours + "h " + (minutes % 60) + "m";
        long days = hours / 24;
        return days + "d " + (hours % 24) + "h";
    }
}
