/*
 * Runs a one-shot health report in a fixed order: a timed storage health check, then the
 * circuit-breaker state when the provider is a ResilientStorageProvider. It continues with
 * messaging health against the configured service type, cache statistics, and a list of
 * configuration smells. With --quiet, only the header, success and informational lines are
 * suppressed; failures, breaker warnings, messaging failures and smell lines are still sent. Every
 * check, including the storage health check, runs synchronously on the calling thread.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.storage.StorageProvider;
import de.velnovex.datasynchronization.storage.impl.ResilientStorageProvider;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * {@code /datasync doctor [--quiet]} — fast health/self-consistency check. Pings the
 * storage backend, reads the resilient-provider breaker state, validates the messaging
 * service, sanity-checks key config fields, and reports cache size.
 */
public final class DoctorSubCommand implements SubCommand {

        private final CommandContext ctx;

        public DoctorSubCommand(CommandContext ctx) {
                this.ctx = ctx;
        }

        @Override
        public String name() {
                return "doctor";
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
                boolean quiet = CommandUtils.hasFlag(args, "--quiet");
                boolean anyIssue = false;

                if (!quiet) {
                        MessageUtil.sendRaw(sender, Lang.get("command.doctor.header"));
                        MessageUtil.sendRaw(sender, Lang.get("command.doctor.hint"));
                }

                /* (a) Storage ping. */
                long storageStart = System.currentTimeMillis();
                // The timing covers only the healthCheck call, in wall-clock milliseconds. Any
                // exception counts as a failure, and its message is passed through
                // CommandUtils.safeMini before display.
                try {
                        ctx.storageManager().getStorageProvider().healthCheck();
                        long ms = System.currentTimeMillis() - storageStart;
                        if (!quiet) MessageUtil.sendRaw(sender, Lang.get("command.doctor.storage-ok", Map.of(
                                "backend", ctx.configManager().getStorageMethod(),
                                "ms", ms)));
                } catch (Exception e) {
                        anyIssue = true;
                        MessageUtil.sendRaw(sender, Lang.get("command.doctor.storage-fail", Map.of(
                                "backend", ctx.configManager().getStorageMethod(),
                                "error", CommandUtils.safeMini(e.getMessage()))));
                }

                /* (b) Resilient-provider breaker. */
                StorageProvider provider = ctx.storageManager().getStorageProvider();
                // Breaker data exists only on the resilient provider; any other provider skips
                // this section entirely and prints nothing, even without --quiet.
                if (provider instanceof ResilientStorageProvider resilient) {
                        if (resilient.isCircuitBreakerOpen()) {
                                anyIssue = true;
                                // The remaining time is shown in whole seconds by integer
                                // division; for example, 4500 ms shows 4.
                                MessageUtil.sendRaw(sender, Lang.get("command.doctor.breaker-open",
                                        "seconds", resilient.getCircuitBreakerRemainingMs() / 1000));
                        } else if (resilient.getConsecutiveFailures() > 0) {
                                // A closed breaker that still has consecutive failures counts as
                                // an issue and is always reported.
                                anyIssue = true;
                                MessageUtil.sendRaw(sender, Lang.get("command.doctor.breaker-warn",
                                        "count", resilient.getConsecutiveFailures()));
                        } else if (!quiet) {
                                MessageUtil.sendRaw(sender, Lang.get("command.doctor.breaker-ok"));
                        }
                }

                /* (c) Messaging health. */
                boolean msgHealthy = ctx.storageManager().getMessaging().isHealthy();
                String msgType = ctx.configManager().getMessagingService();
                // "none" prints ok or disabled depending on health and is never a failure. "auto"
                // prints ok when healthy but falls through to the failure branch when not. Any
                // other type is ok when healthy and a failure otherwise.
                if ("none".equals(msgType) || ("auto".equals(msgType) && msgHealthy)) {
                        if (!quiet) MessageUtil.sendRaw(sender,
                                Lang.get(msgHealthy ? "command.doctor.messaging-ok"
                                        : "command.doctor.messaging-disabled", "type", msgType));
                } else if (msgHealthy) {
                        if (!quiet) MessageUtil.sendRaw(sender,
                                Lang.get("command.doctor.messaging-ok", "type", msgType));
                } else {
                        anyIssue = true;
                        MessageUtil.sendRaw(sender,
                                Lang.get("command.doctor.messaging-fail", "type", msgType));
                }

                /* (d) Cache stats. */
                if (!quiet) MessageUtil.sendRaw(sender, Lang.get("command.doctor.cache", Map.of(
                        "type", ctx.configManager().getCacheType(),
                        "entries", ctx.storageManager().getCacheSize(),
                        "ttl", ctx.configManager().getCacheTtlMinutes())));

                /* (e) Config smells. */
                if (!quiet) MessageUtil.sendRaw(sender, Lang.get("command.doctor.smells-header"));
                // Counts the smell lines below; the header is suppressed by --quiet, but each
                // smell line prints regardless.
                int smells = 0;
                String storageMethod = ctx.configManager().getStorageMethod();
                // The password and username checks apply only to these three storage methods.
                boolean isRemoteStorage = storageMethod.equals("mariadb")
                        || storageMethod.equals("postgresql")
                        || storageMethod.equals("mongodb");
                if (isRemoteStorage
                        && (ctx.configManager().getDbPassword() == null
                                || ctx.configManager().getDbPassword().isEmpty())) {
                        MessageUtil.sendRaw(sender, Lang.get("command.doctor.smell-empty-password"));
                        smells++;
                }
                // The username comparison ignores case, so "ROOT" is reported as well.
                if (isRemoteStorage
                        && "root".equalsIgnoreCase(ctx.configManager().getDbUsername())) {
                        MessageUtil.sendRaw(sender, Lang.get("command.doctor.smell-root-user"));
                        smells++;
                }
                // An h2 backend combined with any messaging service other than "none" or "auto" is reported.
                if ("h2".equals(storageMethod) && !"none".equals(msgType) && !"auto".equals(msgType)) {
                        MessageUtil.sendRaw(sender,
                                Lang.get("command.doctor.smell-h2-messaging", "msg", msgType));
                        smells++;
                }
                String prefix = ctx.configManager().getTablePrefix();
                // A null prefix and an empty prefix are both reported.
                if (prefix == null || prefix.isEmpty()) {
                        MessageUtil.sendRaw(sender, Lang.get("command.doctor.smell-empty-prefix"));
                        smells++;
                }
                /* Pipeline worker count checked against the available processor count:
                 * fewer workers than cores, or more than eight per core, is reported. */
                int workers = ctx.configManager().getPipelineWorkers();
                // For example, with 4 cores, 3 workers is reported as low with 8 suggested, 33 or
                // more is reported as high, and 4 to 32 passes.
                int cores = Runtime.getRuntime().availableProcessors();
                if (workers < cores) {
                        MessageUtil.sendRaw(sender, Lang.get("command.doctor.smell-low-workers", Map.of(
                                "workers", workers,
                                "cores", cores,
                                "suggested", 2 * cores)));
                        smells++;
                } else if (workers > 8 * cores) {
                        MessageUtil.sendRaw(sender, Lang.get("command.doctor.smell-high-workers", Map.of(
                                "workers", workers,
                                "cores", cores)));
                        smells++;
                }
                // Any smell marks the run as having an issue; the all-clear line appears only with
                // zero smells and without --quiet.
                if (smells > 0) anyIssue = true;
                if (smells == 0 && !quiet) MessageUtil.sendRaw(sender,
                        Lang.get("command.doctor.smells-none"));
        }
}
