/*
 * Turns one statistics snapshot of a run into the ordered summary lines: header with run state,
 * runtime, job counts, attempts, throughput, an optional target-rate comparison, two latency
 * lines, an optional token line, the run directory and an optional key-figures path. Each line
 * comes from the Texts catalog with numbers formatted by GermanFormat. The job column and the rate
 * verdict come from ProgressPrinter, so the live progress line and the final summary show the same
 * figures and judge the rate the same way.
 */
package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.run.engine.RunState;
import de.cybelio.pruefstand.run.stats.DurationSummary;
import de.cybelio.pruefstand.run.stats.StatsSnapshot;
import de.cybelio.pruefstand.target.auth.TokenStats;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Die lesbare Auswertung eines Laufs samt Latenzzeilen, damit alle Aufrufer dieselben Zahlen zeigen.
 */
final class SummaryPrinter {

    private SummaryPrinter() {}

    /** Die Auswertungszeilen — Kopf, Laufzeit, Aufträge, Latenzen und evtl. Token. */
    static List<String> lines(String id, String label, RunState state, StatsSnapshot s, Path directory) {
        // Passes null for keyFigures, so the key-figures line is left out.
        return lines(id, label, state, s, directory, null);
    }

    /** Wie {@link #lines}; benennt zusätzlich den Ort der Kennzahlen, falls angegeben. */
    static List<String> lines(String id, String label, RunState state, StatsSnapshot s,
            Path directory, Path keyFigures) {
        List<String> lines = new ArrayList<>();
        // The state text key is "zustand." plus the state's code, so every RunState code needs its
        // own catalog entry.
        lines.add(Texts.get("zusammenfassung.kopf", id, label, Texts.get("zustand." + state.code())));
        lines.add(Texts.get("zusammenfassung.laufzeit", GermanFormat.clock(s.elapsedSeconds())));
        lines.add(Texts.get("zusammenfassung.auftraege", ProgressPrinter.jobs(s),
                GermanFormat.integer(s.converted()), GermanFormat.integer(s.errors()),
                GermanFormat.integer(s.timeouts()), GermanFormat.integer(s.aborted()),
                GermanFormat.integer(s.retries())));
        lines.add(Texts.get("zusammenfassung.versuche", GermanFormat.integer(s.attempts()),
                GermanFormat.seconds(s.meanSeconds())));
        lines.add(Texts.get("zusammenfassung.durchsatz",
                GermanFormat.rounded(s.throughputPerHour()), GermanFormat.rounded(s.throughput60sPerHour())));
        // Beantragte Zeit-Rate vs. erreichte — nur wenn eine Zielrate gesetzt ist.
        if (s.targetRate() > 0) {
            lines.add(Texts.get("zusammenfassung.zielrate",
                    GermanFormat.integer(s.targetRate()), GermanFormat.rounded(s.actualRate())));
            // With ended set to true the verdict comes at once, without the 60-second warm-up;
            // e.g. target 100 with actual 94 is missed (below 95), while actual 95 is not.
            if (ProgressPrinter.targetRateMissed(s, true)) {
                lines.add(Texts.get("zusammenfassung.zielrate.verfehlt",
                        GermanFormat.integer(s.targetRate()), GermanFormat.rounded(s.actualRate())));
            }
        }
        lines.add(times("zusammenfassung.erfolgreich", s.successful()));
        lines.add(times("zusammenfassung.alle", s.all()));
        TokenStats tokens = s.tokens();
        if (tokens != null && tokens.count() > 0) {
            // totalNanos divided by 1e9 gives seconds, e.g. 2,500,000,000 ns becomes 2.5 s.
            lines.add(Texts.get("zusammenfassung.token", GermanFormat.integer(tokens.count()),
                    GermanFormat.seconds(tokens.totalNanos() / 1e9),
                    GermanFormat.integer(tokens.failures())));
        }
        lines.add(Texts.get("zusammenfassung.ordner", directory.toString()));
        if (keyFigures != null) {
            lines.add(Texts.get("zusammenfassung.kennzahlen", keyFigures.toString()));
        }
        return lines;
    }

    /** Eine Latenzzeile — aus leeren Daten wird ein Hinweis statt leerer Felder. */
    private static String times(String key, DurationSummary d) {
        // A null or empty summary switches to the key with the ".keine" suffix, so each latency
        // key needs both catalog variants.
        if (d == null || d.count() == 0) {
            return Texts.get(key + ".keine");
        }
        return Texts.get(key, GermanFormat.integer(d.count()),
                GermanFormat.seconds(d.min()), GermanFormat.seconds(d.p50()), GermanFormat.seconds(d.p95()),
                GermanFormat.seconds(d.p99()), GermanFormat.seconds(d.max()), GermanFormat.seconds(d.mean()));
    }
}
