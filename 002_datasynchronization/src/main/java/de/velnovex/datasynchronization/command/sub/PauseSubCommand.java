/*
 * Pauses synchronization for one player through the player-data service, or lists current pauses.
 * Flags are parsed before the player lookup: an optional --duration must give a positive
 * millisecond count, and the reason is built from the remaining tokens. After the player is
 * resolved, pause() returns any pause already in place, and then only an error is sent. Otherwise
 * the command replies, audits, optionally schedules an auto-resume on the global scheduler, and
 * sends a webhook. The auto-resume task compares pause timestamps so an old timer cannot lift a
 * newer pause.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.data.PauseInfo;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;
import de.velnovex.datasynchronization.webhook.WebhookService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /datasync pause <player> [reason...] [--duration 30m]} — temporarily
 * fences a player out of synchronization, with optional auto-resume after the
 * given duration. {@code /datasync pause --list} shows all active pauses.
 * If the target is already paused, the existing pause is reported instead.
 */
public final class PauseSubCommand implements SubCommand {

    private final CommandContext ctx;

    public PauseSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override public String name() { return "pause"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.pause.usage"));
            return;
        }
        // "--list" is recognised only directly after "pause", in the player-name position.
        if ("--list".equalsIgnoreCase(args[1])) {
            handleList(sender);
            return;
        }

        String durationRaw = CommandUtils.flagValue(args, "--duration");
        // -1 marks "no duration"; any given duration whose parse result is zero or negative is
        // rejected.
        long durationMs = -1L;
        if (durationRaw != null) {
            durationMs = CommandUtils.parseDurationMs(durationRaw);
            if (durationMs <= 0) {
                MessageUtil.sendError(sender, Lang.get("command.pause.invalid-duration", "input", durationRaw));
                return;
            }
        }
        // Copied into a final local so the lambda below can capture it.
        final long autoResumeMs = durationMs;

        // The reason may be null when only the player and flags were given.
        String reason = collectReason(args, durationRaw);

        ctx.withOfflinePlayer(sender, args[1], target -> {
            String targetName = CommandUtils.playerName(target);
            String performedBy = sender instanceof Player p ? p.getName() : "console";

            PauseInfo info = autoResumeMs > 0
                    ? PauseInfo.nowWithDuration(reason, performedBy, autoResumeMs)
                    : PauseInfo.now(reason, performedBy);

            // pause() returns the pause already in place, if any, and that ends the command. Age
            // is in whole seconds, e.g. paused 125,900 ms ago gives 125.
            PauseInfo existing = ctx.playerDataService().pause(target.getUniqueId(), info);
            if (existing != null) {
                long ageSec = (System.currentTimeMillis() - existing.pausedAtMillis()) / 1000L;
                MessageUtil.sendError(sender, Lang.get("command.pause.already-paused", Map.of(
                        "player", targetName,
                        "who",    existing.pausedBy(),
                        "age",    ageSec,
                        "reason", existing.reason())));
                return;
            }

            String reasonText = info.reason();
            // The duration placeholder is "" rather than null when none was given, because Map.of
            // rejects null values.
            MessageUtil.sendSuccess(sender, Lang.get(autoResumeMs > 0 ? "command.pause.success-timed" : "command.pause.success",
                    Map.of("player", targetName, "reason", reasonText, "duration", durationRaw == null ? "" : durationRaw)));
            ctx.auditLog().record(target.getUniqueId().toString(), targetName, AuditEntry.Action.PAUSE,
                    performedBy,
                    autoResumeMs > 0 ? reasonText + " (auto-resume after " + durationRaw + ")" : reasonText);

            if (autoResumeMs > 0) {
                // A tick is 50 ms, e.g. 30m = 1,800,000 ms gives 36,000 ticks; any remainder under
                // 50 ms is dropped.
                long ticks = autoResumeMs / 50L;
                UUID     uuid        = target.getUniqueId();
                // The pause timestamp is kept as this pause's identity for the check when the
                // timer fires.
                long     pausedAt    = info.pausedAtMillis();
                FoliaScheduler.runGlobalLater(() -> {
                    PauseInfo current = ctx.playerDataService().getPauseInfo(uuid);
                    // Only resume if this is still the same pause.
                    if (current == null || current.pausedAtMillis() != pausedAt) return;
                    // A null from resume means the pause was already gone, so nothing is audited.
                    PauseInfo lifted = ctx.playerDataService().resume(uuid);
                    if (lifted == null) return;
                    // Auto-resumes are audited with performer "system:auto-resume" and the
                    // original reason.
                    ctx.auditLog().record(uuid.toString(), targetName, AuditEntry.Action.RESUME,
                            "system:auto-resume",
                            "duration=" + durationRaw + " original-reason=" + lifted.reason());
                }, ticks);
            }

            // The webhook fires for every new pause, timed or not, after the reply and audit.
            ctx.webhookService().send(WebhookService.WebhookEvent.PLAYER_PAUSED,
                    Lang.get("command.pause.webhook-title", "player", targetName),
                    Lang.get("command.pause.webhook-body",
                            Map.of("player", targetName, "uuid", target.getUniqueId(), "who", performedBy, "reason", reasonText)));
        });
    }

    /** Joins all positional tokens after the player arg into a single
     *  space-separated reason, skipping every {@code --flag} together with
     *  the token that follows it. */
    private static String collectReason(String[] args, String durationRaw) {
        // With only the player given there is no reason, so null is returned.
        if (args.length <= 2) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            String tok = args[i];
            if ("--duration".equalsIgnoreCase(tok)) { i++; continue; } // skip value
            // Any other "--" token also skips the token after it, e.g. "Steve griefing spawn
            // --duration 30m" yields "griefing spawn".
            if (tok.startsWith("--")) { i++; continue; }
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(tok);
        }
        // Returns null rather than an empty string when every token after the player was a flag or
        // flag value.
        return sb.isEmpty() ? null : sb.toString();
    }

    private void handleList(CommandSender sender) {
        Map<UUID, PauseInfo> active = ctx.playerDataService().getPausedPlayers();
        if (active.isEmpty()) {
            MessageUtil.sendInfo(sender, Lang.get("command.pause.list-empty"));
            return;
        }
        // Pause times are shown without a year, in the server's default time zone.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss");
        MessageUtil.sendRaw(sender, Lang.get("command.pause.list-header",
                "count", active.size()));
        // Entries are sorted oldest pause first by pausedAtMillis.
        active.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.comparingLong(PauseInfo::pausedAtMillis)))
                .forEach(entry -> {
                    UUID uuid = entry.getKey();
                    PauseInfo info = entry.getValue();
                    String name = Bukkit.getOfflinePlayer(uuid).getName();
                    // A player with no known name falls back to the first eight characters of the
                    // UUID, e.g. "123e4567".
                    if (name == null) name = uuid.toString().substring(0, 8);
                    String when = fmt.format(Instant.ofEpochMilli(info.pausedAtMillis())
                            .atZone(ZoneId.systemDefault())
                            .toLocalDateTime());
                    MessageUtil.sendRaw(sender, Lang.get("command.pause.list-entry", Map.of(
                            "player", name, "who", info.pausedBy(), "when", when, "reason", info.reason())));
                });
    }
}
