package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.data.PauseInfo;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;

/**
 * {@code /datasync whois <player>} — the {@code whoami} session report for another player:
 * whether they are online here, whether their sync is paused (and by whom), whether this server
 * holds their session, which server owns it cluster-wide, and whether they have a view or edit
 * GUI open.
 */
public final class WhoisSubCommand implements SubCommand {

    /** Same format as the pause list: no year, server default zone. */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss");

    private final CommandContext ctx;

    public WhoisSubCommand(CommandContext ctx) { this.ctx = ctx; }

    @Override public String name() { return "whois"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.whois.usage"));
            return;
        }
        ctx.withOfflinePlayer(sender, args[1], target -> {
            String targetName = CommandUtils.playerName(target);
            UUID uuid = target.getUniqueId();
            // Everything is printed once the cluster owner is known, so the lines stay together.
            ctx.asyncThenMain(sender, ctx.storageManager().getSessionOwnershipService().currentOwner(uuid), owner -> {
                MessageUtil.sendRaw(sender, Lang.get("command.whois.header",
                        Map.of("player", targetName, "uuid", uuid)));
                MessageUtil.sendRaw(sender, Lang.get("command.whois.online", "online", boolLabel(target.isOnline())));
                PauseInfo pause = ctx.playerDataService().getPauseInfo(uuid);
                MessageUtil.sendRaw(sender, Lang.get("command.whoami.session", Map.of(
                        "paused", boolLabel(pause != null),
                        "session", boolLabel(ctx.sessionManager().currentLocal(uuid) != null),
                        "view", boolLabel(ctx.viewManager().sessionFor(uuid) != null),
                        "edit", boolLabel(ctx.editManager().sessionFor(uuid) != null))));
                if (pause != null) {
                    String when = TIME_FMT.format(Instant.ofEpochMilli(pause.pausedAtMillis())
                            .atZone(ZoneId.systemDefault()).toLocalDateTime());
                    MessageUtil.sendRaw(sender, Lang.get("command.whois.pause", Map.of(
                            "who", pause.pausedBy(), "when", when, "reason", CommandUtils.safeMini(pause.reason()))));
                }
                if (owner == null) {
                    MessageUtil.sendRaw(sender, Lang.get("command.debug.session-cluster-owner-none"));
                } else {
                    MessageUtil.sendRaw(sender, Lang.get("command.debug.session-cluster-owner", Map.of(
                            "server", owner.serverId(), "token", owner.fencingToken())));
                }
            }, "Failed to look up the session owner: ");
        });
    }

    /** The same localized yes/no strings as whoami. */
    private static String boolLabel(boolean v) {
        return v ? Lang.get("command.whoami.yes") : Lang.get("command.whoami.no");
    }
}
