/*
 * Keeps the most recent frame durations in a fixed ring buffer with a running sum, so the average
 * costs O(1). Percentile queries sort a copy of the live window on each call. The healthy and
 * degraded checks compare the 95th percentile against two budgets, and a p95 between those budgets
 * is neither healthy nor degraded. Every public method synchronizes on the instance, so writers
 * and readers always see a consistent window.
 */
package en.antinimus.slib.api.boost;

import java.util.Arrays;

/**
 * Frame time samples are measured in nanoseconds and stored in a fixed-size
 * ring buffer. The monitor exposes average, percentile, healthy, and degraded
 * checks.
 */
public final class FrameMonitor {
    public static final int DEFAULT_WINDOW_SIZE = 120;

    /**
     * Budgets are in milliseconds and are compared against p95 only: at most 18 counts as healthy,
     * and above 28 counts as degraded.
     */
    public static final double DEFAULT_HEALTHY_BUDGET_MILLIS = 18.0;
    public static final double DEFAULT_DEGRADED_BUDGET_MILLIS = 28.0;

    private final int windowSize;
    private final double healthyBudgetMillis;
    private final double degradedBudgetMillis;

    /**
     * Ring storage: head is the next slot to write, and filled counts valid samples, up to
     * windowSize.
     */
    private final long[] samplesNanos;

    private int head = 0;
    private int filled = 0;

    private long lastFrameNanos = 0L;
    private long sumNanos = 0L;

    public FrameMonitor() {
        this(DEFAULT_WINDOW_SIZE, DEFAULT_HEALTHY_BUDGET_MILLIS, DEFAULT_DEGRADED_BUDGET_MILLIS);
    }

    public FrameMonitor(int windowSize, double healthyBudgetMillis, double degradedBudgetMillis) {
        // The window is never smaller than 16 samples; a request for 10 becomes 16.
        this.windowSize = Math.max(16, windowSize);
        this.samplesNanos = new long[this.windowSize];
        this.healthyBudgetMillis = healthyBudgetMillis;
        this.degradedBudgetMillis = degradedBudgetMillis;
    }

    /**
     * Record one frame sample measured in nanoseconds.
     *
     * @param frameNanos frame time in nanoseconds
     */
    public synchronized void recordFrameNanos(long frameNanos) {
        // Zero or negative samples are dropped entirely, so they affect neither the last frame nor
        // the window.
        if (frameNanos <= 0L) return;
        this.lastFrameNanos = frameNanos;

        // Filling phase: append, and grow both the count and the sum.
        if (filled < windowSize) {
            samplesNanos[head] = frameNanos;
            head = (head + 1) % windowSize;
            filled++;
            sumNanos += frameNanos;
            return;
        }

        // Once the buffer is full, head points at the oldest sample. Its value is subtracted from
        // the sum before it is overwritten.
        int evictIndex = head;
        sumNanos -= samplesNanos[evictIndex];

        samplesNanos[evictIndex] = frameNanos;
        head = (head + 1) % windowSize;
        sumNanos += frameNanos;
    }

    /**
     * @return last recorded frame time in milliseconds
     */
    public synchronized double lastFrameMillis() {
        return lastFrameNanos / 1_000_000.0;
    }

    /**
     * @return average frame time in milliseconds across the active window
     */
    public synchronized double averageFrameMillis() {
        if (filled == 0) return 0.0;
        return ((double) sumNanos / filled) / 1_000_000.0;
    }

    /**
     * @param percentile percentile from 0.0 to 1.0, eg 0.95 for p95
     * @return approximate percentile frame time in milliseconds
     */
    public synchronized double percentileMillis(double percentile) {
        // An empty window or an out-of-range percentile returns 0 instead of throwing.
        if (filled == 0 || percentile < 0.0 || percentile > 1.0) return 0.0;

        long[] copy = copySamples();
        Arrays.sort(copy);

        // Floor-based rank: with 120 samples, p95 gives floor(0.95 × 119) = 113, which is the
        // 114th smallest sample.
        int idx = (int) Math.floor(percentile * (copy.length - 1));
        idx = Math.min(copy.length - 1, idx);

        return copy[idx] / 1_000_000.0;
    }

