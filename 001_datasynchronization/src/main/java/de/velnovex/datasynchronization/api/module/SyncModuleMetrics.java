package de.velnovex.datasynchronization.api.module;

/**
 * Immutable snapshot of capture/apply counters and timings for one {@code SyncModule}.
 *
 * @param avgCaptureMs mean capture duration in milliseconds
 * @param avgApplyMs   mean apply duration in milliseconds
 */
public record SyncModuleMetrics(
        String moduleId,
        long captureCount,
        long applyCount,
        long captureErrors,
        long applyErrors,
        double avgCaptureMs,
        double avgApplyMs
) {
}
