/*
 * Builds the key figures for one finished run. It reads report.json through readReport, which
 * rejects incomplete reports, and picks the ramp-up from the configured duration. It then streams
 * jobs.csv through JobsCsvScan and hands the report and the scan result to small static helpers,
 * one per section of KeyFigures. The scan must finish before results is called, because the steady
 * throughput, the minute series and the outlier figures all come from it. The run spec and the
 * order list are hashed with Sha256.
 */
package de.cybelio.pruefstand.figures.build;

import de.cybelio.pruefstand.analysis.hash.Sha256;
import de.cybelio.pruefstand.figures.text.Texts;
import de.cybelio.pruefstand.workspace.Version;
import de.cybelio.pruefstand.workspace.format.KeyFigures;
import de.cybelio.pruefstand.workspace.format.RetrySpec;
import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Baut die Kennzahlen aus einem Messlauf-Arbeitsbereich:
 * <ul>
 *   <li>Kopf und Verlaufsdaten stammen aus dem {@code report.json};</li>
 *   <li>Dokumente je Endzeit-Minute, Messfenster und Dauerreihe werden
 *       streamend aus der {@code jobs.csv} ausgewertet ({@link JobsCsvScan}).</li>
 * </ul>
 */
public final class KeyFiguresBuilder {

    /** Regel fuer die Ausreissergrenze der erfolgreichen Dauern. */
    static final String OUTLIER_RULE = "p75 + 3 * (p75 - p25)";

    /**
     * Order kinds known to order; a missing or blank order in the parameters counts as NAME.
     */
    private static final String NAME = "name";
    private static final String GEMISCHT = "gemischt";
    private static final String LISTE = "liste";

    private static final int FORMAT = 1;
    /** Warmlauf (s) fuer die Durchsatzfigur. */
    private static final int RAMP_UP_S = 120;
    /** Warmlauf (s) fuer Laeufe mit einer Dauer bis {@link #SHORT_RUN_S} Sekunden. */
    private static final int SHORT_RAMP_UP_S = 60;
    /**
     * Runs with a configured duration of 1 to SHORT_RUN_S seconds get the shorter ramp-up.
     */
    private static final int SHORT_RUN_S = 300;

    private KeyFiguresBuilder() {
    }

    /**
     * Baut die Kennzahlen. Braucht einen abgeschlossenen Lauf
     * ({@code report.json} inklusive Parametern und Zaehlern).
     *
     * @return die Kennzahlen
     */
    public static KeyFigures build(RunDirectory dir) throws IOException {
        // The public entry point caps the duration series at JobsCsvScan.MAX_DURATIONS; beyond
        // that the scan drops the series and outliers become null.
        return build(dir, JobsCsvScan.MAX_DURATIONS);
    }

    /** Wie {@link #build(RunDirectory)}, mit begrenzbarer Dauer-Reihe ({@code maxDurations}). */
    static KeyFigures build(RunDirectory dir, int maxDurations) throws IOException {
        RunReport report = readReport(dir);

        // A negative duration is clamped to 0, which JobsCsvScan treats as no configured end, so
        // the window ends at the last answer.
        int duration = Math.max(0, report.parameters().duration());
        // Example: duration 300 gives a 60 s ramp-up, 301 gives 120 s, and 0 (an iteration-based
        // run) also gives 120 s.
        int rampUp = duration > 0 && duration <= SHORT_RUN_S ? SHORT_RAMP_UP_S : RAMP_UP_S;
        // The scan works in milliseconds from the run origin, so both seconds values are scaled by
        // 1000.
        JobsCsvScan.Result scan = JobsCsvScan.scan(
                dir.jobsCsv(), report.start(), rampUp * 1000L, duration * 1000L, maxDurations);

        return new KeyFigures(
                FORMAT, Texts.get("erstellt.mit", Version.current()),
                origin(dir, report),
                target(report),
                measurement(dir, report),
                conditions(dir.runSpec()),
                results(report, rampUp, scan),
                null);
    }

