package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import org.bukkit.command.CommandSender;

/**
 * {@code /datasync status [--section <text>]} — renders the sections of every registered
 * status contributor, optionally only those whose name contains {@code <text>}.
 *
 * <p>Filtering, the header and the 5-second cache live in
 * {@link de.velnovex.datasynchronization.status.StatusContributorRegistry#renderStatus}.
 */
public final class StatusSubCommand implements SubCommand {

    private final CommandContext ctx;

    public StatusSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() { return "status"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Several words are joined, so "--section circuit breaker" matches a section named
        // "Circuit breaker".
        String section = CommandUtils.multiTokenFlagValue(args, "--section");
        // A trailing --section without text would otherwise silently show everything.
        if (section == null && CommandUtils.hasFlag(args, "--section")) {
            MessageUtil.sendError(sender, Lang.get("command.status.usage"));
            return;
        }
        ctx.statusRegistry().renderStatus(sender, section);
    }
}
