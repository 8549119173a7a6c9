/*
 * Assembles the system section from the metrics collector, configuration, the JVM runtime and the
 * update checker's last known state. Entries come in a fixed order: uptime, auto-push and
 * interval, auto-purge, history and kick settings, memory, then the update result. The update
 * result appears only when a checker instance exists. Order 700 puts this section after
 * reliability at 600.
 */
package de.velnovex.datasynchronization.status;

import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.StatusEntry;
import de.velnovex.datasynchronization.config.ConfigManager;
import de.velnovex.datasynchronization.integration.UpdateChecker;
import de.velnovex.datasynchronization.storage.StorageManager;
import de.velnovex.datasynchronization.translation.Lang;
import de.velnovex.datasynchronization.util.MetricsCollector;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * {@link StatusContributor} for system statistics: uptime, sync settings, auto-purge, and JVM
 * memory.
 */
@Singleton
@SuppressWarnings("ClassCanBeRecord")
public final class SystemStatusContributor implements StatusContributor {

    private final StorageManager storageManager;
    private final ConfigManager configManager;

    @Inject
    public SystemStatusContributor(StorageManager storageManager, ConfigManager configManager) {
        this.storageManager = storageManager;
        this.configManager = configManager;
    }

    @Override
    public String getSectionName() {
        return Lang.get("status.section.system");
    }

    @Override
    public int getOrder() {
        return 700;
    }

    @Override
    public List<StatusEntry> getStatusEntries(CommandSender sender) {
        MetricsCollector metrics = storageManager.getMetrics();
        List<StatusEntry> entries = new ArrayList<>();

        // Uptime
        entries.add(StatusEntry.info(Lang.get("status.system.uptime"), metrics.getFormattedUptime()));

        // Auto-push interval
        String syncInterval = configManager.getSyncMinutes() == -1
                ? Lang.get("status.system.sync-disabled")
                : Lang.get("status.system.sync-minutes", "minutes", configManager.getSyncMinutes());
        // The interval built just above treats only -1 as disabled; any other value, including 0,
        // is shown as a minute count.
        entries.add(StatusEntry.info(Lang.get("status.system.auto-push-sync"),
                Lang.get("status.system.auto-push-sync-value",
                        Map.of("auto-push", configManager.isAutoPushUpdates(), "interval", syncInterval))));

        // Auto-purge
        String autoPurgeLabel = Lang.get("status.system.auto-purge");
        // Enabled purge is OK and shows retention days plus the check interval in hours; disabled
        // is shown as INFO, not as a warning.
        StatusEntry purgeEntry = configManager.isAutoPurgeEnabled()
                ? StatusEntry.ok(autoPurgeLabel, Lang.get("status.system.auto-purge-enabled",
                Map.of("days", configManager.getAutoPurgeDays(), "hours", configManager.getAutoPurgeCheckHours())))
                : StatusEntry.info(autoPurgeLabel, Lang.get("status.state.disabled"));
        entries.add(purgeEntry);

        // History / kick settings
        String kickOnFail = configManager.isKickOnFailedSync() ? Lang.get("status.state.yes") : Lang.get("status.state.no");
        // Combines the per-player history limit with whether a failed sync kicks the player,
        // rendered as translated yes or no.
        entries.add(StatusEntry.info(Lang.get("status.system.history-kick"),
                Lang.get("status.system.history-kick-value",
                        Map.of("count", configManager.getMaxHistoryPerPlayer(), "kick", kickOnFail))));

        // JVM memory
        Runtime rt = Runtime.getRuntime();
        // Used memory is total heap minus free heap, in whole mebibytes by integer division: 512
        // MiB total and 200 MiB free give 312. Max is the JVM's heap limit, which can exceed the
        // currently allocated total.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMb = rt.maxMemory() / (1024 * 1024);
        entries.add(StatusEntry.info(Lang.get("status.system.jvm-memory"),
                Lang.get("status.system.jvm-memory-value", Map.of("used", usedMb, "max", maxMb))));

        // Version update status
        UpdateChecker checker = UpdateChecker.instance();
        // The checker comes from a static accessor and may be null, in which case no update line
        // is added.
        if (checker != null) {
            String label = Lang.get("status.system.update-checker");
            UpdateChecker.State s = checker.current();
            // A last-check time of 0 means no check has finished yet. The checks run in order, so
            // a stored error is reported as a warning and hides any available-update flag.
            if (s.lastCheckMillis() == 0L) {
                entries.add(StatusEntry.info(label, Lang.get("status.system.update-checking")));
            } else if (s.error() != null) {
                entries.add(StatusEntry.warning(label,
                        Lang.get("status.system.update-error", "error", s.error())));
            } else if (s.updateAvailable()) {
                // An available update is a warning naming the running and latest versions;
                // otherwise the entry is OK with the current version.
                entries.add(StatusEntry.warning(label,
                        Lang.get("status.system.update-available",
                                Map.of("current", checker.currentVersion(),
                                        "latest", s.latestVersion()))));
            } else {
                entries.add(StatusEntry.ok(label,
                        Lang.get("status.system.update-up-to-date", "version", checker.currentVersion())));
            }
        }

        return entries;
    }
}
