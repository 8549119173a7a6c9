/*
 * Reports who the sender is and what they may do. It first prints identity: the UUID and op flag
 * for players, or a console line otherwise. It then counts which command permissions from a fixed
 * list the sender holds. For players it ends with their sync pause, local session, view session
 * and edit session state.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class WhoamiSubCommand implements SubCommand {

    /**
     * Every entry except "datasync.admin" must start with "datasync.command.", because the loop
     * strips that prefix by its length. The admin entry must appear exactly once, because total
     * subtracts one for it. A permission missing from this list is never counted or shown.
     */
    private static final List<String> KNOWN_PERMS = List.of(
            "datasync.admin",
            "datasync.command.status", "datasync.command.reload", "datasync.command.saveall",
            "datasync.command.saveandkick", "datasync.command.lookup", "datasync.command.purge",
            "datasync.command.forcesync", "datasync.command.history", "datasync.command.restore",
            "datasync.command.export", "datasync.command.import", "datasync.command.cache",
            "datasync.command.audit", "datasync.command.diff", "datasync.command.module",
            "datasync.command.snapshot", "datasync.command.doctor", "datasync.command.metrics",
            "datasync.command.version", "datasync.command.compare", "datasync.command.test",
            "datasync.command.errors", "datasync.command.watch", "datasync.command.reset",
            "datasync.command.benchmark", "datasync.command.stats", "datasync.command.move",
            "datasync.command.view", "datasync.command.view-confirm", "datasync.command.edit",
            "datasync.command.view.copy", "datasync.command.debug", "datasync.command.reshard",
            "datasync.command.pause", "datasync.command.resume", "datasync.command.translations",
            "datasync.command.whoami", "datasync.command.whois", "datasync.command.search"
    );

    private final CommandContext ctx;

    public WhoamiSubCommand(CommandContext ctx) { this.ctx = ctx; }

    @Override public String name() { return "whoami"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        MessageUtil.sendRaw(sender, Lang.get("command.whoami.header",
                "name", sender.getName()));
        if (sender instanceof Player player) {
            MessageUtil.sendRaw(sender, Lang.get("command.whoami.identity-player",
                    Map.of("uuid", player.getUniqueId(),
                            "op", player.isOp())));
        } else {
            MessageUtil.sendRaw(sender, Lang.get("command.whoami.identity-console"));
        }

        // Admin is reported as its own yes/no and is skipped in the loop, so it never affects the
        // allowed count.
        boolean isAdmin = sender.hasPermission("datasync.admin");
        int allowed = 0;
        StringBuilder allowedList = new StringBuilder();
        for (String perm : KNOWN_PERMS) {
            if (perm.equals("datasync.admin")) continue;
            if (sender.hasPermission(perm)) {
                allowed++;
                // A separator is added only before the second and later names, giving output such
                // as "status, reload".
                if (!allowedList.isEmpty()) allowedList.append(", ");
                allowedList.append(perm.substring("datasync.command.".length()));
            }
        }
        // With the 40 entries above, total is 39.
        int total = KNOWN_PERMS.size() - 1; // minus the .admin entry
        // Map.of takes at most ten pairs, and the four used here fit within that.
        MessageUtil.sendRaw(sender, Lang.get("command.whoami.perm-summary",
                Map.of("admin", isAdmin ? Lang.get("command.whoami.yes") : Lang.get("command.whoami.no"),
                        "allowed", allowed,
                        "total", total)));
        // The list is printed only for partial access, for example 5 of 39. With none there is
        // nothing to list, and with all of them it would repeat the summary.
        if (allowed > 0 && allowed < total) {
            MessageUtil.sendRaw(sender, Lang.get("command.whoami.perm-list",
                    "list", allowedList.toString()));
        }

        if (sender instanceof Player player) {
            UUID uuid = player.getUniqueId();
            boolean syncPaused = ctx.playerDataService().isSyncPaused(uuid);
            // A local session counts as owned when currentLocal returns a non-null entry for the
            // UUID.
            boolean sessionOwned = ctx.sessionManager().currentLocal(uuid) != null;
            boolean hasView = ctx.viewManager().sessionFor(uuid) != null;
            boolean hasEdit = ctx.editManager().sessionFor(uuid) != null;
            MessageUtil.sendRaw(sender, Lang.get("command.whoami.session",
                    Map.of("paused", boolLabel(syncPaused),
                            "session", boolLabel(sessionOwned),
                            "view", boolLabel(hasView),
                            "edit", boolLabel(hasEdit))));
        }
    }

    /**
     * Localised yes/no labels for the session line, looked up again on each call.
     */
    private static String boolLabel(boolean v) {
        return v ? Lang.get("command.whoami.yes") : Lang.get("command.whoami.no");
    }
}
