package de.cybelio.pruefstand.figures.build;

import de.cybelio.pruefstand.workspace.history.RunFilesReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wertet die Laufdetails ({@code jobs.csv}) einmal streamend aus: Dokumente je
 * Endzeit-Minute aus erfolgreichen Jobs, das Ende des Messfensters fuer die
 * Durchsatzfigur, die Dokumentenzahl im Messfenster und die Dauerreihe der
 * erfolgreichen Jobs.
 *
 * Endzeit = {@code Start} + {@code Dauer (s)} gegen den Lauf-Nullpunkt
 * ({@code report.start}, ohne diesen der Start der ersten gelesenen Zeile).
 * Ein Job zaehlt in die Minute, in der er endet.
 *
 * Das Messfenster beginnt mit dem Ende des Warmlaufs und endet am konfigurierten
 * Laufende bzw. an der letzten Antwort.
 */
final class JobsCsvScan {

    private static final long MINUTE_MILLIS = 60_000;
    /** Hoechstens die Minuten eines Schaltjahrs werden gezaehlt. */
    static final int MAX_MINUTES = 1440 * 366;
    /** Obergrenze der Dauer-Reihe fuer sehr grosse Laeufe (Speicherschutz). */
    static final int MAX_DURATIONS = 10_000_000;
    private static final String OK = "ok";

    private final long rampUpMillis;
    private final long configuredEndMillis;
    private final int maxDurations;
    /**
     * origin is not final because it is taken from the first parsed row when report.start is
     * missing.
     */
    private Instant origin;

    /**
     * Ergebnis der Auswertung.
     *
     * @param documentsPerMinute Dokumente je Endzeit-Minute ab Nullpunkt
     * @param windowEndMillis    Ende des Messfensters ab Nullpunkt (ms)
     * @param steadyDocuments    erfolgreiche Dokumente im Messfenster
     * @param successfulMillis   Dauern erfolgreicher Jobs (ms) — {@code null}, wenn zu viele
     */
    record Result(List<Long> documentsPerMinute, long windowEndMillis, long steadyDocuments,
                  Quantiles successfulMillis) {
    }

    private record Columns(int files, int start, int seconds, int status) {
        int needed() {
            // This is the smallest row length that holds all four columns: indices 0, 3, 5 and 2
            // give 6.
            return Math.max(Math.max(files, start), Math.max(seconds, status)) + 1;
        }
    }

    private long[] minutes = new long[64];
    private int lastMinute = -1;
    private long lastEnd = Long.MIN_VALUE;
    private long steadyDocuments;
    private long documentsAtLastEnd;
    private float[] durations = new float[1024];
    private int durationCount;

    private JobsCsvScan(OffsetDateTime runStart, long rampUpMillis, long configuredEndMillis,
                        int maxDurations) {
        this.origin = runStart == null ? null : runStart.toInstant();
        this.rampUpMillis = rampUpMillis;
        this.configuredEndMillis = configuredEndMillis;
        this.maxDurations = maxDurations;
    }

