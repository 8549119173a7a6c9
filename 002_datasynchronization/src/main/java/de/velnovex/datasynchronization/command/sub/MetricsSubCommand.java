/*
 * Handles metrics. With --reset as the first argument, it clears the metrics collector and records
 * an audit entry. Otherwise it reads one SyncMetrics snapshot from the data-sync service and
 * prints one line per counter group.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.api.SyncMetrics;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /datasync metrics [--reset]}
 *
 * <p>Prints a snapshot of the {@link SyncMetrics} counters - saves, loads,
 * cache hits/misses, retries, pending operations, average latencies.
 * {@code --reset} resets the metrics collector and records an audit entry.</p>
 */
public final class MetricsSubCommand implements SubCommand {

    private final CommandContext ctx;

    public MetricsSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() { return "metrics"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // --reset is recognised only as args[1], compared case-insensitively; any other argument
        // is ignored and the metrics are shown.
        if (args.length >= 2 && "--reset".equalsIgnoreCase(args[1])) {
            ctx.metricsCollector().reset();
            // The reset is audited under the RELOAD action, with "*" as the target and a detail
            // string naming what was cleared.
            ctx.auditLog().record("*", "*", AuditEntry.Action.RELOAD,
                sender instanceof Player ? sender.getName() : "console",
                "metrics:reset (per-node counters + timing windows)");
            MessageUtil.sendSuccess(sender, Lang.get("command.metrics.reset"));
            return;
        }
        // Every line below reads from this one snapshot object, so all printed values come from a
        // single getMetrics call.
        SyncMetrics m = ctx.dataSync().getMetrics();
        MessageUtil.sendRaw(sender, Lang.get("command.metrics.header"));
        MessageUtil.sendRaw(sender, Lang.get("command.metrics.uptime", "value", m.formattedUptime()));
        MessageUtil.sendRaw(sender, Lang.get("command.metrics.saves",
            Map.of("count", m.totalSaves(), "failed", m.failedSaves())));
        MessageUtil.sendRaw(sender, Lang.get("command.metrics.loads",
            Map.of("count", m.totalLoads(), "failed", m.failedLoads())));
        // Average latencies are shown with two decimals and the cache hit rate with one; for
        // example, 3.14159 ms prints as 3.14.
        MessageUtil.sendRaw(sender, Lang.get("command.metrics.avg-save", "ms", String.format("%.2f", m.avgSaveMs())));
        MessageUtil.sendRaw(sender, Lang.get("command.metrics.avg-load", "ms", String.format("%.2f", m.avgLoadMs())));
        MessageUtil.sendRaw(sender, Lang.get("command.metrics.cache-hits",
            Map.of("hits", m.cacheHits(), "misses", m.cacheMisses(), "rate", String.format("%.1f", m.cacheHitRate()))));
        MessageUtil.sendRaw(sender, Lang.get("command.metrics.retries", "count", m.retryCount()));
        MessageUtil.sendRaw(sender, Lang.get("command.metrics.pending", "count", m.pendingOps()));
    }
}