    private static RunReport readReport(RunDirectory dir) throws IOException {
        RunReport report = RunFiles.readReport(dir.report());
        // Failing here, before any scan, lets the helpers below use parameters, counters and
        // target without null checks; statistics and files may still be null and are handled where
        // used.
        if (report == null || report.parameters() == null
                || report.counters() == null || report.target() == null) {
            throw new IOException(Texts.get("lauf.unvollstaendig", dir.id()));
        }
        return report;
    }

    private static KeyFigures.Origin origin(RunDirectory dir, RunReport report) throws IOException {
        // Der tatsaechliche Zustand ergibt sich aus dem Laufordner und dem Zustand im Report.
        String state = RunDirectory.effectiveState(dir.dir(), report.state());
        // Ohne id im Report gilt die id des Ordners.
        String run = report.id() != null ? report.id() : dir.id();
        return new KeyFigures.Origin(
                report.version(), run, report.label(), state, report.start(), report.end(),
                sha256(dir.runSpec()), report.host());
    }

    private static KeyFigures.Target target(RunReport report) {
        // The first service version is always reported; the full list is added only when there is
        // more than one.
        List<String> versions = report.serviceVersions() == null
                ? List.of() : report.serviceVersions();
        TargetSpec target = report.target();
        return new KeyFigures.Target(
                target.name(), target.template(),
                versions.isEmpty() ? null : versions.get(0),
                versions.size() > 1 ? List.copyOf(versions) : null);
    }

    private static KeyFigures.MeasurementConditions measurement(RunDirectory dir, RunReport report)
            throws IOException {
        RunReport.Parameters p = report.parameters();
        // A positive duration marks a timed run, so exactly one of iterations and duration is
        // filled and the other is null.
        boolean withDuration = p.duration() > 0;
        // The maximum retry count is only reported when retries are enabled, otherwise null.
        RetrySpec retry = report.target().retryOrDefault();
        return new KeyFigures.MeasurementConditions(
                p.workers(),
                withDuration ? null : p.iterations(),
                withDuration ? p.duration() : null,
                p.targetRate(),
                p.pause(),
                report.target().timeoutOrDefault(),
                new KeyFigures.Retry(retry.enabled(),
                        retry.enabled() ? retry.maxCountOrDefault() : null),
                p.filesPerJob(),
                FileMix.of(report.files()),
                order(dir, p),
                fieldsPerFile(report.fieldsPerFile()));
    }

    /** Uebernimmt die Angaben aus dem Report; {@code null}, wenn dieser keine hat. */
    private static KeyFigures.FieldsPerFile fieldsPerFile(RunReport.FieldsPerFile details) {
        return details == null
                ? null
                : new KeyFigures.FieldsPerFile(details.file(), details.sha256(),
                        details.filesWithEntry(), details.files());
    }

    /**
     * Identifiziert die Reihenfolge: bei {@code liste} wird die Listendatei
     * des Laufs gehasht, bei {@code gemischt} steht der Seed im Report.
     * Fehlt die Listendatei, ist der Hash {@code null}.
     */
    private static KeyFigures.Order order(RunDirectory dir, RunReport.Parameters p) throws IOException {
        String kind = p.order() == null || p.order().isBlank() ? NAME : p.order();
        return switch (kind) {
            // For a list order the list file is hashed; sha256 returns null when the file is
            // absent.
            case LISTE -> new KeyFigures.Order(kind, null, p.planLength(), sha256(dir.orderList()));
            case GEMISCHT -> new KeyFigures.Order(kind, p.seed(), p.planLength(), null);
            // Any other kind, name included, carries no seed, length or hash.
            default -> new KeyFigures.Order(kind, null, null, null);
        };
    }

