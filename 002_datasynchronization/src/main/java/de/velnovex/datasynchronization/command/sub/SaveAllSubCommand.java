/*
 * Saves online players, optionally narrowed by a name regex, and reports once every save has
 * finished. execute schedules one capture per matching player on that player's entity thread and
 * bridges each save into its own future. An atomic counter tracks finished saves, and a repeating
 * global task reports progress for large runs. allOf over the same futures list drives the final
 * cleanup, the audit entry and the summary.
 */
package de.velnovex.datasynchronization.command.sub;

import de.velnovex.datasynchronization.api.event.SaveCause;
import de.velnovex.datasynchronization.audit.AuditEntry;
import de.velnovex.datasynchronization.command.CommandContext;
import de.velnovex.datasynchronization.command.CommandUtils;
import de.velnovex.datasynchronization.scheduler.FoliaScheduler;
import de.velnovex.datasynchronization.scheduler.TaskWrapper;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /sync saveall [--filter <regex>]}.
 *
 * <p>Saves all online players, optionally only those whose name matches
 * the case-insensitive filter.
 *
 * <p>Capture runs on each player's entity thread; the saves fan out
 * in parallel and the command tracks completion via {@code allOf}.
 *
 * <p>Progress: once {@code total} reaches the configured progress
 * threshold, a {@link net.kyori.adventure.bossbar.BossBar} is shown to
 * {@link Player} senders; other senders get periodic chat progress lines.
 */
public final class SaveAllSubCommand implements SubCommand {

    private final CommandContext ctx;

    public SaveAllSubCommand(CommandContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String name() {
        return "saveall";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // With nobody online the command stops before the filter is even parsed.
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        if (online.isEmpty()) {
            MessageUtil.sendInfo(sender, Lang.get("command.saveall.none-online"));
            return;
        }
        // Parse --filter <regex>.
        String filterRaw = CommandUtils.flagValue(args, "--filter");
        Pattern namePattern = null;
        if (filterRaw != null) {
            try {
                // An invalid pattern ends the command with the regex error description before any
                // save is scheduled.
                namePattern = Pattern.compile(filterRaw, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                MessageUtil.sendError(sender, Lang.get("command.saveall.invalid-filter",
                        Map.of("input", filterRaw, "error", e.getDescription())));
                return;
            }
        }
        final Pattern filter = namePattern; // captured in lambda below

        List<CompletableFuture<?>> futures = new ArrayList<>(online.size());
        int scheduled = 0;
        for (Player player : online) {
            // Matching uses find(), so the pattern can hit anywhere in the name: filter ab matches
            // Crabby as well as Abe.
            if (filter != null && !filter.matcher(player.getName()).find()) continue;
            // perPlayer is completed from the entity thread. It normally completes when the inner
            // save future finishes, or at once with success when saveWithSession returns null. If
            // capture throws, it completes exceptionally.
            CompletableFuture<Void> perPlayer = new CompletableFuture<>();
            FoliaScheduler.runOnEntity(player, () -> {
                try {
                    CompletableFuture<?> inner = ctx.playerDataService()
                            .saveWithSession(player, SaveCause.SAVE_ALL, "saveall");
                    if (inner == null) {
                        perPlayer.complete(null);
                        return;
                    }
                    inner.whenComplete((v, ex) -> {
                        if (ex != null) perPlayer.completeExceptionally(ex);
                        else perPlayer.complete(null);
                    });
                } catch (Exception e) {
                    perPlayer.completeExceptionally(e);
                    // The capture error is also reported to the sender through runFor, scheduled
                    // for the sender rather than on the player's thread.
                    FoliaScheduler.runFor(sender, () ->
                            MessageUtil.sendError(sender, Lang.get("command.saveall.capture-failed",
                                    Map.of("player", player.getName(), "error", String.valueOf(e.getMessage())))));
                }
            });
            futures.add(perPlayer);
            scheduled++;
        }

        // An empty list here means the filter matched none of the online players.
        if (futures.isEmpty()) {
            MessageUtil.sendInfo(sender, Lang.get("command.saveall.none-scheduled"));
            return;
        }

        // scheduled and total both count the futures added in the loop, so they are equal.
        final int total = futures.size();
        MessageUtil.sendInfo(sender, Lang.get("command.saveall.starting", "count", scheduled));

        final AtomicInteger completed = new AtomicInteger();
        for (CompletableFuture<?> f : futures) {
            // Counts every finished save, successful or failed; the progress task reads this
            // counter.
            f.whenComplete((v, ex) -> completed.incrementAndGet());
        }

        // Show a BossBar to Player senders once total reaches the
        // threshold; other senders get chat progress lines instead.
        BossBar bar = null;
        // The bar needs both a player sender and total at or above the progress threshold. Below
        // the threshold no progress task is created either.
        if (sender instanceof Player p && total >= ctx.tunables().progressThreshold()) {
            bar = BossBar.bossBar(Component.text(Lang.get("command.saveall.bossbar",
                            Map.of("done", 0, "total", total))),
                    0f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
            ctx.messenger().showBossBar(p, bar);
        }
        final BossBar finalBar = bar;

        // Progress tick every 40 ticks. The reference is held in an
        // effectively-final slot so the completion lambda can cancel it.
        final TaskWrapper progressTask = (total >= ctx.tunables().progressThreshold())
                ? FoliaScheduler.runGlobalRepeating(() -> {
            // Skip the update while the sender can't be reached; the
            // aggregate's whenComplete still hides the bossbar.
            if (!CommandContext.canStillReach(sender)) return;
            int done = completed.get();
            if (done >= total) return; // completion lambda owns the final line
            if (finalBar != null) {
                // Progress is done over total; for example, 50 of 200 finished sets the bar to
                // 0.25.
                finalBar.progress(Math.min(1f, (float) done / total));
                finalBar.name(Component.text(Lang.get("command.saveall.bossbar",
                        Map.of("done", done, "total", total))));
            } else {
                MessageUtil.sendRaw(sender, Lang.get("command.saveall.progress",
                        Map.of("done", done, "total", total)));
            }
        }, 40L, 40L)
                : null;

        // allOf finishes once every per-player future has, failures included, and whenComplete
        // runs either way. The handler then moves to the sender's context through runFor.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .whenComplete((v, ex) -> FoliaScheduler.runFor(sender, () -> {
                    // Cancelling the task and hiding the bar happen before the reach check, so
                    // they run even if the sender is gone.
                    if (progressTask != null) progressTask.cancel();
                    if (finalBar != null && sender instanceof Player p) {
                        ctx.messenger().hideBossBar(p, finalBar);
                    }
                    if (!CommandContext.canStillReach(sender)) return;
                    int ok = 0, failed = 0;
                    // Failures are counted per future via isCompletedExceptionally. The audit
                    // entry uses * for the player fields because it covers the whole run.
                    for (CompletableFuture<?> f : futures) {
                        if (f.isCompletedExceptionally()) failed++;
                        else ok++;
                    }
                    ctx.auditLog().record("*", "*", AuditEntry.Action.SAVE,
                            sender instanceof Player ? sender.getName() : "console",
                            "saveall ok=" + ok + " failed=" + failed + " total=" + total);
                    if (failed == 0) {
                        MessageUtil.sendSuccess(sender, Lang.get("command.saveall.success", "count", ok));
                    } else {
                        MessageUtil.sendError(sender, Lang.get("command.saveall.partial",
                                Map.of("ok", ok, "total", total, "failed", failed)));
                    }
                }));
    }
}
