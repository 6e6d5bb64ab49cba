package de.cybelio.pruefstand.report.run;

import de.cybelio.pruefstand.workspace.history.RunFilesReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gruppiert die fehlgeschlagenen Aufträge aus {@code jobs.csv} nach der Meldung, zählt je Gruppe und nennt die
 * ersten Dateien – die Fehleransicht des Laufberichts ({@link RunReportWriter}).
 *
 * <p>Begrenzt: höchstens 5000 verschiedene Meldungen, je Gruppe drei Dateien.
 */
public final class ErrorGroups {

    /** Höchstzahl gespeicherter Gruppen. */
    static final int MAX_GROUPS = 5000;

    /** Höchstzahl gespeicherter Dateinamen je Gruppe. */
    static final int FIRST = 3;

    private ErrorGroups() {
    }

    /**
     * Eine Meldungsgruppe: Meldung, Status des ersten Auftrags, Anzahl, erste Dateien.
     */
    public record Group(String message, String status, long count, List<String> first) {
    }

    /**
     * Ergebnis: gezählte Gruppen absteigend nach Anzahl und die Zahl der Aufträge hinter nicht mehr erfassten
     * Meldungen (über der Gruppenobergrenze).
     */
    public record Result(List<Group> groups, long overflow) {
    }

    /**
     * Wertet «jobs.csv» (deren Kopfzeile Datei(en), Status und Meldung nennt) aus.
     *
     * @param csv Journalauswertung; fehlt sie, ist das Ergebnis leer
     * @return Gruppen und Aufträge hinter der Gruppenobergrenze
     * @throws IOException wenn die Datei nicht gelesen werden kann
     */
    public static Result read(Path csv) throws IOException {
        // Holds the real tally per message. The Group stored in first keeps count 1, and it stops
        // changing once it has FIRST file names, so it cannot carry the count.
        Map<String, long[]> count = new HashMap<>();            // Meldung -> [Anzahl]
        // Insertion order follows first appearance. Its size is also what the MAX_GROUPS limit
        // checks.
        Map<String, Group> first = new LinkedHashMap<>();       // Meldung -> erste Dateien und Status
        long overflow = 0L;
        if (!Files.isRegularFile(csv)) {
            return new Result(List.of(), 0L);
        }
        try (BufferedReader in = Files.newBufferedReader(csv, StandardCharsets.UTF_8)) {
            String header = in.readLine();
            if (header == null) {
                return new Result(List.of(), 0L);
            }
            // Drops a leading UTF-8 BOM so that the first column name still matches in indexOf.
            var cols = RunFilesReader.parseCsvLine(header.startsWith("\uFEFF") ? header.substring(1) : header);
            int iDatei = cols.indexOf("Datei(en)");
            int iStatus = cols.indexOf("Status");
            int iMeldung = cols.indexOf("Meldung");
            if (iDatei < 0 || iStatus < 0 || iMeldung < 0) {
                return new Result(List.of(), 0L);
            }
            // Smallest row length that holds all three columns. For example, indices 0, 3 and 5
            // give 6. Shorter rows, including blank lines (parsed as an empty list), are skipped.
            int need = Math.max(iDatei, Math.max(iStatus, iMeldung)) + 1;
            String line;
            while ((line = in.readLine()) != null) {
                var f = line.isEmpty() ? List.<String>of() : RunFilesReader.parseCsvLine(line);
                // Only the exact status "ok" counts as success. Any other value, including an
                // empty one, is treated as an error.
                if (f.size() < need || "ok".equals(f.get(iStatus))) {
                    continue;
                }
                // Messages that differ only in surrounding whitespace share one group. An empty
                // message forms a group of its own.
                String msg = f.get(iMeldung).strip();
                // After 5000 distinct messages, new messages only raise overflow. Messages already
                // known keep being counted.
                if (!first.containsKey(msg) && first.size() >= MAX_GROUPS) {
                    overflow++;
                    continue;
                }
                count.computeIfAbsent(msg, k -> new long[1])[0]++;
                // Status comes from the first row with this message. Later rows add file names
                // only until three are stored.
                first.merge(msg, new Group(msg, f.get(iStatus), 1L, List.of(f.get(iDatei))),
                        (old, add) -> old.first().size() >= FIRST ? old
                                : new Group(msg, old.status(), 1L, append(old.first(), add.first().get(0))));
            }
        }
        List<Group> groups = new ArrayList<>();
        first.forEach((msg, proto) -> groups.add(new Group(msg, proto.status(), count.get(msg)[0], proto.first())));
        // Equal counts are ordered by message text, so the order stays stable between runs.
        groups.sort(Comparator.comparingLong(Group::count).reversed().thenComparing(Group::message));
        return new Result(groups, overflow);
    }

    private static List<String> append(List<String> list, String value) {
        List<String> out = new ArrayList<>(list);
        out.add(value);
        return out;
    }
}
