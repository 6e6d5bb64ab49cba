/*
 * Counts non-negative nanosecond values in geometric buckets whose bounds grow by 1 percent, so
 * memory follows the value range rather than the sample count; valueAtRank turns a rank back into
 * a bucket value by walking the cumulative counts.
 */
package de.cybelio.pruefstand.run.stats;

import java.util.Arrays;

/**
 * Logarithmische Buckets mit Breitenfaktor 1,01. Werte in Nanosekunden.
 */
final class LogHistogram {

    /** Breitenfaktor zwischen zwei Buckets. */
    private static final double GAMMA = 1.01;
    private static final double LN_GAMMA = Math.log(GAMMA);

    private long[] counts = new long[64];
    private long total;

    void add(long value) {
        int i = indexOf(value);
        if (i >= counts.length) {
            // Grows at least to the needed index; positive long values map to indices below 4400,
            // so the array stays small.
            counts = Arrays.copyOf(counts, Math.max(i + 1, counts.length * 2));
        }
        counts[i]++;
        total++;
    }

    void merge(LogHistogram other) {
        if (other.counts.length > counts.length) {
            counts = Arrays.copyOf(counts, other.counts.length);
        }
        for (int i = 0; i < other.counts.length; i++) {
            counts[i] += other.counts[i];
        }
        total += other.total;
    }

    LogHistogram copy() {
        LogHistogram copy = new LogHistogram();
        copy.counts = counts.clone();
        copy.total = total;
        return copy;
    }

    /** Repraesentativwert der Rang-Position (1-basiert), ab 1 aufwaerts. */
    long valueAtRank(long rank) {
        long seen = 0;
        for (int i = 0; i < counts.length; i++) {
            seen += counts[i];
            if (seen >= rank) {
                return representative(i);
            }
        }
        // Only reached when the rank exceeds the total count.
        return representative(counts.length - 1);
    }

    private static int indexOf(long value) {
        if (value <= 1) {
            return 0;
        }
        // Bucket i holds values in (1.01^(i-1), 1.01^i]; for 1000 ns, ln(1000)/ln(1.01) is about
        // 694.2, giving bucket 695.
        return (int) Math.ceil(Math.log(value) / LN_GAMMA);
    }

    /**
     * Bucket 695 spans roughly 997.8 to 1007.8 ns and yields 1003 ns.
     */
    private static long representative(int index) {
        if (index == 0) {
            return 1;
        }
        // Harmonisches Mittel der Bucket-Grenzen.
        return Math.round(2.0 * Math.pow(GAMMA, index) / (1.0 + GAMMA));
    }
}
