package de.velnovex.datasynchronization.util;

/**
 * Ring buffer of the last {@code capacity} durations; {@link #average()} is their mean. Older
 * samples are overwritten, so the average follows recent behaviour. Thread-safe: samples arrive
 * from storage workers and region threads concurrently.
 */
public final class TimingWindow {

    private final double[] samples;
    /** Next slot to write. */
    private int next;
    /** Number of held samples, at most samples.length; they fill slots 0..size-1. */
    private int size;

    public TimingWindow(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity must be >= 1, got " + capacity);
        this.samples = new double[capacity];
    }

    public synchronized void record(double value) {
        samples[next] = value;
        next = (next + 1) % samples.length;
        if (size < samples.length) size++;
    }

    /**
     * @return the mean of the held samples, or 0 when there are none
     */
    public synchronized double average() {
        if (size == 0) return 0.0;
        double total = 0.0;
        for (int i = 0; i < size; i++) total += samples[i];
        return total / size;
    }

    /** Drops all samples. */
    public synchronized void reset() {
        next = 0;
        size = 0;
    }
}
