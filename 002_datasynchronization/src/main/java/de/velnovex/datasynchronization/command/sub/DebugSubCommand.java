/*
 * Renders runtime diagnostics for an admin command by choosing a topic from the second argument.
 * It prints the save-pipeline counters, session ownership details, the shard map, or all three
 * together as an overview. Each renderer reads live state through the shared CommandContext and
 * sends localized lines through Lang and MessageUtil. With --watch and a non-empty topic, the same
 * renderer runs again on a global repeating task every 40 ticks until the sender is unreachable,
 * the topic is unknown or the 300-second cap passes. The per-player session view looks up the
 * cluster owner asynchronously and moves back to the sender's scheduler context before it replies.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.pipeline.AsyncPipeline;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.scheduler.TaskWrapper;
import de.velnovex.datasynchronization.session.SessionOwnership;
import de.velnovex.datasynchronization.session.SessionOwnershipService;
import de.velnovex.datasynchronization.shard.ShardConfig;
import de.velnovex.datasynchronization.shard.ShardNode;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;

/**
 * {@code /datasync debug <topic> [target] [--watch]} — runtime introspection.
 *
 * <p>Topics:
 * <ul>
 *   <li>{@code pipeline} — save pipeline queue/throughput state.</li>
 *   <li>{@code sharding} — configured shard map.</li>
 *   <li>{@code session &lt;player&gt;} — local + cluster ownership for one player.</li>
 *   <li>{@code session} — local session summary only (no cluster I/O).</li>
 *   <li>no topic — short summary across all subsystems.</li>
 * </ul>
 *
 * <p>The {@code --watch} flag re-prints the selected topic every two seconds for
 * up to 5 minutes, repeating through a {@link FoliaScheduler} global-repeating task.
 */
public final class DebugSubCommand implements SubCommand {

        /**
         * Source of the storage manager, session manager and config manager that each renderer
         * reads when it runs.
         */
        private final CommandContext ctx;

        public DebugSubCommand(CommandContext ctx) {
                this.ctx = ctx;
        }

        @Override
        public String name() {
                return "debug";
        }

        /**
         * Upper bound on a watch in wall-clock seconds, checked against the elapsed value derived
         * from the run count. A watch therefore renders 150 times (at 2, 4 … 300 s) and stops on
         * the 151st run.
         */
        private static final int WATCH_MAX_SECONDS = 300;
        /**
         * Interval between watch runs in server ticks; at the 20 ticks per second assumed by the
         * elapsed formula this is two seconds.
         */
        private static final long WATCH_INTERVAL_TICKS = 40L;

        @Override
        public void execute(CommandSender sender, String[] args) {
                // The topic is args[1] lower-cased with Locale.ROOT, so matching does not depend
                // on the server locale. With no topic, the empty string selects the overview
                // branch below.
                String topic = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "";
                boolean watch = CommandUtils.hasFlag(args, "--watch");

                // Only a non-empty topic enters the repeating path; the overview always prints
                // once, even when --watch is given.
                if (watch && !topic.isEmpty()) {
                        startWatch(sender, topic, args);
                        return;
                }

                // Any other topic string, including a misspelling, gets the unknown-topic error
                // with the topic echoed back.
                switch (topic) {
                        case "pipeline" -> showPipeline(sender);
                        case "session"  -> showSession(sender, args);
                        case "sharding" -> showSharding(sender);
                        case ""         -> showOverview(sender);
                        default -> MessageUtil.sendError(sender,
                                Lang.get("command.debug.unknown-topic", "topic", topic));
                }
        }

