package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.run.stats.StatsSnapshot;

/**
 * Rendert die Fortschrittszeile und das Urteil über die Zielrate — so bleibt die Formatierung
 * testbar, ohne echten Lauf.
 */
final class ProgressPrinter {

    /**
     * The run counts as missing its target below 95 % of it: for a target of 1000, 949 is missed
     * and 950 is not.
     */
    private static final double RATE_TOLERANCE = 0.95;
    /**
     * During a run there is no verdict in the first 60 seconds, so a slow start is not flagged.
     */
    private static final double RATE_MIN_SECONDS = 60;

    private ProgressPrinter() {}

    /** Die Fortschrittszeile aus einem Messbild. */
    static String line(StatsSnapshot s) {
        String line = Texts.get("fortschritt",
                GermanFormat.clock(s.elapsedSeconds()), jobs(s), GermanFormat.integer(s.converted()),
                GermanFormat.integer(s.errors()), GermanFormat.integer(s.timeouts()),
                GermanFormat.rounded(s.throughputPerHour()), GermanFormat.seconds(s.all().p95()));
        // Passing false means the hint shows up only after the first minute.
        if (targetRateMissed(s, false)) {
            line += "  " + Texts.get("fortschritt.zielrate",
                    GermanFormat.integer(s.targetRate()), GermanFormat.rounded(s.actualRate()));
        }
        return line;
    }

    /**
     * Hat der Lauf die beantragte Zeit-Rate verfehlt? Erst nach einer Minute geurteilt (Anlauf),
     * am Laufende sofort. Eine Toleranz verhindert das Beckmessern um Kleinigkeiten.
     */
    static boolean targetRateMissed(StatsSnapshot s, boolean ended) {
        // A target rate of zero or less means there is no target, so it is never missed.
        return s.targetRate() > 0 && (ended || s.elapsedSeconds() >= RATE_MIN_SECONDS)
                && s.actualRate() < RATE_TOLERANCE * s.targetRate();
    }

    /** {@code erledigt/gesamt} — oder nur {@code erledigt}, wenn der Umfang offen ist (negativ). */
    static String jobs(StatsSnapshot s) {
        return s.jobsTotal() < 0 ? GermanFormat.integer(s.jobsDone())
                : GermanFormat.integer(s.jobsDone()) + "/" + GermanFormat.integer(s.jobsTotal());
    }
}
