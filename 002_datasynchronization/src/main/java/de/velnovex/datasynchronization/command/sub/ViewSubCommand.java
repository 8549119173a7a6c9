/*
 * Opens inventory views for a player sender: the overview starting at page 1, or one player's
 * detail view. A named target is resolved through ctx.withOfflinePlayer, so the name need not
 * belong to an online player. Non-player senders get an error and a hint to use lookup instead.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ViewSubCommand implements SubCommand {

    private final CommandContext ctx;

    public ViewSubCommand(CommandContext ctx) { this.ctx = ctx; }

    @Override public String name() { return "view"; }

    /**
     * /datasync view                  -> opens the overview GUI (page 1)
     * /datasync view <player-name>    -> opens the detail GUI for that player
     */
    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof Player viewer) {
            if (args.length < 2) {
                ctx.viewListener().openOverviewAsync(viewer, 1);
                return;
            }
            // The detail view is opened from the resolver callback, using the resolved UUID and
            // the name from CommandUtils.playerName.
            ctx.withOfflinePlayer(sender, args[1], target -> {
                String name = CommandUtils.playerName(target);
                ctx.viewListener().openPlayerViewAsync(viewer, target.getUniqueId(), name);
            });
            return;
        }
        // This is reached only when the sender is not a player.
        MessageUtil.sendError(sender, Lang.get("command.view.requires-player"));
        MessageUtil.sendRaw(sender, Lang.get("command.view.use-lookup-hint"));
    }
}
