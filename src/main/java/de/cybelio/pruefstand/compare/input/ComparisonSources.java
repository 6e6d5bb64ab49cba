package de.cybelio.pruefstand.compare.input;

import de.cybelio.pruefstand.compare.ComparisonSpec;
import de.cybelio.pruefstand.compare.SourceSpec;
import de.cybelio.pruefstand.compare.text.Texts;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/** Die Regeln für Reihenfolge, Referenz, Kurzzeichen und Bezeichnung der Abgleich-Quellen. */
public final class ComparisonSources {

    /** Eine Quelle eines geplanten Abgleichs mit Kurzzeichen, Rolle und Bezeichnung. */
    public record Planned(String abbreviation, SourceSpec spec, boolean reference, boolean run, String label) {
    }

    private ComparisonSources() {
    }

    /** Die Quellen in der Reihenfolge des Abgleichs: die Referenz steht vorn. */
    public static List<SourceSpec> ordered(ComparisonSpec spec) {
        // A copy, so reordering leaves the spec's list untouched.
        List<SourceSpec> ordered = new ArrayList<>(spec.sources());
        int reference = spec.referenceIndex();
        // An out-of-range index keeps the given order. Example: [X, Y, Z] with reference 2 becomes
        // [Z, X, Y], and the others keep their relative order.
        if (reference >= 0 && reference < ordered.size()) {
            ordered.add(0, ordered.remove(reference));
        }
        return ordered;
    }

    /** Der Lauf mit dem ältesten Start ist die Standard-Referenz; Quellen ohne Startzeit zählen nicht, ohne jede bleibt es bei der ersten. */
    public static int defaultReference(List<SourceSpec> sources) {
        int oldest = 0;
        OffsetDateTime oldestStart = null;
        for (int i = 0; i < sources.size(); i++) {
            Path dir = sources.get(i).path().toAbsolutePath().normalize();
            // Only recognized runs are read; an unreadable report yields no start, and that source
            // is skipped.
            OffsetDateTime start = isRun(dir) ? RunInfoReader.read(dir).map(RunInfo::start).orElse(null) : null;
            // Only a strictly earlier start replaces the current one, so on equal starts the
            // earlier position wins.
            if (start != null && (oldestStart == null || start.isBefore(oldestStart))) {
                oldest = i;
                oldestStart = start;
            }
        }
        return oldest;
    }

    /** Der Buchstabe einer Quelle in der Vergleichsliste, A für die erste. */
    public static String abbreviation(int position) {
        // 0 gives A and 7 gives H; past 25 the character leaves the letters.
        return String.valueOf((char) ('A' + position));
    }

    /** Ob ein Ordner ein Lauf mit Bericht und Ergebnis-Ordner ist. */
    public static boolean isRun(Path dir) {
        RunDirectory run = new RunDirectory(dir);
        return Files.isRegularFile(run.report()) && Files.isDirectory(run.resultsDir());
    }

    /** Die Bezeichnung einer Quelle: bei einem Lauf die Bezeichnung aus seinem Bericht, sonst der Ordnername. */
    public static String label(Path dir, boolean run) {
        // The report is read only for runs; other folders go straight to the folder name.
        return label(dir, run ? RunInfoReader.read(dir.toAbsolutePath().normalize()).orElse(null) : null);
    }

    /** Die Bezeichnung einer Quelle aus einem bereits gelesenen Lauf-Bericht, sonst der Ordnername. */
    public static String label(Path dir, RunInfo info) {
        if (info != null && info.label() != null && !info.label().isBlank()) {
            return info.label();
        }
        Path normalized = dir.toAbsolutePath().normalize();
        return normalized.getFileName() == null ? normalized.toString() : normalized.getFileName().toString();
    }

    /** Der Plan des Abgleichs: eine Zeile je Quelle, die Referenz zuerst. */
    public static List<Planned> plan(ComparisonSpec spec) {
        List<SourceSpec> ordered = ordered(spec);
        List<Planned> out = new ArrayList<>();
        for (int i = 0; i < ordered.size(); i++) {
            Path dir = ordered.get(i).path().toAbsolutePath().normalize();
            boolean run = isRun(dir);
            out.add(new Planned(abbreviation(i), ordered.get(i), i == 0, run, label(dir, run)));
        }
        return out;
    }

    /** Die Bezeichnung des Abgleichs: die vergebene, sonst aus Referenz und Vergleichsquellen gebildet. */
    public static String comparisonLabel(String given, List<String> sourceLabelsInOrder) {
        if (given != null && !given.isBlank()) {
            return given.strip();
        }
        // The list needs at least one label, or get(0) throws. With a single label, the comparison
        // part is empty.
        return Texts.get("abgleich.bezeichnung",
                sourceLabelsInOrder.get(0),
                String.join(", ", sourceLabelsInOrder.subList(1, sourceLabelsInOrder.size())));
    }
}
