/*
 * Writes a finished run's report JSON and job CSV into a RunDirectory by hand, renders them with
 * RunReportWriter and checks the resulting lauf.html. The page must contain the embedded fonts and
 * print script, a drawn timeline and escaped error messages, and no missing-text markers.
 */
package de.cybelio.pruefstand.report.run;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Der Laufbericht eines Lauf-Verzeichnisses mit Zählern, Zeitverlauf und Fehlergruppen. */
class RunReportWriterTest {

    @TempDir
    Path dir;

    @Test
    void runReportShowsCountersTimelineAndErrors() throws Exception {
        RunDirectory run = new RunDirectory(dir);
        // The counters agree with the CSV below: two jobs, three attempts, one retry, one
        // conversion and one error. The time series holds two 60-second intervals, enough to draw
        // a p50 line.
        Files.writeString(run.report(), """
                {"format":1,"id":"2026-01-02-01","bezeichnung":"Nachtlauf","zustand":"beendet",
                 "beginn":"2026-01-02T22:00:00.000+01:00","ende":"2026-01-02T22:10:00.000+01:00","version":"1.0.0",
                 "rechner":{"betriebssystem":"Linux","kerne":4,"arbeitsspeicher_bytes":17179869184},
                 "parameter":{"worker":2,"durchlaeufe":1,"dauer":0,"zielrate":0,"pause":0,"dateien_je_auftrag":1,
                  "ergebnisse_speichern":true,"reihenfolge":"name"},
                 "dateien":[{"pfad":"a.pdf","groesse":2048},{"pfad":"b.pdf","groesse":4096}],
                 "zaehler":{"auftraege_gesamt":2,"auftraege_erledigt":2,"versuche":3,"offene_aufrufe":0,"konvertiert":1,
                  "fehler":1,"zeitueberschreitungen":0,"abgebrochen":0,"wiederholungen":1,"laufzeit_s":600,
                  "durchsatz_je_stunde":6,"durchsatz_60s_je_stunde":6,"zielrate_soll":0,"zielrate_ist":0,
                  "mittlere_dauer_s":1.5},
                 "statistik":{"intervall_s":60,
                  "erfolgreich":{"anzahl":1,"min":1.2,"p50":1.2,"p95":1.2,"p99":1.2,"max":1.2,"mittel":1.2},
                  "zeitreihe":[
                   {"beginn_s":0,"p50":1.2,"p95":1.4,"p99":1.9,"durchsatz_je_stunde":6,"offene_aufrufe":0,"fehler":0,"zeitueberschreitungen":0},
                   {"beginn_s":60,"p50":1.0,"p95":1.3,"p99":1.6,"durchsatz_je_stunde":6,"offene_aufrufe":0,"fehler":1,"zeitueberschreitungen":0}]}}
                """);
        // The rows are semicolon-separated with the header first; the failed row's message holds
        // angle brackets, so the escaping in the error groups can be checked.
        Files.writeString(run.jobsCsv(), "Nr;Worker;Datei(en);Versuch;Start;Dauer (s);Status;HTTP-Status;Meldung\n"
                + "1;1;a.pdf;1;;1.2;ok;200;\n2;2;b.pdf;2;;0.3;fehler;500;Dienst <nicht> erreichbar\n");

        RunReportWriter.write(run);

        // The writer puts lauf.html directly into the run directory.
        String html = Files.readString(dir.resolve("lauf.html"));
        assertTrue(html.contains("@font-face") && html.contains("<script>" + RunReportWriter.PRINT_SCRIPT + "</script>"));
        assertTrue(html.contains("<polyline class=\"p50\""), "Zeitverlauf gezeichnet");
        assertTrue(html.contains("Dienst &lt;nicht&gt; erreichbar"), "Fehlergruppe maskiert");
        // The pattern finds any !key! marker anywhere in the page; (?s) lets .* cross line breaks.
        assertFalse(html.matches("(?s).*![a-z][a-z0-9_.]*!.*"), "fehlender Text");
    }
}
