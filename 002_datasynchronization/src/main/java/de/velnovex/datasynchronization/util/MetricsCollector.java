/*
 * Thread-safe counters and averages for storage saves and loads, cache lookups, failures, retries
 * and in-flight operations. The record methods bump LongAdder counters, whose sums are read only
 * when a getter asks. Pending operations use an AtomicLong because that value goes both up and
 * down. Save and load durations also go into a TimingWindow of size 100, whose average the getAvg
 * methods report. reset zeroes every counter and window, but the start time is final, so uptime
 * keeps counting.
 */
package de.velnovex.datasynchronization.util;

import jakarta.inject.Singleton;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

@Singleton
public final class MetricsCollector {

    /**
     * Passed as the size of both timing windows.
     */
    private static final int TIMING_WINDOW = 100;

    private final long startTime = System.currentTimeMillis();

    private final LongAdder saveCount = new LongAdder();
    private final LongAdder loadCount = new LongAdder();
    private final LongAdder cacheHits = new LongAdder();
    private final LongAdder cacheMisses = new LongAdder();
    private final LongAdder failedSaves = new LongAdder();
    private final LongAdder failedLoads = new LongAdder();
    private final LongAdder retryCount = new LongAdder();

    /**
     * A current level rather than a total, so each incrementPending needs a matching
     * decrementPending.
     */
    private final AtomicLong pendingOps = new AtomicLong(0);

    private final TimingWindow saveTiming = new TimingWindow(TIMING_WINDOW);
    private final TimingWindow loadTiming = new TimingWindow(TIMING_WINDOW);

    public void recordSave(long durationMs) {
        saveCount.increment();
        saveTiming.record(durationMs);
    }

    public void recordLoad(long durationMs) {
        loadCount.increment();
        loadTiming.record(durationMs);
    }

    public void recordCacheHit() {
        cacheHits.increment();
    }

    public void recordCacheMiss() {
        cacheMisses.increment();
    }

    public void recordFailedSave() {
        failedSaves.increment();
    }

    public void recordFailedLoad() {
        failedLoads.increment();
    }

    public void recordRetry() {
        retryCount.increment();
    }

    public void incrementPending() {
        pendingOps.incrementAndGet();
    }

    public void decrementPending() {
        pendingOps.decrementAndGet();
    }

    public long getTotalSaves() {
        return saveCount.sum();
    }

    public long getTotalLoads() {
        return loadCount.sum();
    }

    public long getCacheHits() {
        return cacheHits.sum();
    }

    public long getCacheMisses() {
        return cacheMisses.sum();
    }

    public long getFailedSaves() {
        return failedSaves.sum();
    }

    public long getFailedLoads() {
        return failedLoads.sum();
    }

    public long getRetryCount() {
        return retryCount.sum();
    }

    public long getPendingOps() {
        return pendingOps.get();
    }

    public double getCacheHitRate() {
        long hits = cacheHits.sum();
        long total = hits + cacheMisses.sum();
        // Returns a percentage, not a fraction: 3 hits and 1 miss give 300.0 / 4 = 75.0. With no
        // lookups at all it returns 0.0 instead of dividing by zero.
        return total == 0 ? 0.0 : hits * 100.0 / total;
    }

    public double getAvgSaveMs() {
        return saveTiming.average();
    }

    public double getAvgLoadMs() {
        return loadTiming.average();
    }

    public long getUptimeMs() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * For example, 90,061,000 ms gives 90061 s, 1501 min, 25 h and 1 day, so the result is "1d 1h
     * 1m". The seconds are dropped once the uptime reaches an hour.
     */
    public String getFormattedUptime() {
        long ms = getUptimeMs();
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return days + "d " + (hours % 24) + "h " + (minutes % 60) + "m";
        } else if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else {
            // Under an hour, 125,000 ms gives "2m 5s".
            return minutes + "m " + (seconds % 60) + "s";
        }
    }

    public void reset() {
        saveCount.reset();
        loadCount.reset();
        cacheHits.reset();
        cacheMisses.reset();
        failedSaves.reset();
        failedLoads.reset();
        retryCount.reset();
        // Set to zero rather than counted down, so any operations still in flight are no longer
        // counted.
        pendingOps.set(0);
        saveTiming.reset();
        loadTiming.reset();
    }
}
