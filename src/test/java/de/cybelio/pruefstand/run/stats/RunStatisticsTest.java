/*
 * Drives RunStatistics with a settable clock and a fixed set of finished attempts, then checks the
 * snapshot: which attempts count as jobs, errors, timeouts and retries, the rank percentiles of
 * the successful durations, the throughput figures and the remaining time. A second run with a
 * tiny exact limit checks that the percentiles stay within 1 % once a histogram takes over.
 */
package de.cybelio.pruefstand.run.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cybelio.pruefstand.target.exec.AttemptStatus;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

class RunStatisticsTest {

    /**
     * The clock and all durations are in nanoseconds.
     */
    private static final long SECOND = 1_000_000_000L;

    private static StatsSnapshot run(long exactLimit) {
        AtomicLong clock = new AtomicLong();
        RunStatistics stats = new RunStatistics(clock::get, OptionalLong.of(202), 0, exactLimit);
        // The clock is set to 100 s before any attempt, so every result is recorded at that
        // moment.
        clock.set(100 * SECOND);
        for (int i = 1; i <= 100; i++) {
            // 100 successful final attempts lasting 1 s up to 100 s.
            stats.attemptFinished(AttemptStatus.OK, i * SECOND, true, false, 1);
        }
        // A non-final timeout counts as a retry, not as a timeout or a finished job; the final
        // error counts as an error and as a finished job.
        stats.attemptFinished(AttemptStatus.TIMEOUT, 50 * SECOND, false, true, 1);
        stats.attemptFinished(AttemptStatus.ERROR, 50 * SECOND, true, false, 1);
        return stats.snapshot();
    }

    @Test
    void countsOnlyFinalAttemptsAndTakesRankPercentiles() {
        StatsSnapshot s = run(RunStatistics.EXACT_LIMIT);
        assertEquals(List.of(102L, 101L, 100L, 1L, 0L, 1L),
                List.of(s.attempts(), s.jobsDone(), s.converted(), s.errors(), s.timeouts(), s.retries()));
        // Rank percentiles over durations of 1 to 100 s: p50 is the 50th value, p95 the 95th and
        // p99 the 99th.
        assertEquals(List.of(50.0, 95.0, 99.0, 100.0),
                List.of(s.successful().p50(), s.successful().p95(), s.successful().p99(), s.successful().max()));
        assertEquals(102, s.all().count());
        // 100 Dokumente in 100 s seit Beginn, alle im letzten 60-s-Fenster
        assertEquals(3600.0, s.throughputPerHour(), 1e-9);
        // 100 / 60 s × 3600 = 6000 per hour, against 100 / 100 s × 3600 = 3600 over the whole run.
        assertEquals(6000.0, s.throughput60sPerHour(), 1e-9);
        assertEquals(100.0, s.remainingSeconds().getAsDouble(), 1e-9);
    }

    @Test
    void histogramAfterTheExactLimitStaysWithinOnePercent() {
        // With an exact limit of only 10 values, the percentiles come from the histogram and may
        // be off by up to 1 %, while the maximum stays exact.
        StatsSnapshot s = run(10);
        assertEquals(95.0, s.successful().p95(), 0.95);
        assertEquals(50.0, s.successful().p50(), 0.5);
        assertEquals(100.0, s.successful().max(), 1e-9);
    }
}
