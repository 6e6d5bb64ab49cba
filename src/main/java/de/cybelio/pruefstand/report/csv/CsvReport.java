/*
 * Turns a comparison result into a CSV table with one row for each run of each file. For each file
 * entry it first finds the size of run "A" once, then builds one row per run through row(), which
 * looks up the run's source by its abbreviation. Rows are written to a temporary file that
 * replaces the target only after the writer has closed. On any failure the temporary file is
 * deleted and the exception is rethrown. Missing values become empty cells, not placeholders.
 */
package de.cybelio.pruefstand.report.csv;

import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.analysis.pdf.PdfMetrics;
import de.cybelio.pruefstand.analysis.verapdf.ValidationResult;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.DifferenceEntry;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Percent;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.compare.text.Texts;
import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.io.CsvWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schreibt den tabellarischen Bericht — eine Zeile je Lauf je Datei, gefüttert
 * aus den Daten des Ergebnisses.
 */
public final class CsvReport {

    /**
     * row() adds exactly 17 cells in this same order, so a column added, removed or moved here
     * must be changed there as well.
     */
    static final List<String> HEADER = List.of(
            "Datei", "Lauf", "Rolle", "Status", "Größe (KB)", "Δ %", "Seiten", "PDF/A beansprucht",
            "Erreichte Stufe", "Soll-Stufe erreicht", "Min. dpi", "Wörter", "Dauer (s)",
            "Kategorien", "Unterschiede", "Urteil", "Notiz");

    /**
     * Maps stored status keys to display text. Keys not listed here pass through unchanged in
     * statusText().
     */
    private static final Map<String, String> STATUS = Map.of(
            "identisch", "identisch", "gleichwertig", "gleichwertig",
            "abweichend", "abweichend", "nicht_auswertbar", "nicht auswertbar",
            "unvollstaendig", "unvollständig");

    /**
     * This is the stored key for an incomplete result; statusText() forces it when a run's file is
     * missing.
     */
    private static final String INCOMPLETE = "unvollstaendig";

    private CsvReport() {
    }

