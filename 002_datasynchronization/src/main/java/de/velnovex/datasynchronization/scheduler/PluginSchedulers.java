/*
 * Runs the plugin's repeating async jobs through FoliaScheduler and keeps each returned
 * TaskWrapper in one list, so cancelAll can stop them together. start launches the cache-refresh,
 * auto-purge and pause-expiry jobs. Each is skipped when its config setting or its dependency is
 * absent. startUpdateChecker adds one more job when the caller asks for it. The purge and
 * pause-expiry jobs first ask the session ownership service for a named leader lease and do their
 * work only when it is granted. Purges fire a cancellable event for each player before deleting,
 * and a second event after the deletion succeeds.
 */
package de.velnovex.datasynchronization.scheduler;

import de.velnovex.datasynchronization.audit.AuditLog;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.data.PlayerDataService;
import de.velnovex.datasynchronization.storage.StorageManager;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginSchedulers {

    private final JavaPlugin plugin;
    private final StorageManager storageManager;
    /**
     * Copy-on-write list, so the loop in cancelAll is not disturbed by a concurrent add.
     */
    private final List<TaskWrapper> tasks = new CopyOnWriteArrayList<>();

    private final AuditLog auditLog;
    private final PlayerDataService playerDataService;

    /**
     * 600 ticks at 20 ticks per second is the 30-second sweep period.
     */
    private static final long PAUSE_SWEEP_INTERVAL_TICKS = 600L;

    public PluginSchedulers(JavaPlugin plugin, StorageManager storageManager, AuditLog auditLog,
                             PlayerDataService playerDataService) {
        this.plugin = plugin;
        this.storageManager = storageManager;
        this.auditLog = auditLog;
        this.playerDataService = playerDataService;
    }

    public void start(ConfigManager config) {
        startSyncScheduler(config);
        startAutoPurgeScheduler(config);
        startPauseExpirySweep(config);
    }

    public void cancelAll() {
        // Each cancel is isolated so that one throwing task does not leave the rest running; the
        // list is cleared afterwards so a later start begins empty.
        for (TaskWrapper task : tasks) {
            try {
                task.cancel();
            } catch (Throwable ignored) {
            }
        }
        tasks.clear();
    }

    private void startSyncScheduler(ConfigManager config) {
        int syncMinutes = config.getSyncMinutes();
        // Zero or negative minutes turns the refresh off entirely.
        if (syncMinutes <= 0) return;

        // Stagger picks run every 20 ticks (1s) and cycle through `slices`.
        // On each tick only the players whose `hashCode % slices == currentSlice`
        // get refreshed, so a full refresh of the whole online set takes
        // `syncMinutes * 60` seconds while no single tick does more than
        // roughly `onlineCount / slices` refresh calls.
        long sliceIntervalTicks = 20L;
        int slices = Math.max(1, syncMinutes * 60);
        // The one-element array gives the lambda a mutable counter, which only the repeating task
        // touches.
        final int[] tickHolder = {0};

        TaskWrapper task = FoliaScheduler.runAsyncRepeating(() -> {
            Collection<? extends Player> online = Bukkit.getOnlinePlayers();
            if (online.isEmpty()) {
                // The counter still advances while nobody is online, so the slice rotation keeps
                // its pace.
                tickHolder[0]++;
                return;
            }
            // floorMod keeps both the slice and each player's bucket in 0..slices-1 even for
            // negative values; e.g. with 300 slices a hash of -7 lands in bucket 293 and is
            // refreshed when the counter reaches 293 modulo 300.
            int slice = Math.floorMod(tickHolder[0]++, slices);
            for (Player player : online) {
                if (Math.floorMod(player.getUniqueId().hashCode(), slices) != slice) continue;
                // Fire-and-forget: a failure is only logged, and that player is tried again on its
                // slice's next turn.
                storageManager.forceSyncPlayer(player.getUniqueId())
                    .exceptionally(ex -> {
                        plugin.getLogger().warning("Scheduled cache refresh failed for "
                            + player.getName() + ": " + ex.getMessage());
                        return null;
                    });
            }
        }, sliceIntervalTicks, sliceIntervalTicks);

        tasks.add(task);
        plugin.getLogger().info("Sync scheduler started (staggered cache refresh every "
            + syncMinutes + " minute(s) across " + slices + " slice(s)).");
    }

    private void startAutoPurgeScheduler(ConfigManager config) {
        if (!config.isAutoPurgeEnabled()) return;

        int checkHours = config.getAutoPurgeCheckHours();
        int inactiveDays = config.getAutoPurgeDays();
        // Example: checkHours 24 gives 1,728,000 ticks between runs and a lease of 86,340,000 ms,
        // one minute shorter than the interval; the 60,000 ms floor applies when checkHours is 0.
        long ticks = checkHours * 3600L * 20L;
        long leaseTtlMillis = Math.max(60_000L, checkHours * 3_600_000L - 60_000L);

        TaskWrapper task = FoliaScheduler.runAsyncRepeating(() -> {
            // Every server runs this timer, but only a server granted the auto-purge lease goes on
            // to purge.
            storageManager.getSessionOwnershipService()
                .tryAcquireLeadership("auto-purge", leaseTtlMillis)
                .thenAccept(isLeader -> {
                    if (!isLeader) {
                        plugin.getLogger().fine(
                            "Auto-purge skipped this cycle — another server holds the leader lease.");
                        return;
                    }
                    runAutoPurgeCycle(inactiveDays);
                })
                .exceptionally(ex -> {
                    // Failures from the lease call or from the purge start are logged here instead
                    // of being lost in the future chain.
                    plugin.getLogger().warning("Auto-purge leadership check failed: " + ex.getMessage());
                    return null;
                });
        }, ticks, ticks);

        tasks.add(task);
        plugin.getLogger().info("Auto-purge scheduler started (checking every "
            + checkHours + "h, purging >" + inactiveDays + " days, leader-elected).");
    }

    public void startUpdateChecker(de.velnovex.datasynchronization.integration.UpdateChecker checker) {
        // The first check runs right away on the calling thread; the timer then repeats it every
        // 432,000 ticks.
        checker.check();
        long sixHoursTicks = 6L * 3600L * 20L;
        TaskWrapper task = FoliaScheduler.runAsyncRepeating(checker::check, sixHoursTicks, sixHoursTicks);
        tasks.add(task);
        plugin.getLogger().info("Update checker started (SpigotMC poll every 6h).");
    }

    private void runAutoPurgeCycle(int inactiveDays) {
        // The long cast keeps the product from overflowing int: 30 days is 2,592,000,000 ms, above
        // Integer.MAX_VALUE.
        long cutoff = System.currentTimeMillis() - (long) inactiveDays * 24L * 60L * 60L * 1000L;

        storageManager.findInactivePlayersSince(cutoff)
            .thenAccept(uuids -> {
                if (uuids.isEmpty()) return;
                plugin.getLogger().info("Auto-purge: Found " + uuids.size()
                    + " inactive player(s) (>" + inactiveDays + " days). Purging...");

                // One summary audit entry with wildcard player fields covers the whole batch, and
                // it is written before any single purge starts or is cancelled.
                auditLog.record("*", "*", de.velnovex.datasynchronization.audit.AuditEntry.Action.PURGE,
                    "auto-purge", "inactive>" + inactiveDays + "d count=" + uuids.size());

                // Purge events are fired from the global region thread, and a cancelled event
                // skips just that player.
                FoliaScheduler.runGlobal(() -> {
                    for (UUID uuid : uuids) {
                        de.velnovex.datasynchronization.api.event.PlayerDataPurgeEvent purgeEvent =
                            new de.velnovex.datasynchronization.api.event.PlayerDataPurgeEvent(
                                uuid, de.velnovex.datasynchronization.api.event.PurgeCause.AUTO_PURGE);
                        org.bukkit.Bukkit.getPluginManager().callEvent(purgeEvent);
                        if (purgeEvent.isCancelled()) continue;

                        // PlayerDataPurgedEvent fires only after the purge future completes
                        // successfully, off the main thread, since the event is asynchronous.
                        storageManager.purgePlayerData(uuid)
                            .thenAcceptAsync(v -> org.bukkit.Bukkit.getPluginManager().callEvent(
                                new de.velnovex.datasynchronization.api.event.PlayerDataPurgedEvent(
                                    uuid, de.velnovex.datasynchronization.api.event.PurgeCause.AUTO_PURGE)))
                            .exceptionally(ex -> {
                                // Reached when the purge itself or a listener of the purged event
                                // fails, since both sit upstream in this chain.
                                plugin.getLogger().warning("Auto-purge failed for " + uuid + ": " + ex.getMessage());
                                return null;
                            });
                    }
                });
            })
            .exceptionally(ex -> {
                // Covers a failed inactive-player lookup and anything thrown while scheduling the
                // batch.
                plugin.getLogger().warning("Auto-purge check failed: " + ex.getMessage());
                return null;
            });
    }

    private void startPauseExpirySweep(ConfigManager config) {
        // Without a player data service there is nothing to sweep, so no task is scheduled.
        if (playerDataService == null) return;
        // The 25-second lease is shorter than the 30-second sweep period.
        long leaseTtlMillis = 25_000L;
        TaskWrapper task = FoliaScheduler.runAsyncRepeating(() -> {
            storageManager.getSessionOwnershipService()
                .tryAcquireLeadership("pause-expiry", leaseTtlMillis)
                .thenAccept(isLeader -> {
                    if (!isLeader) return;
                    runPauseExpirySweep();
                })
                .exceptionally(ex -> {
                    // Logged only at fine level, since this check runs every 30 seconds.
                    plugin.getLogger().fine(() -> "Pause-expiry leadership check failed: " + ex.getMessage());
                    return null;
                });
        }, PAUSE_SWEEP_INTERVAL_TICKS, PAUSE_SWEEP_INTERVAL_TICKS);
        tasks.add(task);
        plugin.getLogger().info("Pause-expiry sweep started (every 30s, leader-elected).");
    }

    private void runPauseExpirySweep() {
        long now = System.currentTimeMillis();
        java.util.Map<java.util.UUID, de.velnovex.datasynchronization.data.PauseInfo> snapshot =
            new java.util.HashMap<>(playerDataService.getPausedPlayers());
        for (java.util.Map.Entry<java.util.UUID, de.velnovex.datasynchronization.data.PauseInfo> entry :
                snapshot.entrySet()) {
            if (!entry.getValue().isExpired(now)) continue;
            java.util.UUID uuid = entry.getKey();
            // A null result means the pause was already gone, so nothing is audited for it.
            de.velnovex.datasynchronization.data.PauseInfo lifted = playerDataService.resume(uuid);
            if (lifted == null) continue;
            String name = org.bukkit.Bukkit.getOfflinePlayer(uuid).getName();
            // When the server has no name for the player, the label falls back to the first eight
            // characters of the UUID.
            if (name == null) name = uuid.toString().substring(0, 8);
            // E.g. paused at 1,000,000 and expiring at 4,600,000 gives 3,600,000 ms, logged as
            // 3600s.
            long durationMs = lifted.expiresAtMillis() - lifted.pausedAtMillis();
            auditLog.record(uuid.toString(), name,
                de.velnovex.datasynchronization.audit.AuditEntry.Action.RESUME,
                "system:auto-resume", "cluster-sweep duration=" + (durationMs / 1000L)
                    + "s original-reason=" + lifted.reason());
        }
    }
}
