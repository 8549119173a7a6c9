/*
 * Passes the confirm step of a view session to the view listener for player senders, and sends a
 * translated error to anyone else.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Confirms the pending apply of the sending player's view session.
 */
public final class ViewConfirmSubCommand implements SubCommand {

    private final CommandContext ctx;

    public ViewConfirmSubCommand(CommandContext ctx) { this.ctx = ctx; }

    @Override public String name() { return "view-confirm"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof Player viewer) {
            // Finding the pending apply and any checks on it are left entirely to the view
            // listener.
            ctx.viewListener().confirmApply(viewer);
        } else {
            MessageUtil.sendError(sender, Lang.get("command.view-confirm.requires-player"));
        }
    }
}
