/*
 * Save, load, cache and retry counts and averages, plus uptime in milliseconds and as formatted
 * text.
 */
package de.velnovex.datasynchronization.api;

public record SyncMetrics(
    long totalSaves,
    long totalLoads,
    long failedSaves,
    long failedLoads,
    long cacheHits,
    long cacheMisses,
    double cacheHitRate,
    double avgSaveMs,
    double avgLoadMs,
    long retryCount,
    long pendingOps,
    long uptimeMs,
    String formattedUptime
) {}
