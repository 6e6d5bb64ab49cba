/*
 * Turns stored comparison data into the API shapes of the assessment UI: list entries from
 * overview rows or from unreadable comparisons, the stand of a stored comparison, and per-file
 * rows holding one pair row per source. fileRows finds the reference source once and hands it
 * down. fileRow reads the reference pair's size and passes it to pairRow for each non-reference
 * pair, which turns it into a percent change. Missing or empty status maps are replaced by
 * zeros().
 */
package de.cybelio.pruefstand.app.compare;

import de.cybelio.pruefstand.compare.engine.ComparisonPhase;
import de.cybelio.pruefstand.compare.model.Assessment;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.DifferenceEntry;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Percent;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.report.pdf.PdfCheck;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Überführt eine {@code ComparisonResult} in die API-Formen der Bewertungsoberfläche. */
final class ComparisonMapper {

    private ComparisonMapper() {}

    /** Listeneintrag aus einer gelesenen Übersichtszeile. */
    static ComparisonDtos.ListEntry listEntry(
            final ComparisonStore.Row row, final String state, final String message, final Boolean shortReportConform) {
        // An empty row status is swapped for zeros(); summarize yields an empty map when the
        // result has no summary.
        final Map<String, Integer> status =
                row.status().isEmpty() ? zeros() : row.status();
        return new ComparisonDtos.ListEntry(
                row.id(),
                row.label(),
                row.created(),
                row.sources(),
                row.files(),
                status,
                row.assessed(),
                row.toAssess(),
                row.stale(),
                row.sizeBytes(),
                state,
                message,
                shortReportConform);
    }

    /** Listeneintrag für einen nicht lesbaren Abgleich. */
    static ComparisonDtos.ListEntry unknownEntry(
            final String id, final OffsetDateTime created, final String state, final String message) {
        // The id also serves as the label, and every count and size is zero. The conformity is
        // null because nothing about the check file is known.
        return new ComparisonDtos.ListEntry(
                id, id, created, List.of(), 0, zeros(), 0, 0, 0, 0L, state, message, null);
    }

    /** Konformität der Kurzfassung laut Prüfakte; {@code null}, wenn keine Prüfakte vorliegt. */
    static Boolean shortReportConform(final ComparisonDirectory dir) {
        final PdfCheck.Verdict verdict = PdfCheck.verdict(dir.pdfCheck());
        // ABSENT maps to null, so the UI can tell a missing check file apart from pass or fail.
        // Every other verdict maps to the negation of failed().
        return verdict == PdfCheck.Verdict.ABSENT ? null : !verdict.failed();
    }

    private static Map<String, Integer> zeros() {
        // A LinkedHashMap keeps the order of ProgressTracker.STATUSES, with each status set to 0.
        final Map<String, Integer> zero = new LinkedHashMap<>();
        ProgressTracker.STATUSES.forEach(s -> zero.put(s, 0));
        return zero;
    }

    /** Stand eines gespeicherten Abgleichs ohne laufende Analyse. */
    static ComparisonDtos.Stand storedStand(
            final String state, final ComparisonResult result, final boolean complete) {
        // The same file count fills two fields of the stand, and both are 0 without a result. The
        // phase is always ANALYSIS.
        final int files = result == null ? 0 : result.files().size();
        final Map<String, Integer> status =
                result != null && result.summary() != null ? result.summary().status() : zeros();
        return new ComparisonDtos.Stand(
                state,
                ComparisonPhase.ANALYSIS.id(),
                files,
                files,
                status,
                List.of(),
                null,
                result == null ? null : result.message(),
                complete);
    }

    /** Zeilen je Datei mit den Paaren je Quelle, angereichert um Größe und Abweichung zur Referenz. */
    static List<ComparisonDtos.FileRow> fileRows(final ComparisonResult result) {
        // The first source flagged as reference is used. Without one it is null, and no pair gets
        // a size delta.
        final Source reference =
                result.sources().stream().filter(Source::isReference).findFirst().orElse(null);
        final List<ComparisonDtos.FileRow> rows = new ArrayList<>();
        final List<FileEntry> files = result.files();
        // The row index is the position in result.files(), the same index that View.file(index) in
        // ComparisonStore resolves.
        for (int i = 0; i < files.size(); i++) {
            rows.add(fileRow(i, files.get(i), reference));
        }
        return rows;
    }

    private static ComparisonDtos.FileRow fileRow(final int index, final FileEntry file, final Source reference) {
        // This stays null when there is no reference, when the file has no pair for the reference
        // abbreviation, or when that pair has no metrics.
        final Long referenceSize = reference == null
                ? null
                : file.perSource().stream()
                        .filter(p -> reference.abbreviation().equals(p.abbreviation()))
                        .findFirst()
                        .map(ComparisonMapper::size)
                        .orElse(null);
        final List<ComparisonDtos.PairRow> pairs = new ArrayList<>();
        for (final SourceFile pair : file.perSource()) {
            final boolean isReference =
                    reference != null && reference.abbreviation().equals(pair.abbreviation());
            // The reference pair gets null instead of its own size, so it is not compared with
            // itself.
            pairs.add(pairRow(pair, isReference ? null : referenceSize));
        }
        return new ComparisonDtos.FileRow(index, file.path(), file.status(), pairs);
    }

    private static ComparisonDtos.PairRow pairRow(final SourceFile pair, final Long referenceSize) {
        final Long size = size(pair);
        final Double delta = Percent.change(size, referenceSize);
        // Categories are deduplicated in first-occurrence order; for example, layout, text, layout
        // becomes layout, text.
        final java.util.List<String> categories = pair.differences().stream()
                .map(DifferenceEntry::category)
                .distinct()
                .toList();
        // Without an assessment, both the verdict and the stale flag are null.
        final Assessment assessment = pair.assessment();
        return new ComparisonDtos.PairRow(
                pair.abbreviation(),
                pair.state(),
                size,
                delta,
                pair.pairStatus(),
                categories,
                pair.differences(),
                assessment == null ? null : assessment.verdict(),
                assessment == null ? null : assessment.stale());
    }

    private static Long size(final SourceFile pair) {
        // This is null when metrics are missing; the size inside the metrics may itself be null.
        return pair.metrics() == null ? null : pair.metrics().size();
    }
}
