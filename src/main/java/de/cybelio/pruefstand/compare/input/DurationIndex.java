/*
 * Turns one source's operation table (CSV) into a lookup from match key to median duration and
 * sample count. read finds the needed columns by header name and keeps only complete rows with
 * status "ok". It groups each row's duration under a key built from the input path(s) via
 * MatchKey.ofInput, then reduces each group to its median. A missing file, an empty file, an
 * absent column, or any I/O or runtime error while reading yields the shared EMPTY index, so a
 * partly read table is never returned; callers only query it through forKey.
 */
package de.cybelio.pruefstand.compare.input;

import de.cybelio.pruefstand.workspace.history.RunFilesReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Die mittlere Dauer je Datei aus der Vorgangs-Tabelle einer Quelle. */
public final class DurationIndex {

    /** Die mittlere Dauer einer Datei mit der Zahl der Vorgänge, aus denen sie stammt. */
    public record Duration(double medianSeconds, int count) {
    }

    /**
     * A single shared instance backed by an immutable map, returned for every "no data" case.
     */
    private static final DurationIndex EMPTY = new DurationIndex(Map.of());

    private final Map<String, Duration> byKey;

    private DurationIndex(Map<String, Duration> byKey) {
        this.byKey = byKey;
    }

    /** Der Index ohne jede Messung. */
    public static DurationIndex empty() {
        return EMPTY;
    }

    /** Liest die CSV-Datei: je Eingangsdatei der Median der Dauern aller erfolgreichen Vorgänge; leer bei Lesefehlern. */
    public static DurationIndex read(Path csv) {
        if (!Files.isRegularFile(csv)) {
            return EMPTY;
        }
        Map<String, List<Double>> samples = new HashMap<>();
        try (BufferedReader in = Files.newBufferedReader(csv, StandardCharsets.UTF_8)) {
            String header = in.readLine();
            if (header == null) {
                return EMPTY;
            }
            // Byte-Order-Mark am Dateianfang überspringen.
            if (header.startsWith("\ufeff")) {
                header = header.substring(1);
            }
            // Columns are located by header text, so their order in the file does not matter; if
            // any of the three is absent, the whole table is ignored.
            List<String> columns = RunFilesReader.parseCsvLine(header);
            int files = columns.indexOf("Datei(en)");
            int seconds = columns.indexOf("Dauer (s)");
            int status = columns.indexOf("Status");
            if (files < 0 || seconds < 0 || status < 0) {
                return EMPTY;
            }
            // A row needs at least as many cells as the highest required column index plus one.
            // For example, columns at 0, 3 and 5 give needed = 6.
            int needed = Math.max(files, Math.max(seconds, status)) + 1;
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                collect(RunFilesReader.parseCsvLine(line), files, seconds, status, needed, samples);
            }
        } catch (IOException | RuntimeException e) {
            return EMPTY;
        }
        Map<String, Duration> result = new HashMap<>();
        samples.forEach((key, values) -> result.put(key, median(values)));
        return new DurationIndex(result);
    }

    /** Die mittlere Dauer einer Datei — leer, wo die Tabelle keine hat. */
    public Optional<Duration> forKey(String key) {
        return Optional.ofNullable(byKey.get(key));
    }

    private static void collect(List<String> row, int files, int seconds, int status, int needed,
                                Map<String, List<Double>> samples) {
        // The status must equal "ok" exactly, including case.
        if (row.size() < needed || !"ok".equals(row.get(status))) {
            return; // nur vollständige Zeilen erfolgreicher Vorgänge zählen
        }
        // Several input files in one cell are separated by "|"; split drops trailing empty parts,
        // and a blank first path makes the row unusable.
        String[] paths = row.get(files).split("\\|");
        if (paths.length == 0 || paths[0].isBlank()) {
            return;
        }
        double value;
        try {
            // Decimal commas are accepted, so "1,5" parses as 1.5; a value that still does not
            // parse drops just this row.
            value = Double.parseDouble(row.get(seconds).replace(',', '.'));
        } catch (NumberFormatException e) {
            return;
        }
        samples.computeIfAbsent(keyOf(paths), k -> new ArrayList<>()).add(value);
    }

    /** Schlüssel eines Vorgangs; mehrere zusammengeführte Dateien erhalten ein merge-Präfix mit ihrer Anzahl. */
    private static String keyOf(String[] paths) {
        // For "Ordner\A.pdf|Ordner\B.pdf", the first key is "ordner/a.pdf" with the slash at index
        // 6, giving "ordner/merge_2_a.pdf". Without a slash, lastIndexOf returns -1 and the result
        // is "merge_2_a.pdf".
        String first = MatchKey.ofInput(paths[0]);
        if (paths.length == 1) {
            return first;
        }
        int slash = first.lastIndexOf('/');
        return first.substring(0, slash + 1) + "merge_" + paths.length + "_" + first.substring(slash + 1);
    }

    private static Duration median(List<Double> values) {
        // Sorts in place; the lists are the internal sample lists built in read, so no caller data
        // is reordered.
        Collections.sort(values);
        int n = values.size();
        double median = n % 2 == 1 ? values.get(n / 2) : (values.get(n / 2 - 1) + values.get(n / 2)) / 2.0;
        return new Duration(median, n);
    }
}