    /**
     * @return true when p95 frame time is within the configured healthy budget
     */
    public synchronized boolean isFrameHealthy() {
        // An empty window counts as healthy.
        if (filled == 0) return true;
        return percentileMillis(0.95) <= healthyBudgetMillis;
    }

    /**
     * @return true when p95 frame time exceeds the configured degraded budget
     */
    public synchronized boolean isFrameDegraded() {
        // Needs at least 8 samples before a slow start can flag degradation.
        if (filled < 8) return false;
        return percentileMillis(0.95) > degradedBudgetMillis;
    }

    /**
     * The nested synchronized calls re-enter the same lock, so every value in the snapshot comes
     * from one window state. This costs three sorts.
     */
    public synchronized FrameStats stats() {
        return new FrameStats(
                lastFrameMillis(),
                averageFrameMillis(),
                percentileMillis(0.50),
                percentileMillis(0.95),
                percentileMillis(0.99),
                healthyBudgetMillis,
                degradedBudgetMillis,
                filled
        );
    }

    /**
     * The array is not cleared. Old values become unreachable because reads only cover the first
     * filled samples.
     */
    public synchronized void reset() {
        head = 0;
        filled = 0;
        lastFrameNanos = 0L;
        sumNanos = 0L;
    }

    private long[] copySamples() {
        long[] copy = new long[filled];
        // Index of the oldest sample. With a window of 120, filled 5 and head 5, it is 0. When the
        // buffer is full, it equals head.
        int start = (head - filled + windowSize) % windowSize;

        for (int i = 0; i < filled; i++) {
            copy[i] = samplesNanos[(start + i) % windowSize];
        }

        return copy;
    }

    /**
     * Immutable snapshot of one stats() call, in milliseconds, together with the budgets and
     * sample count it was judged against.
     */
    public static final class FrameStats {
        private final double lastFrameMillis;
        private final double averageFrameMillis;
        private final double p50Millis;
        private final double p95Millis;
        private final double p99Millis;
        private final double healthyBudgetMillis;
        private final double degradedBudgetMillis;
        private final int sampleCount;

        public FrameStats(
                double lastFrameMillis,
                double averageFrameMillis,
                double p50Millis,
                double p95Millis,
                double p99Millis,
                double healthyBudgetMillis,
                double degradedBudgetMillis,
                int sampleCount
        ) {
            this.lastFrameMillis = lastFrameMillis;
            this.averageFrameMillis = averageFrameMillis;
            this.p50Millis = p50Millis;
            this.p95Millis = p95Millis;
            this.p99Millis = p99Millis;
            this.healthyBudgetMillis = healthyBudgetMillis;
            this.degradedBudgetMillis = degradedBudgetMillis;
            this.sampleCount = sampleCount;
        }

        public double lastFrameMillis() {
            return lastFrameMillis;
        }

        public double averageFrameMillis() {
            return averageFrameMillis;
        }

        public double p50Millis() {
            return p50Millis;
        }

        public double p95Millis() {
            return p95Millis;
        }

        public double p99Millis() {
            return p99Millis;
        }

        public double healthyBudgetMillis() {
            return healthyBudgetMillis;
        }

        public double degradedBudgetMillis() {
            return degradedBudgetMillis;
        }

        public int sampleCount() {
            return sampleCount;
        }

        /**
         * The budgets are printed rounded to whole milliseconds, and the times to two decimals.
         */
        public String summary() {
            return String.format(
                    "Frame last=%.2fms avg=%.2fms p50=%.2fms p95=%.2fms p99=%.2fms healthy=%.0fms degraded=%.0fms samples=%d",
                    lastFrameMillis,
                    averageFrameMillis,
                    p50Millis,
                    p95Millis,
                    p99Millis,
                    healthyBudgetMillis,
                    degradedBudgetMillis,
                    sampleCount
            );
        }
    }
}