    private static KeyFigures.Results results(RunReport report, int rampUp, JobsCsvScan.Result scan) {
        RunReport.Counters c = report.counters();
        // Aborted jobs are left out of the denominator. Example: 90 converted, 6 failed and 4
        // timeouts give 10 / 100 = 0.1; with no finished job the rate is 0.0.
        long finished = c.converted() + c.failed() + c.timeouts();
        double errorRate = finished == 0 ? 0.0 : (c.failed() + c.timeouts()) / (double) finished;

        // Example: the window ends at 600000 ms and the ramp-up is 120 s, so the window is 480000
        // ms; 2400 steady documents give 2400 * 3600000 / 480000 = 18000 per hour. The figure is
        // null when the run ended inside the ramp-up or the CSV had no usable rows.
        long window = scan.windowEndMillis() - rampUp * 1000L;
        Double steady = window <= 0
                ? null
                : scan.steadyDocuments() * 3_600_000.0 / window;

        // A report without statistics yields all-zero duration stats rather than null.
        RunReport.Statistics s = report.statistics();
        KeyFigures.Durations durations = new KeyFigures.Durations(
                stats(s == null ? null : s.successful()),
                stats(s == null ? null : s.all()));

        List<KeyFigures.MinuteEntry> minutes = new ArrayList<>(scan.documentsPerMinute().size());
        // List index m is the minute since the run origin; minutes with no successful job carry 0.
        for (int m = 0; m < scan.documentsPerMinute().size(); m++) {
            minutes.add(new KeyFigures.MinuteEntry(m, scan.documentsPerMinute().get(m)));
        }

        return new KeyFigures.Results(
                c.jobsDone(), c.converted(), c.failed(), c.timeouts(), c.aborted(), c.retries(),
                errorRate, c.runtimeSeconds(), c.throughputPerHour(), steady, rampUp,
                durations, outliers(scan.successfulMillis()), minutes);
    }

    private static KeyFigures.DurationStats stats(RunReport.Stats stats) {
        if (stats == null) {
            return new KeyFigures.DurationStats(0, 0, 0, 0, 0);
        }
        return new KeyFigures.DurationStats(
                stats.count(), millis(stats.p50()), millis(stats.p95()), millis(stats.p99()),
                millis(stats.max()));
    }

    /** Sekunden zu Millisekunden. */
    private static long millis(double seconds) {
        // Example: 0.25 s becomes 250 ms.
        return Math.round(seconds * 1000.0);
    }

    /** Die Ausreisser-Regel auf die tatsaechlichen Dauern angewandt — {@code null} ohne Erfolge. */
    private static KeyFigures.Outliers outliers(Quantiles successful) {
        // The quantiles are null when the scan exceeded maxDurations, and empty when there was no
        // successful job.
        if (successful == null || successful.size() == 0) {
            return null;
        }
        double p25 = successful.at(0.25);
        double p75 = successful.at(0.75);
        // Example: p25 = 200 ms and p75 = 400 ms give a limit of 400 + 3 * 200 = 1000 ms; only
        // durations strictly above 1000 are counted.
        double limit = p75 + 3.0 * (p75 - p25);
        return new KeyFigures.Outliers(OUTLIER_RULE,
                Math.round(limit), successful.countAbove(limit));
    }

    /** Leer, wenn die Laufbeschreibung fehlt oder nicht lesbar ist. */
    private static Map<String, String> conditions(Path runSpec) {
        if (!Files.isRegularFile(runSpec)) {
            return Map.of();
        }
        try {
            // A read error yields an empty map instead of failing the build; the copy keeps the
            // order of the conditions.
            return new LinkedHashMap<>(RunFiles.readRunSpec(runSpec).conditionsOrEmpty());
        } catch (IOException ignored) {
            return Map.of();
        }
    }

    private static String sha256(Path file) throws IOException {
        // A missing file gives null instead of an error, but an IOException while hashing an
        // existing file is passed on.
        return Files.isRegularFile(file) ? Sha256.of(file) : null;
    }
}