    static Result scan(Path jobsCsv, OffsetDateTime runStart, long rampUpMillis,
                       long configuredEndMillis, int maxDurations) throws IOException {
        JobsCsvScan scan = new JobsCsvScan(runStart, rampUpMillis, configuredEndMillis,
                maxDurations);
        if (Files.isRegularFile(jobsCsv)) {
            try (BufferedReader in = Files.newBufferedReader(
                    jobsCsv, StandardCharsets.UTF_8)) {
                String header = in.readLine();
                Columns columns = header == null
                        ? null : columns(RunFilesReader.parseCsvHeader(header));
                String line;
                // Without a header, or with a needed column missing, no row is read. The result is
                // then an empty series, window end 0 and no documents.
                while (columns != null && (line = in.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    scan.row(RunFilesReader.parseCsvLine(line), columns);
                }
            }
        }
        return scan.result();
    }

    /** Findet die fuer die Auswertung benoetigten Spalten; {@code null}, wenn eine fehlt. */
    private static Columns columns(List<String> names) {
        Columns columns = new Columns(
                names.indexOf("Datei(en)"),
                names.indexOf("Start"),
                names.indexOf("Dauer (s)"),
                names.indexOf("Status"));
        boolean complete = columns.files() >= 0 && columns.start() >= 0
                && columns.seconds() >= 0 && columns.status() >= 0;
        return complete ? columns : null;
    }

    private void row(List<String> row, Columns columns) {
        if (row.size() < columns.needed()) {
            return;   // zu kurze Zeile — ueberspringen
        }
        Instant start;
        double seconds;
        try {
            start = OffsetDateTime.parse(row.get(columns.start()), DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                    .toInstant();
            seconds = Double.parseDouble(row.get(columns.seconds()).replace(',', '.'));   // Dezimalkomma zulassen
        } catch (DateTimeParseException | NumberFormatException e) {
            return;   // eine defekte Zeile soll den Rest der Figuren nicht hindern
        }
        if (origin == null) {
            origin = start;   // ohne report.start gilt der Start der ersten Zeile
        }
        // A negative duration counts as 0 ms.
        long durationMillis = Math.max(0, Math.round(seconds * 1000.0));
        // The end is in milliseconds from origin. A row starting before origin can give a negative
        // end, which add() puts into minute 0.
        long end = start.toEpochMilli() - origin.toEpochMilli() + durationMillis;
        // This is an exact, case-sensitive match; any other status counts as not successful.
        boolean ok = OK.equals(row.get(columns.status()));
        add(end, ok ? documents(row.get(columns.files())) : 0, ok, durationMillis);
    }

    private void add(long end, long documents, boolean ok, long durationMillis) {
        if (end > lastEnd) {
            lastEnd = end;
            documentsAtLastEnd = 0;   // neues spaetestes Ende: Zaehlung dafuer beginnt neu
        }
        // Enden vor dem Nullpunkt zaehlen in Minute 0.
        long minuteOfEnd = Math.max(0, Math.floorDiv(end, MINUTE_MILLIS));
        // Minuten ab MAX_MINUTES werden nicht gezaehlt.
        if (minuteOfEnd < MAX_MINUTES) {
            int minute = (int) minuteOfEnd;
            // Failed jobs also move lastMinute, so the series reaches the latest end of any job
            // and may finish with zero minutes.
            lastMinute = Math.max(lastMinute, minute);
            if (ok) {
                if (minute >= minutes.length) {
                    // The array grows at least to the needed minute and otherwise doubles.
                    // MAX_MINUTES (527,040) bounds it.
                    minutes = Arrays.copyOf(minutes, Math.max(minute + 1, minutes.length * 2));
                }
                minutes[minute] += documents;
            }
        }
        if (!ok) {
            return;   // nicht erfolgreiche Jobs zaehlen keine Dokumente und keine Dauer
        }
        // This runs after the reset above, so documentsAtLastEnd holds only successful documents
        // that end exactly at the latest end seen so far.
        if (end == lastEnd) {
            documentsAtLastEnd += documents;
        }
        // The window is half-open, from rampUp inclusive to configuredEndMillis exclusive. A
        // configured end of 0 or less leaves it open.
        if (end >= rampUpMillis && (configuredEndMillis <= 0 || end < configuredEndMillis)) {
            steadyDocuments += documents;
        }
        keepDuration(durationMillis);
    }

    /** Haelt die Dauer eines erfolgreichen Jobs; erreicht die Reihe {@code maxDurations}, wird sie verworfen. */
    private void keepDuration(long millis) {
        if (durations == null) {
            return;
        }
        // Only the value that would pass maxDurations drops the series, so exactly maxDurations
        // values still give quantiles. A maxDurations of 0 drops it at the first success.
        if (durationCount == maxDurations) {
            durations = null;   // zu viele Dauern — keine Quantile
            return;
        }
        if (durationCount == durations.length) {
            // The array grows by half plus 16, capped at maxDurations: 1024 becomes 1552.
            int grown = (int) Math.min(maxDurations,
                    (long) durations.length + (durations.length >> 1) + 16);
            durations = Arrays.copyOf(durations, grown);
        }
        durations[durationCount++] = millis;
    }

    /** Dateien liegen in {@code Datei(en)} mit {@code |} getrennt; mind. eine zaehlt. */
    private static long documents(String files) {
        long count = 0;
        for (String file : files.split("\\|")) {
            if (!file.isBlank()) {
                count++;
            }
        }
        // A successful job always counts at least one document, even when the files cell is empty.
        // "a.pdf||b.pdf" counts 2.
        return Math.max(1, count);
    }

    private Result result() {
        boolean any = lastEnd != Long.MIN_VALUE;
        // Ohne konfiguriertes Ende, oder wenn die letzte Antwort davor liegt, endet das Fenster an der
        // letzten Antwort — sonst am konfigurierten Ende.
        boolean endsWithLastAttempt = any && (configuredEndMillis <= 0 || lastEnd < configuredEndMillis);
        // Without any row the window end is 0, which leads results() to give a null steady
        // throughput.
        long windowEnd = !any ? 0 : endsWithLastAttempt ? lastEnd : configuredEndMillis;
        long steady = steadyDocuments;
        if (endsWithLastAttempt && lastEnd >= rampUpMillis) {
            // The window end is exclusive. When the window ends at the last answer, documents
            // ending exactly there were already added to steadyDocuments, so they are taken back
            // out. Example: lastEnd 590000 and configured end 600000 give a window end of 590000,
            // and the documents ending at 590000 are removed.
            steady -= documentsAtLastEnd;   // Dokumente genau am Fensterende zaehlen nicht mit
        }
        List<Long> series = new ArrayList<>(lastMinute + 1);
        for (int m = 0; m <= lastMinute; m++) {
            // lastMinute can lie past the array, because failed jobs move it without growing
            // minutes.
            series.add(m < minutes.length ? minutes[m] : 0L);
        }
        Quantiles quantiles = durations == null
                ? null
                : Quantiles.sortInPlace(durations, durationCount);
        return new Result(series, windowEnd, steady, quantiles);
    }
}