    /**
     * Schreibt die Tabelle über eine Tempdatei mit atomarem Umbenennen -
     * ein Abbruch hinterlässt keine halbe CSV-Datei. Eine vorhandene
     * Vorversion wird dabei ersetzt.
     */
    public static void write(ComparisonResult result, Path file) throws IOException {
        // The path is made absolute so that getParent() is not null even for a bare name such as
        // "bericht.csv".
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temporary file is created in the target's own directory, so the final move does not
        // cross directories; its name starts with the target name and a dot.
        Path temp = Files.createTempFile(parent, file.getFileName() + ".", ".tmp");
        try {
            try (CsvWriter csv = CsvWriter.create(temp, HEADER)) {
                for (FileEntry entry : result.files()) {
                    // Computed once per file and shared by every row of that file; it may be null
                    // if run "A" has no metrics or no size.
                    Long referenceSize = referenceSize(entry);
                    for (SourceFile pair : entry.perSource()) {
                        csv.writeRow(row(result, entry, pair, referenceSize));
                    }
                }
            }
            // The try-with-resources block has closed the writer by this point, so the file that
            // is moved holds the complete content.
            AtomicFiles.moveAtomically(temp, file);
        } catch (IOException | RuntimeException | Error e) {
            // auch bei einem Error wird die Temp-Datei entfernt
            try {
                // A failed delete is attached as suppressed, so the original exception is still
                // the one that propagates.
                Files.deleteIfExists(temp);
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    private static List<String> row(ComparisonResult result, FileEntry entry, SourceFile pair,
                                    Long referenceSize) {
        // If no source has this abbreviation, source is null: the row counts as a comparison row
        // and the run label is just the abbreviation.
        Source source = result.sources().stream()
                .filter(s -> s.abbreviation().equals(pair.abbreviation()))
                .findFirst().orElse(null);
        boolean reference = source != null && source.isReference();
        FileMetrics metrics = pair.metrics();
        PdfMetrics pdf = metrics == null ? null : metrics.pdfMetrics();
        List<String> row = new ArrayList<>();
        row.add(entry.path());
        row.add(runLabel(pair.abbreviation(), source));
        row.add(reference ? "Referenz" : "Vergleich");
        row.add(statusText(entry, pair, reference));
        // The size is in bytes, shown in KB to one decimal; for example, 2048 bytes gives 2 KB.
        row.add(metrics != null && metrics.size() != null
                ? CsvWriter.decimal(metrics.size() / 1024.0, 1) : "");
        // Reference rows leave the change column empty, because they are the base of the
        // comparison.
        row.add(reference ? "" : deltaPercent(metrics, referenceSize));
        row.add(pdf != null && pdf.pages() != null ? pdf.pages().toString() : "");
        row.add(pdf != null && pdf.pdfaClaimed() != null ? pdf.pdfaClaimed() : "");
        row.add(metrics != null && metrics.pdfaAchieved() != null ? metrics.pdfaAchieved() : "");
        row.add(targetReached(result, metrics));
        row.add(pdf != null && pdf.resolutionMinDpi() != null
                ? CsvWriter.decimal(pdf.resolutionMinDpi().doubleValue(), 1) : "");
        row.add(pdf != null && pdf.words() != null ? pdf.words().toString() : "");
        row.add(metrics != null && metrics.durationSeconds() != null
                ? CsvWriter.decimal(metrics.durationSeconds().doubleValue(), 3) : "");
        row.add(categories(pair));
        // Unlike the category column, differences are not deduplicated, so a text that repeats
        // shows once per entry.
        row.add(String.join("; ",
                pair.differences().stream().map(DifferenceEntry::text).toList()));
        row.add(pair.assessment() != null && pair.assessment().verdict() != null
                ? pair.assessment().verdict() : "");
        row.add(pair.assessment() != null && pair.assessment().note() != null
                ? pair.assessment().note() : "");
        return row;
    }

    private static String runLabel(String abbreviation, Source source) {
        String label = source == null ? null : source.label();
        return label == null || label.isBlank() ? abbreviation : abbreviation + " " + label;
    }

    private static String statusText(FileEntry entry, SourceFile pair, boolean reference) {
        // A reference row shows the file-wide status. A comparison row shows its own pair status
        // and falls back to the file status when that is null.
        String status = reference ? entry.status() : pair.pairStatus() == null
                ? entry.status() : pair.pairStatus();
        // A missing file in this run overrides either status and is always shown as incomplete.
        if ("fehlt".equals(pair.state())) status = INCOMPLETE;
        // For example, "nicht_auswertbar" becomes "nicht auswertbar", an unknown key is shown as
        // it is, and null gives an empty cell.
        return STATUS.getOrDefault(status, status == null ? "" : status);
    }

    private static Long referenceSize(FileEntry entry) {
        for (SourceFile pair : entry.perSource()) {
            // Only the first pair named "A" that has metrics counts. The reference is found by
            // this abbreviation, not by Source.isReference().
            if ("A".equals(pair.abbreviation()) && pair.metrics() != null) {
                return pair.metrics().size();
            }
        }
        return null;
    }

    private static String deltaPercent(FileMetrics metrics, Long referenceSize) {
        // A zero reference size gives an empty cell, so an empty reference file never yields a
        // percentage.
        if (metrics == null || metrics.size() == null
                || referenceSize == null || referenceSize == 0) return "";
        return CsvWriter.decimal(Percent.change(metrics.size(), referenceSize), 1);
    }

    /** "ja"/"nein"; leer ohne PDF/A-Ziel oder ohne Prüfergebnis. */
    private static String targetReached(ComparisonResult result, FileMetrics metrics) {
        // The target level only decides whether the column applies; the yes/no answer comes from
        // this row's own validation result.
        String level = result.parameters() == null ? null : result.parameters().targetLevel();
        if (level == null || level.isBlank() || metrics == null || metrics.validations() == null) {
            return "";
        }
        ValidationResult target = metrics.validations().target();
        if (target == null || target.compliant() == null) return "";
        return target.compliant() ? "ja" : "nein";
    }

    private static String categories(SourceFile pair) {
        // The LinkedHashSet drops repeated category labels but keeps the order in which they first
        // appear; for example, categories X, Y, X give "X; Y".
        Set<String> labels = new LinkedHashSet<>();
        for (DifferenceEntry difference : pair.differences()) {
            labels.add(Texts.get("kategorie." + difference.category()));
        }
        return String.join("; ", labels);
    }
}
