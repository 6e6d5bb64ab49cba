package de.cybelio.pruefstand.run.stats;

import de.cybelio.pruefstand.target.auth.TokenStats;

import java.util.List;
import java.util.OptionalDouble;

/**
 * Unveraenderlicher Snapshot der Laufstatistik. Alle Laufwerte stammen aus
 * RunStatistics. Der Durchsatz zaehlt nur konvertierte Dokumente.
 */
public record StatsSnapshot(
        double elapsedSeconds,
        long jobsTotal,
        long jobsDone,
        long attempts,
        int openCalls,
        long converted,
        long errors,
        long timeouts,
        long aborted,
        long retries,
        double meanSeconds,
        /** Konvertierte Dokumente pro Stunde seit Laufbeginn. */
        double throughputPerHour,
        /** Konvertierte Dokumente pro Stunde im laufenden 60-s-Fenster. */
        double throughput60sPerHour,
        /** Ziel-Startrate pro Stunde. */
        long targetRate,
        /** Gestartete Dokumente pro Stunde. */
        double actualRate,
        OptionalDouble remainingSeconds,
        DurationSummary successful,
        DurationSummary all,
        int intervalSeconds,
        List<TimeSeries.Point> series,
        TokenStats tokens) {}