        /**
         * Re-prints the topic every two seconds for up to 5 minutes. The tick counter
         * and the repeated task handle are per-invocation locals, so concurrent watches
         * from different senders do not share state.
         */
        private void startWatch(CommandSender sender, String topic, String[] args) {
                // The start message states the cap up front, using the same constant the tick
                // lambda enforces.
                MessageUtil.sendRaw(sender, Lang.get("command.debug.watch-starting",
                        Map.of("topic", topic, "seconds", WATCH_MAX_SECONDS)));

                /* Local per-invocation state — captured by the tick lambda below. */
                final long[] tickCount = new long[]{0L};
                /* We use a one-slot holder so the tick lambda can reference the handle
                 * it is installed into before it is assigned (needed to cancel itself). */
                final class TaskHolder {
                        /**
                         * Assigned once runGlobalRepeating returns and null until then, which is
                         * why every cancel below checks it first.
                         */
                        TaskWrapper task;
                }
                final TaskHolder taskHolder = new TaskHolder();
                // An initial delay of 0 renders the first output immediately, then once every
                // WATCH_INTERVAL_TICKS. The task ends only through one of the three cancel paths
                // inside the lambda.
                taskHolder.task = FoliaScheduler.runGlobalRepeating(() -> {
                        // Once the sender can no longer be reached, the watch cancels itself
                        // instead of rendering for nobody.
                        if (!CommandContext.canStillReach(sender)) {
                                if (taskHolder.task != null) taskHolder.task.cancel();
                                return;
                        }
                        /* One tick = 2 s (40 ticks @ 20 tps); convert to wall-time seconds. */
                        tickCount[0] += 1;
                        // Integer arithmetic: run n gives n * 40 / 20 = 2n seconds, so run 1
                        // reports 2 s and run 150 reports 300 s.
                        long elapsed = tickCount[0] * WATCH_INTERVAL_TICKS / 20;
                        // The comparison is strictly greater, so the 300-second run still renders,
                        // and run 151 (302 s) prints the stop message and cancels.
                        if (elapsed > WATCH_MAX_SECONDS) {
                                MessageUtil.sendRaw(sender, Lang.get("command.debug.watch-stopped",
                                        "seconds", WATCH_MAX_SECONDS));
                                if (taskHolder.task != null) taskHolder.task.cancel();
                                return;
                        }
                        MessageUtil.sendRaw(sender, Lang.get("command.debug.watch-tick",
                                "elapsed", elapsed));
                        /* Re-run the same renderer against the captured args. */
                        switch (topic) {
                                // These are the same renderers execute uses. The session topic
                                // reuses the original args, so a named player is resolved again on
                                // every run, including a fresh cluster query.
                                case "pipeline" -> showPipeline(sender);
                                case "session"  -> showSession(sender, args);
                                case "sharding" -> showSharding(sender);
                                // Reached for any topic execute would also reject; the error
                                // prints once and the task cancels itself on that first run.
                                default -> {
                                        MessageUtil.sendError(sender,
                                                Lang.get("command.debug.unknown-topic", "topic", topic));
                                        if (taskHolder.task != null) taskHolder.task.cancel();
                                }
                        }
                }, 0L, WATCH_INTERVAL_TICKS);
        }

        /**
         * Calls the three renderers in sequence. The synthetic two-element args make showSession
         * take its local-summary branch, so the overview never does a player lookup or cluster
         * query.
         */
        private void showOverview(CommandSender sender) {
                MessageUtil.sendRaw(sender, Lang.get("command.debug.overview-header"));
                showPipeline(sender);
                showSession(sender, new String[]{"debug", "session"});
                showSharding(sender);
        }

        private void showPipeline(CommandSender sender) {
                AsyncPipeline p = ctx.storageManager().getPipeline();
                int q = p.queuedSize();
                int run = p.runningSize();
                int max = p.maxQueueDepth();
                // Utilization is a percentage of the queue cap, e.g. 25 queued of 200 gives 12.5.
                // A cap of 0 yields 0.0 instead of the Infinity or NaN the double division would
                // produce.
                double util = max == 0 ? 0.0 : 100.0 * q / max;
                MessageUtil.sendRaw(sender, Lang.get("command.debug.pipeline-header"));
                // Utilization is formatted with Locale.ROOT to one decimal, so the decimal
                // separator is a dot whatever the server locale.
                MessageUtil.sendRaw(sender, Lang.get("command.debug.pipeline-queue", Map.of(
                        "queued", q, "max", max,
                        "utilization", String.format(Locale.ROOT, "%.1f", util))));
                MessageUtil.sendRaw(sender, Lang.get("command.debug.pipeline-running", Map.of(
                        "running", run, "workers", p.workerCount())));
                MessageUtil.sendRaw(sender, Lang.get("command.debug.pipeline-peak",
                        "peak", p.peakQueued()));
                // Any rejection at all switches to the warning line carrying the count; only zero
                // rejections prints the all-clear line.
                long rejections = p.rejectedCount();
                if (rejections > 0) {
                        MessageUtil.sendRaw(sender, Lang.get("command.debug.pipeline-rejected-warn",
                                "count", rejections));
                } else {
                        MessageUtil.sendRaw(sender, Lang.get("command.debug.pipeline-rejected-ok"));
                }
                MessageUtil.sendRaw(sender, Lang.get("command.debug.pipeline-coalesced",
                        "count", p.coalescedCount()));
        }

