/*
 * Manages the sender's watch subscriptions in the shared watch registry. With no argument it shows
 * usage and, if any exist, the names being watched. "off" clears every subscription. A player name
 * is resolved through withOfflinePlayer, and the subscription for that UUID is toggled.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import org.bukkit.command.CommandSender;

public final class WatchSubCommand implements SubCommand {

    private final CommandContext ctx;

    public WatchSubCommand(CommandContext ctx) { this.ctx = ctx; }

    @Override public String name() { return "watch"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.watch.usage"));
            // The registry is asked twice, once for the emptiness check and once for the names,
            // and the list line is printed only when something is watched.
            if (!ctx.watchRegistry().subscriptions(sender).isEmpty()) {
                MessageUtil.sendRaw(sender, Lang.get("command.watch.currently-watching",
                        "names", String.join(", ", ctx.watchRegistry().subscriptions(sender))));
            }
            return;
        }
        // "off" is checked, in any case, before the name lookup, so a player with that name cannot
        // be toggled through this command.
        if ("off".equalsIgnoreCase(args[1])) {
            ctx.watchRegistry().unsubscribeAll(sender);
            MessageUtil.sendSuccess(sender, Lang.get("command.watch.stopped-all"));
            return;
        }
        ctx.withOfflinePlayer(sender, args[1], target -> {
            String name = CommandUtils.playerName(target);
            // A true result selects the started message and false selects the stopped message.
            if (ctx.watchRegistry().toggle(sender, target.getUniqueId(), name)) {
                MessageUtil.sendSuccess(sender, Lang.get("command.watch.started", "player", name));
            } else {
                MessageUtil.sendInfo(sender, Lang.get("command.watch.stopped", "player", name));
            }
        });
    }
}
