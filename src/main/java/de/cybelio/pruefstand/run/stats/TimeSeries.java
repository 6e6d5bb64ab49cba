/*
 * Groups measured attempts into consecutive periods of BASE_SECONDS times a doubling factor, each
 * Bucket holding its durations, peak concurrent calls, errors, timeouts and converted documents.
 * at maps a run-relative time to its period, appending buckets up to it and merging pairs whenever
 * the list passes MAX_POINTS, which doubles the period length. copy gives an independent series
 * for snapshots, and points turns buckets into rows with quantiles and per-period throughput.
 */
package de.cybelio.pruefstand.run.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Verlauf in 10-s-Perioden: Quantile, Durchsatz, gleichzeitig offene Aufrufe,
 * Fehler und Timeouts. Maximal 1000 Zeilen, dann Verdopplung der
 * Periodenlaenge durch paarweises Zusammenlegen.
 */
public final class TimeSeries {

    /** Maximale Zeilenzahl. */
    static final int MAX_POINTS = 1000;

    /** Basisperiode in Sekunden. */
    static final int BASE_SECONDS = 10;

    private static final long NANOS = 1_000_000_000L;

    /** Ein Zeitpunkt des Verlaufs, alles in SI-Einheiten (s, 1/h, Anzahl). */
    public record Point(
            long startSeconds,
            long attempts,
            double p50,
            double p95,
            double p99,
            double throughputPerHour,
            int openCalls,
            long errors,
            long timeouts) {}

    static final class Bucket {
        private Percentiles durations;
        private int maxOpen;
        private long errors;
        private long timeouts;
        private long docs;

        private Bucket(boolean histogram, int open) {
            this.durations = histogram ? Percentiles.histogram() : Percentiles.exact();
            // A new bucket starts at the open-call count passed in, so periods without attempts
            // still show the concurrency at their creation.
            this.maxOpen = open;
        }

        void record(long durationNanos, int error, int timeout, int convertedDocs) {
            durations.add(durationNanos);
            errors += error;
            timeouts += timeout;
            docs += convertedDocs;
        }

        private void merge(Bucket other) {
            // If either side holds a histogram, the merged durations do too.
            durations.merge(other.durations);
            maxOpen = Math.max(maxOpen, other.maxOpen);
            errors += other.errors;
            timeouts += other.timeouts;
            docs += other.docs;
        }

        private Bucket copy() {
            // The mode flag does not matter here because durations is replaced by a copy right
            // after.
            Bucket copy = new Bucket(false, maxOpen);
            copy.durations = durations.copy();
            copy.errors = errors;
            copy.timeouts = timeouts;
            copy.docs = docs;
            return copy;
        }
    }

    private List<Bucket> buckets = new ArrayList<>();
    private int factor = 1;
    private boolean histogram;

    TimeSeries(boolean histogram) {
        this.histogram = histogram;
    }

    boolean isEmpty() {
        return buckets.isEmpty();
    }

    int intervalSeconds() {
        return BASE_SECONDS * factor;
    }

    /** Bucket fuer einen Zeitpunkt, Laenge nach Bedarf verdoppelt. */
    Bucket at(long tNanos, int openNow) {
        while (true) {
            long interval = (long) intervalSeconds() * NANOS;
            // Negative times count as 0 and the clamp keeps the int cast in range; e.g. t = 25 s
            // with 10-s periods gives index 2.
            int index = (int) Math.min(Integer.MAX_VALUE - 1L, Math.max(0, tNanos) / interval);
            if (index < buckets.size()) {
                Bucket bucket = buckets.get(index);
                bucket.maxOpen = Math.max(bucket.maxOpen, openNow);
                return bucket;
            }
            // Appends one bucket per pass, filling gaps with the current open count, until the
            // index exists.
            buckets.add(new Bucket(histogram, openNow));
            if (buckets.size() > MAX_POINTS) {
                // After a merge the loop recomputes the index with the doubled period, e.g. 1001
                // buckets become 501 of 20 s.
                mergePairs();
            }
        }
    }

    /** Alle Perioden ab jetzt mit Histogramm. */
    void toHistogram() {
        histogram = true;
        for (Bucket b : buckets) {
            // Existing buckets convert now; later ones are created in histogram mode through the
            // flag.
            b.durations.toHistogram();
        }
    }

    /** Kopie fuer den Snapshot. */
    TimeSeries copy() {
        TimeSeries copy = new TimeSeries(histogram);
        copy.factor = factor;
        for (Bucket b : buckets) {
            copy.buckets.add(b.copy());
        }
        return copy;
    }

    /**
     * Punkte fuer Anzeige und Bericht, Durchsatz gegen die tatsaechlich
     * abgelaufene Zeitspanne je Periode.
     */
    List<Point> points(long elapsedNanos) {
        List<Point> points = new ArrayList<>(buckets.size());
        long interval = intervalSeconds();
        for (int i = 0; i < buckets.size(); i++) {
            Bucket b = buckets.get(i);
            long start = i * interval;
            // The last period is usually partial: with 10-s periods and 34 s elapsed, the period
            // from 30 s spans 4 s, so 8 documents give 7200 per hour.
            double span = Math.min(interval, elapsedNanos / (double) NANOS - start);
            if (span <= 0) {
                // Avoids dividing by zero or by a negative span for periods starting at or after
                // the elapsed time.
                span = interval;
            }
            double[] p = b.durations.p50p95p99();
            points.add(new Point(start, b.durations.count(), p[0], p[1], p[2], b.docs * 3600.0 / span,
                    b.maxOpen, b.errors, b.timeouts));
        }
        return points;
    }

    private void mergePairs() {
        List<Bucket> merged = new ArrayList<>((buckets.size() + 1) / 2);
        for (int i = 0; i < buckets.size(); i += 2) {
            Bucket first = buckets.get(i);
            // Pairs (0,1), (2,3) and so on merge into their first bucket; an odd last bucket stays
            // alone.
            if (i + 1 < buckets.size()) {
                first.merge(buckets.get(i + 1));
            }
            merged.add(first);
        }
        buckets = merged;
        factor *= 2;
    }
}