        /**
         * Prints the ownership backend settings and the local session count. It then shows either
         * one player's local and cluster ownership, when args[2] is present, or a list of at most
         * ten local sessions.
         */
        private void showSession(CommandSender sender, String[] args) {
                SessionOwnershipService svc = ctx.storageManager().getSessionOwnershipService();
                MessageUtil.sendRaw(sender, Lang.get("command.debug.session-header"));
                MessageUtil.sendRaw(sender, Lang.get("command.debug.session-backend", Map.of(
                        "backend", svc.backendType(),
                        "ttl", svc.ttlMillis(),
                        "heartbeat", svc.heartbeatIntervalMillis())));
                MessageUtil.sendRaw(sender, Lang.get("command.debug.session-local-count",
                        "count", ctx.sessionManager().localSessionCount()));
                // args[2] is the player name; without it, the local-only listing runs and no
                // cluster I/O happens.
                if (args.length >= 3) {
                        String playerArg = args[2];
                        ctx.withOfflinePlayer(sender, playerArg, target -> {
                                UUID uuid = target.getUniqueId();
                                // The local claim is read synchronously from this server's session
                                // manager; null means this server holds no claim, and "none" is
                                // printed.
                                SessionOwnership localOwn = ctx.sessionManager().currentLocal(uuid);
                                MessageUtil.sendRaw(sender, Lang.get("command.debug.session-local-claim",
                                        "claim", localOwn != null
                                                ? "token=" + localOwn.fencingToken() : "none"));
                                // The cluster lookup is asynchronous, and a whenComplete callback
                                // may run on whichever thread completes the future. That is why
                                // the reply goes through runFor before the sender is touched.
                                svc.currentOwner(uuid).whenComplete((remote, ex) ->
                                        /* Route back to the sender's own region before messaging. */
                                        FoliaScheduler.runFor(sender, () -> {
                                        // The sender may have left while the lookup was pending;
                                        // in that case the result is dropped without a message.
                                        if (!CommandContext.canStillReach(sender)) return;
                                        // There are three outcomes. A lookup failure shows the
                                        // exception message, a null owner means no server
                                        // currently owns the player, and otherwise the owning
                                        // server id and its fencing token are shown.
                                        if (ex != null) {
                                                MessageUtil.sendError(sender,
                                                        Lang.get("command.debug.session-owner-lookup-failed",
                                                                "error", ex.getMessage()));
                                        } else if (remote == null) {
                                                MessageUtil.sendRaw(sender,
                                                        Lang.get("command.debug.session-cluster-owner-none"));
                                        } else {
                                                MessageUtil.sendRaw(sender,
                                                        Lang.get("command.debug.session-cluster-owner", Map.of(
                                                                "server", remote.serverId(),
                                                                "token", remote.fencingToken())));
                                        }
                                }));
                        });
                } else {
                        /* Show all local sessions (limited to first 10). */
                        Map<UUID, SessionOwnership> snap = ctx.sessionManager().localSnapshot();
                        // An empty snapshot prints a single notice and returns before the loop.
                        if (snap.isEmpty()) {
                                MessageUtil.sendRaw(sender,
                                        Lang.get("command.debug.session-no-local"));
                                return;
                        }
                        int shown = 0;
                        for (Map.Entry<UUID, SessionOwnership> entry : snap.entrySet()) {
                                // The post-increment compares the count before this entry, so
                                // entries 1 to 10 print and the 11th triggers the "more" line with
                                // size minus 10. For example, 14 sessions print 10 entries and "4
                                // more", while exactly 10 prints all of them with no "more" line.
                                if (shown++ >= 10) {
                                        MessageUtil.sendRaw(sender, Lang.get("command.debug.session-more",
                                                "remaining", snap.size() - 10));
                                        break;
                                }
                                MessageUtil.sendRaw(sender, Lang.get("command.debug.session-entry", Map.of(
                                        "uuid", entry.getKey(),
                                        "token", entry.getValue().fencingToken())));
                        }
                }
        }

        /**
         * When sharding is off, only the storage method is shown; otherwise the shard count is
         * shown, followed by one line per configured node.
         */
        private void showSharding(CommandSender sender) {
                ShardConfig sc = ctx.configManager().getShardConfig();
                MessageUtil.sendRaw(sender, Lang.get("command.debug.sharding-header"));
                if (!sc.enabled()) {
                        MessageUtil.sendRaw(sender, Lang.get("command.debug.sharding-disabled",
                                "backend", ctx.configManager().getStorageMethod()));
                        return;
                }
                MessageUtil.sendRaw(sender, Lang.get("command.debug.sharding-enabled", Map.of(
                        "count", sc.shardCount(),
                        "backend", ctx.configManager().getStorageMethod())));
                for (ShardNode node : sc.nodes()) {
                        // A node without its own address is shown as <inherit>.
                        String addr = node.address() != null ? node.address() : "<inherit>";
                        MessageUtil.sendRaw(sender, Lang.get("command.debug.sharding-node", Map.of(
                                "id", node.id(),
                                "address", addr)));
                }
        }
}
