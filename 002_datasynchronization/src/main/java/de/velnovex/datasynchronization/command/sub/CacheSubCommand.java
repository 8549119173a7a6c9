/*
 * Handles `cache info`, `cache clear` and `cache refresh`. `info` shows cache settings and the
 * entry count. `clear` either drops one player's entry straight away or, only after confirmation,
 * empties the whole cache. `refresh` forces a sync from storage and then broadcasts an update to
 * other servers. Each clear and refresh writes an audit entry whose actor is the player's name, or
 * "console" for a non-player sender.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CacheSubCommand implements SubCommand {

    private final CommandContext ctx;

    public CacheSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override public String name() { return "cache"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            MessageUtil.sendError(sender, Lang.get("command.cache.usage"));
            return;
        }
        // The sub-verb is matched case-insensitively; a missing or unknown sub-verb prints the
        // usage.
        switch (args[1].toLowerCase()) {
            case "info"    -> showInfo(sender);
            case "clear"   -> handleClear(sender, args);
            case "refresh" -> handleRefresh(sender, args);
            default        -> MessageUtil.sendError(sender, Lang.get("command.cache.usage"));
        }
    }

    /** {@code /datasync cache refresh <player>} */
    private void handleRefresh(CommandSender sender, String[] args) {
        if (args.length < 3) {
            MessageUtil.sendError(sender, Lang.get("command.cache.refresh-usage"));
            return;
        }
        // `withOfflinePlayer` resolves the name and runs the callback with the target.
        // `asyncThenMain` then waits for `forceSyncPlayer` and runs the result handler, sending
        // the trailing prefix with any failure.
        ctx.withOfflinePlayer(sender, args[2], target -> {
            String targetName = CommandUtils.playerName(target);
            // A null result means no stored data exists for the player.
            ctx.asyncThenMain(sender,
                    ctx.storageManager().forceSyncPlayer(target.getUniqueId()),
                    data -> {
                        // Publish an update notification so other servers in
                        // the cluster pull fresh data as well.
                        ctx.storageManager().getMessaging().publishUpdate(target.getUniqueId());
                        // Refreshes are logged under `CACHE_CLEAR`; the detail string is what
                        // separates them from plain clears.
                        ctx.auditLog().record(target.getUniqueId().toString(), targetName,
                                AuditEntry.Action.CACHE_CLEAR,
                                sender instanceof Player ? sender.getName() : "console",
                                "scope:player refresh cluster-broadcast");
                        MessageUtil.sendSuccess(sender, Lang.get(
                                data == null ? "command.cache.refresh-no-data"
                                             : "command.cache.refresh-success",
                                "player", targetName));
                    }, "Cache refresh failed: ");
        });
    }

    /**
     * Reads config and storage directly on each call; nothing is cached here.
     */
    private void showInfo(CommandSender sender) {
        MessageUtil.sendRaw(sender, Lang.get("command.cache.info-header"));
        MessageUtil.sendRaw(sender, Lang.get("command.cache.info-type",    "type",    ctx.configManager().getCacheType()));
        MessageUtil.sendRaw(sender, Lang.get("command.cache.info-ttl",     "minutes", ctx.configManager().getCacheTtlMinutes()));
        MessageUtil.sendRaw(sender, Lang.get("command.cache.info-entries", "count",   ctx.storageManager().getCacheSize()));
    }

    /**
     * "cache clear confirm" has args[2] equal to confirm, so it skips the player branch and clears
     * globally. "cache clear Steve confirm" takes the player branch, where the trailing confirm is
     * ignored.
     */
    private void handleClear(CommandSender sender, String[] args) {
        // Grammar:
        //   cache clear                       — global, requires confirm
        //   cache clear <player> [confirm]    — per-player, confirm optional
        //   cache clear confirm               — global
        if (args.length >= 3 && !"confirm".equalsIgnoreCase(args[2])) {
            // Per-player clears need no confirmation and only remove that UUID's cache entry.
            ctx.withOfflinePlayer(sender, args[2], target -> {
                ctx.storageManager().clearCache(target.getUniqueId());
                String targetName = CommandUtils.playerName(target);
                ctx.auditLog().record(target.getUniqueId().toString(), targetName,
                        AuditEntry.Action.CACHE_CLEAR, sender instanceof Player ? sender.getName() : "console", "scope:player");
                MessageUtil.sendSuccess(sender, Lang.get("command.cache.cleared-player", "player", targetName));
            });
            return;
        }
        // Only the last argument counts as confirmation. Plain "cache clear" has two args, so
        // `hasConfirm` is false and the prompt is shown instead.
        boolean hasConfirm = args.length >= 3 && "confirm".equalsIgnoreCase(args[args.length - 1]);
        // When `require` returns false, nothing is cleared or logged.
        if (!ctx.confirmations().require(sender, hasConfirm, "cache-clear-global", Lang.get("command.cache.confirm-prompt"))) {
            return;
        }
        ctx.storageManager().clearCache();
        // The wildcard in both the id and name fields marks a global clear in the audit log.
        ctx.auditLog().record("*", "*", AuditEntry.Action.CACHE_CLEAR, sender instanceof Player ? sender.getName() : "console", "scope:global");
        MessageUtil.sendSuccess(sender, Lang.get("command.cache.cleared-global"));
    }
}
