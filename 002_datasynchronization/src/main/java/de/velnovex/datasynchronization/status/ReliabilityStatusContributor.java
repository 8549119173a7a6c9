/*
 * Derives reliability figures from the storage manager's metrics collector: failed saves and
 * loads, retries and pending operations, and an overall success rate. Any failure at all sets the
 * first entry to ERROR. The success rate is graded OK at 99 percent or above, WARNING from 95, and
 * ERROR below that. Order 600 places it after the pipeline section.
 */
package de.velnovex.datasynchronization.status;

import de.velnovex.datasynchronization.api.module.StatusContributor;
import de.velnovex.datasynchronization.api.module.StatusEntry;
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
 * {@link StatusContributor} for reliability metrics: failed operations, retry counts, pending
 * operations, and success-rate percentage.
 */
@Singleton
@SuppressWarnings("ClassCanBeRecord")
public final class ReliabilityStatusContributor implements StatusContributor {

    private final StorageManager storageManager;

    @Inject
    public ReliabilityStatusContributor(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    public String getSectionName() {
        return Lang.get("status.section.reliability");
    }

    @Override
    public int getOrder() {
        return 600;
    }

    @Override
    public List<StatusEntry> getStatusEntries(CommandSender sender) {
        MetricsCollector metrics = storageManager.getMetrics();
        List<StatusEntry> entries = new ArrayList<>();

        long failedSaves = metrics.getFailedSaves();
        long failedLoads = metrics.getFailedLoads();
        // This combined count sets the failure entry's level and also forms the success-rate
        // numerator below, so saves and loads weigh equally.
        long totalFailed = failedSaves + failedLoads;

        StatusEntry.StatusLevel failLevel = totalFailed > 0
                ? StatusEntry.StatusLevel.ERROR : StatusEntry.StatusLevel.OK;

        entries.add(new StatusEntry(
                Lang.get("status.reliability.failed"),
                Lang.get("status.reliability.failed-value",
                        Map.of("saves", failedSaves, "loads", failedLoads)),
                failLevel));

        // Retries & pending (informational)
        entries.add(StatusEntry.info(
                Lang.get("status.reliability.retries-pending"),
                Lang.get("status.reliability.retries-pending-value",
                        Map.of("retries", metrics.getRetryCount(), "pending", metrics.getPendingOps()))));

        // Success rate — global percentage over all ops
        long totalSaves = metrics.getTotalSaves();
        long totalLoads = metrics.getTotalLoads();
        long totalAttempts = totalSaves + totalLoads;
        // With no saves or loads recorded, the rate entry is left out instead of dividing by zero,
        // so the section then has two entries.
        if (totalAttempts > 0) {
            // Multiplying by 100.0 forces floating-point division: 1000 attempts with 12 failed
            // give 98.8, which is below 99 but at least 95, so WARNING.
            double successRate = (totalAttempts - totalFailed) * 100.0 / totalAttempts;
            StatusEntry.StatusLevel rateLevel = successRate >= 99
                    ? StatusEntry.StatusLevel.OK
                    : successRate >= 95 ? StatusEntry.StatusLevel.WARNING : StatusEntry.StatusLevel.ERROR;
            // The rate is preformatted to two decimals, such as 98.80, while ok and total are
            // passed as raw longs.
            entries.add(new StatusEntry(
                    Lang.get("status.reliability.success-rate"),
                    Lang.get("status.reliability.success-rate-value",
                            Map.of("rate", String.format("%.2f", successRate),
                                    "ok", totalAttempts - totalFailed,
                                    "total", totalAttempts)),
                    rateLevel));
        }

        return entries;
    }
}
