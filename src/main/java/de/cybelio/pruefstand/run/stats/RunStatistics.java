/*
 * Collects live outcomes of conversion attempts and exposes them as immutable snapshots. Every
 * mutator and the copy phase of snapshot run under one lock; snapshot copies the duration stores
 * and the series inside it and does sorting and rate arithmetic on those copies afterwards.
 * Durations of all measured attempts and of OK attempts feed two Percentiles and a TimeSeries, and
 * converted documents also go into a 60-slot per-second ring for the recent rate. Once attempts
 * pass the limit, all three duration stores switch to histograms for the rest of the run.
 */
package de.cybelio.pruefstand.run.stats;

import de.cybelio.pruefstand.target.auth.TokenStats;
import de.cybelio.pruefstand.target.exec.AttemptStatus;

import java.util.Arrays;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

/**
 * Laufende Statistik: Verlauf, Raten, Zaehler und Dauer-Summaries,
 * jederzeit als Snapshot abrufbar. Synchronisation per ReentrantLock.
 */
public final class RunStatistics {

    /** Wechselgrenze fuer exakte Quantile. */
    static final long EXACT_LIMIT = 1_000_000L;

    private static final double NANOS = 1_000_000_000.0;
    private static final int WINDOW_SECONDS = 60;

    private final ReentrantLock lock = new ReentrantLock();
    private final LongSupplier nanoTime;
    private final long startNanos;
    private final OptionalLong totalJobs;
    private final long targetRatePerHour;
    private final long exactLimit;

    private final Percentiles all = Percentiles.exact();
    private final Percentiles successful = Percentiles.exact();
    private final TimeSeries series = new TimeSeries(false);
    /** Ringpuffer des letzten 60-s-Fensters: Sekunde je Slot. */
    private final long[] windowSecond = new long[WINDOW_SECONDS];

    private final long[] windowDocs = new long[WINDOW_SECONDS];

    private boolean histogramMode;
    private int openCalls;
    private long attempts;
    private long jobsDone;
    private long converted;
    private long errors;
    private long timeouts;
    private long aborted;
    private long retries;
    private long startedDocs;
    private long convertedDocs;
    private TokenStats tokens = new TokenStats(0L, 0L, 0L);

    public RunStatistics(LongSupplier nanoTime, OptionalLong totalJobs, long targetRatePerHour) {
        this(nanoTime, totalJobs, targetRatePerHour, EXACT_LIMIT);
    }

    /**
     * Takes the histogram switch limit as a parameter; the public constructor passes EXACT_LIMIT.
     */
    RunStatistics(LongSupplier nanoTime, OptionalLong totalJobs, long targetRatePerHour, long exactLimit) {
        this.nanoTime = nanoTime;
        this.startNanos = nanoTime.getAsLong();
        this.totalJobs = totalJobs;
        this.targetRatePerHour = targetRatePerHour;
        this.exactLimit = exactLimit;
        // -1 marks slots never written; their docs stay 0, so they add nothing even while -1 falls
        // inside the snapshot's window range early in the run.
        Arrays.fill(windowSecond, -1L);
    }

    /** Gestartete Dokumente fuer die Startrate. */
    public void jobStarted(int files) {
        lock.lock();
        try {
            startedDocs += files;
        } finally {
            lock.unlock();
        }
    }

    /** Ein Aufruf ist offen. */
    public void callOpened() {
        lock.lock();
        try {
            openCalls++;
            // Touching the series here lets the current period's maxOpen capture the peak of
            // concurrent calls; closing needs no update because it only lowers the count.
            series.at(now(), openCalls);
        } finally {
            lock.unlock();
        }
    }

