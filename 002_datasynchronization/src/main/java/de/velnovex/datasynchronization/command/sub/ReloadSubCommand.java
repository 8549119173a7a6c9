/*
 * Implements the reload command, which reloads either all reload components or only those named in
 * a comma-separated --only list. The components are validated up front. It then calls the plugin's
 * reload, clears the status registry and the overview cache, audits the reloaded set and reports
 * success. Any exception thrown along the way is reported to the sender and logged.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.DataSynchronization;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.EnumSet;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code reload} and {@code reload --only <component,...>}. */
public final class ReloadSubCommand implements SubCommand {

    private final CommandContext ctx;

    public ReloadSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override public String name() { return "reload"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        String onlyRaw = CommandUtils.flagValue(args, "--only");
        EnumSet<DataSynchronization.ReloadComponent> components;
        // Without --only, every component is reloaded.
        if (onlyRaw == null) {
            components = EnumSet.allOf(DataSynchronization.ReloadComponent.class);
        } else {
            components = EnumSet.noneOf(DataSynchronization.ReloadComponent.class);
            for (String token : onlyRaw.split(",")) {
                // Blank entries, as in "a,,b" or a trailing comma, are skipped; names are matched
                // case-insensitively by upper-casing with Locale.ROOT before valueOf.
                token = token.trim();
                if (token.isEmpty()) continue;
                try {
                    components.add(DataSynchronization.ReloadComponent.valueOf(token.toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException e) {
                    MessageUtil.sendError(sender,
                            Lang.get("command.reload.unknown-component", "input", token));
                    return;
                }
            }
            // This is reached when --only held only blanks or commas, so the raw value is echoed
            // back.
            if (components.isEmpty()) {
                MessageUtil.sendError(sender, Lang.get("command.reload.unknown-component", "input", onlyRaw));
                return;
            }
        }
        try {
            ctx.dataSync().reload(components);
            // Both caches are cleared only after the reload call returned without throwing.
            ctx.statusRegistry().invalidate();
            ctx.viewManager().invalidateOverviewCache();
            StringBuilder details = new StringBuilder();
            // EnumSet iterates in declaration order, so the audit details list components in that
            // order whatever order the user typed them in.
            for (DataSynchronization.ReloadComponent c : components) {
                if (!details.isEmpty()) details.append(',');
                details.append(c.name().toLowerCase(Locale.ROOT));
            }
            ctx.auditLog().record("*", "*",
                    AuditEntry.Action.RELOAD,
                    sender instanceof Player ? sender.getName() : "console",
                    details.toString());
            MessageUtil.sendSuccess(sender, Lang.get("command.reload.success"));
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            MessageUtil.sendError(sender, Lang.get("command.reload.failed", "error", String.valueOf(e.getMessage())));
            ctx.logger().log(Level.WARNING, "Configuration reload failed", e);
        }
    }
}
