/*
 * Builds the performance section from the MetricsCollector held by StorageManager. It produces
 * three info entries: average save and load time, total saves and loads, and cache hit rate. The
 * values are only read, never reset, and every entry is info whatever the numbers are.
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
 * Reports aggregated metrics from
 * {@link de.velnovex.datasynchronization.util.MetricsCollector}: save +
 * load latencies, totals, and cache hit-rate.
 *
 * <p><b>Read-only:</b> snapshots metric counters; does not reset them.
 */
@Singleton
public final class PerformanceStatusContributor implements StatusContributor {

    private final StorageManager storageManager;

    @Inject
    public PerformanceStatusContributor(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override public String getSectionName() { return Lang.get("status.section.performance"); }
    @Override public int getOrder() { return 500; }

    @Override
    public List<StatusEntry> getStatusEntries(CommandSender sender) {
        MetricsCollector m = storageManager.getMetrics();
        List<StatusEntry> entries = new ArrayList<>();
        // %.0f rounds each average to a whole number, so 12.6 becomes "13". String.format uses the
        // default locale, so the separators can differ between servers.
        entries.add(StatusEntry.info(Lang.get("status.performance.avg-save-load"),
                Lang.get("status.performance.avg-save-load-value", Map.of(
                        "save", String.format("%.0f", m.getAvgSaveMs()),
                        "load", String.format("%.0f", m.getAvgLoadMs())))));
        entries.add(StatusEntry.info(Lang.get("status.performance.total"),
                Lang.get("status.performance.total-value", Map.of(
                        "saves", m.getTotalSaves(),
                        "loads", m.getTotalLoads()))));
        // The total is hits plus misses, so 90 hits and 10 misses give "total" 100. The rate is
        // taken from getCacheHitRate and shown with one decimal, not recomputed from these two
        // counts.
        long hits = m.getCacheHits();
        long misses = m.getCacheMisses();
        long totalOps = hits + misses;
        entries.add(StatusEntry.info(Lang.get("status.performance.cache-hit-rate"),
                Lang.get("status.performance.cache-hit-rate-value", Map.of(
                        "rate", String.format("%.1f", m.getCacheHitRate()),
                        "hits", hits,
                        "total", totalOps))));
        // A fresh list of exactly three entries is returned on every call.
        return entries;
    }
}