    /** Ein Aufruf ist beendet. */
    public void callClosed() {
        lock.lock();
        try {
            // Clamped so an unmatched close cannot drive the count negative.
            openCalls = Math.max(0, openCalls - 1);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ein einzelner Konversionsversuch. {@code files} sind die Dokumente
     * seines Jobs; nur erfolgreiche Endversuche bringen Dokumente.
     */
    public void attemptFinished(AttemptStatus status, long durationNanos, boolean finalAttempt, boolean willRetry,
            int files) {
        lock.lock();
        try {
            long t = now();
            attempts++;
            // Every measured attempt counts in all, retries and failures included; successful
            // takes OK attempts even when they are not final.
            all.add(durationNanos);
            if (status == AttemptStatus.OK) {
                successful.add(durationNanos);
            }
            if (willRetry) {
                retries++;
            }
            int error = 0;
            int timeout = 0;
            int docs = 0;
            // Only a job's final attempt settles its outcome, so an ERROR followed by a retry is
            // counted in retries but not in errors.
            if (finalAttempt) {
                jobsDone++;
                switch (status) {
                    case OK -> {
                        converted++;
                        docs = files;
                    }
                    case ERROR -> {
                        errors++;
                        error = 1;
                    }
                    case TIMEOUT -> {
                        timeouts++;
                        timeout = 1;
                    }
                    case ABORTED -> aborted++;
                    default -> {
                    }
                }
            }
            // Records into the period of t; error, timeout and docs stay 0 unless this final
            // attempt set them.
            series.at(t, openCalls).record(durationNanos, error, timeout, docs);
            if (docs > 0) {
                convertedDocs += docs;
                // Ring by whole second: at t = 125.3 s, second 125 goes to slot 5; second 185
                // later reuses slot 5 and clears its count first.
                long second = t / 1_000_000_000L;
                int slot = (int) (second % WINDOW_SECONDS);
                if (windowSecond[slot] != second) {
                    windowSecond[slot] = second;
                    windowDocs[slot] = 0;
                }
                windowDocs[slot] += docs;
            }
            // Ab der Wechselgrenze nur noch Histogramm.
            if (!histogramMode && attempts > exactLimit) {
                // Checked only here, so unmeasured attempts raise attempts but the switch waits
                // for the next measured one; with the default limit the 1,000,001st attempt
                // switches.
                histogramMode = true;
                all.toHistogram();
                successful.toHistogram();
                series.toHistogram();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Endversuch ohne gemessene Dauer. Zaehlt als Versuch, Abschluss des Jobs
     * und Status, aber nicht fuer die Dauerwerte und nicht im Verlauf. Ein
     * Endversuch mit Dauer geht weiterhin ueber {@link #attemptFinished}.
     */
    public void attemptFinishedUnmeasured(AttemptStatus status) {
        lock.lock();
        try {
            // Touches no duration store, series or document counter, so converted can rise without
            // convertedDocs.
            attempts++;
            jobsDone++;
            switch (status) {
                case OK -> converted++;
                case ERROR -> errors++;
                case TIMEOUT -> timeouts++;
                case ABORTED -> aborted++;
                default -> {
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /** Aktueller Token-Stand des Authenticators. */
    public void tokenStats(TokenStats stats) {
        lock.lock();
        try {
            this.tokens = stats;
        } finally {
            lock.unlock();
        }
    }

    /** Unveraenderlicher Snapshot aller Groessen. */
    public StatsSnapshot snapshot() {
        long window = 0;
        long elapsedNanos;
        Percentiles allCopy;
        Percentiles okCopy;
        TimeSeries seriesCopy;
        int open;
        long done;
        long att;
        long conv;
        long err;
        long tmo;
        long abo;
        long ret;
        long started;
        long docsDone;
        TokenStats tok;
        lock.lock();
        try {
            elapsedNanos = Math.max(0, now());
            // Skipped while empty so a run without any recorded calls gets no series at all.
            if (!series.isEmpty()) {
                // Perioden bis zum aktuellen Zeitpunkt anlegen, damit der
                // Verlauf bis jetzt reicht.
                series.at(elapsedNanos, openCalls);
            }
            // Copies are taken under the lock; summary and points sort them outside it, so
            // mutators wait only for the copying.
            allCopy = all.copy();
            okCopy = successful.copy();
            seriesCopy = series.copy();
            long nowSecond = elapsedNanos / 1_000_000_000L;
            for (int i = 0; i < WINDOW_SECONDS; i++) {
                // Sums whole seconds in (nowSecond-60, nowSecond], the current partial second
                // included; slots left from earlier minutes fall outside.
                if (windowSecond[i] > nowSecond - WINDOW_SECONDS && windowSecond[i] <= nowSecond) {
                    window += windowDocs[i];
                }
            }
            open = openCalls;
            done = jobsDone;
            att = attempts;
            conv = converted;
            err = errors;
            tmo = timeouts;
            abo = aborted;
            ret = retries;
            started = startedDocs;
            docsDone = convertedDocs;
            tok = tokens;
        } finally {
            lock.unlock();
        }
        double elapsed = elapsedNanos / NANOS;
        double hours = elapsed / 3600.0;
        DurationSummary allSummary = allCopy.summary();
        long total = totalJobs.orElse(-1);
        OptionalDouble remaining = OptionalDouble.empty();
        if (total >= 0 && done > 0) {
            // Linear extrapolation from the average time per finished job: 100 s for 20 of 100
            // jobs gives 5 s * 80 = 400 s; no estimate without a total or before the first
            // finished job.
            remaining = OptionalDouble.of(Math.max(0, elapsed / done * (total - done)));
        }
        List<TimeSeries.Point> points = seriesCopy.points(elapsedNanos);
        // Fenster hoechstens 60 s, bei kuerzerer Laufzeit die bisherige Dauer.
        double windowSeconds = Math.min(elapsed, WINDOW_SECONDS);
        // E.g. 30 documents in the window after 20 s of runtime give 30*3600/20 = 5400 per hour.
        double throughput60s = windowSeconds > 0 ? window * 3600.0 / windowSeconds : 0;
        // The mean comes from the all-attempts summary; actual rate uses started documents, the
        // throughputs converted ones.
        return new StatsSnapshot(elapsed, total, done, att, open, conv, err, tmo,
                abo,
                ret, allSummary.mean(), hours > 0 ? docsDone / hours : 0, throughput60s, targetRatePerHour,
                hours > 0 ? started / hours : 0, remaining, okCopy.summary(), allSummary,
                seriesCopy.intervalSeconds(), points, tok);
    }

    private long now() {
        // Offset from construction, so elapsed time and series periods begin at 0.
        return nanoTime.getAsLong() - startNanos;
    }
}
