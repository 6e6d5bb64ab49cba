/*
 * Tracks count, sum, min and max of nanosecond durations and answers rank-based quantiles in
 * seconds, either exactly from a stored array or approximately from a LogHistogram. An instance
 * starts in one mode; toHistogram moves the exact data into a histogram once and for good, and
 * merge switches the receiver when the other side already uses one. summary and p50p95p99 sort the
 * array in place before seconds reads from it, so seconds relies on being called after that sort.
 */
package de.cybelio.pruefstand.run.stats;

import java.util.Arrays;

/**
 * p50/p95/p99, min, max, mean. Exakt bis zum Wechsel per toHistogram, danach
 * LogHistogram. Rang-basiert: Rang = ceil(N*p), mindestens das kleinste Element.
 */
final class Percentiles {

    private static final double NANOS = 1_000_000_000.0;

    private long[] data;
    private int size;
    private LogHistogram histogram;

    private long count;
    private long min = Long.MAX_VALUE;
    private long max;
    private long sum;

    private Percentiles(LogHistogram histogram) {
        this.histogram = histogram;
        // Exact mode owns the array; in histogram mode data stays null, so histogram being
        // non-null is the mode flag.
        this.data = histogram == null ? new long[16] : null;
    }

    static Percentiles exact() {
        return new Percentiles(null);
    }

    static Percentiles histogram() {
        return new Percentiles(new LogHistogram());
    }

    long count() {
        return count;
    }

    void add(long nanos) {
        // Negative durations are stored as 0, so every kept value is at least the initial max of
        // 0.
        long value = Math.max(0, nanos);
        count++;
        sum += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
        if (histogram != null) {
            histogram.add(value);
            return;
        }
        if (size == data.length) {
            // Grows by half plus 16, e.g. from 16 to 40 slots.
            data = Arrays.copyOf(data, size + (size >> 1) + 16);
        }
        data[size++] = value;
    }

    /** Wechselgrenze: ab jetzt nur noch das Histogramm. */
    void toHistogram() {
        if (histogram != null) {
            return;
        }
        LogHistogram h = new LogHistogram();
        for (int i = 0; i < size; i++) {
            h.add(data[i]);
        }
        histogram = h;
        data = null;
        size = 0;
    }

    void merge(Percentiles other) {
        // An empty other has nothing to add, only its initial min of Long.MAX_VALUE.
        if (other.count == 0) {
            return;
        }
        // Fuehrt die andere Seite ein Histogramm, wechselt auch der Empfaenger.
        if (histogram == null && other.histogram != null) {
            toHistogram();
        }
        if (histogram != null) {
            if (other.histogram != null) {
                histogram.merge(other.histogram);
            } else {
                for (int i = 0; i < other.size; i++) {
                    histogram.add(other.data[i]);
                }
            }
        } else {
            if (size + other.size > data.length) {
                data = Arrays.copyOf(data, size + other.size);
            }
            System.arraycopy(other.data, 0, data, size, other.size);
            size += other.size;
        }
        count += other.count;
        sum += other.sum;
        min = Math.min(min, other.min);
        max = Math.max(max, other.max);
    }

    Percentiles copy() {
        Percentiles copy = new Percentiles(histogram == null ? null : histogram.copy());
        if (histogram == null) {
            // The copy's array is trimmed to size, so sorting it in summary leaves this instance's
            // array untouched.
            copy.data = Arrays.copyOf(data, size);
            copy.size = size;
        }
        copy.count = count;
        copy.min = min;
        copy.max = max;
        copy.sum = sum;
        return copy;
    }

    DurationSummary summary() {
        if (count == 0) {
            return new DurationSummary(0, 0, 0, 0, 0, 0, 0);
        }
        if (histogram == null) {
            Arrays.sort(data, 0, size);
        }
        return new DurationSummary(count, min / NANOS, seconds(0.50), seconds(0.95), seconds(0.99), max / NANOS,
                (double) sum / count / NANOS);
    }

    /** p50, p95, p99 in Sekunden – fuer den Verlauf (eine Sortierung). */
    double[] p50p95p99() {
        if (count == 0) {
            return new double[] {0, 0, 0};
        }
        if (histogram == null) {
            Arrays.sort(data, 0, size);
        }
        return new double[] {seconds(0.50), seconds(0.95), seconds(0.99)};
    }

    private double seconds(double p) {
        // The 1e-9 keeps floating-point noise from bumping the rank: p95 of 100 values is rank 95,
        // array index 94; with 3 values p50 is rank ceil(1.5) = 2, the middle one.
        long rank = Math.max(1, (long) Math.ceil(p * count - 1e-9));
        // A single 1000 ns sample in histogram mode reads as bucket value 1003 ns, and the clamp
        // below brings it back to 1000.
        long value = histogram == null ? data[(int) rank - 1] : histogram.valueAtRank(rank);
        // Exakte Grenzen statt Bucket-Repraesentanten an den Raendern.
        return Math.min(max, Math.max(min, value)) / NANOS;
    }
}
