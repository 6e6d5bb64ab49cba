/*
 * Builds the final ComparisonResult from a comparison spec and the sources, summary and file
 * entries computed elsewhere. failure covers a comparison that could not run: it builds the source
 * list straight from the spec and then goes through assemble with state "fehler", the error as
 * message, a null summary and an empty file list. Both paths therefore stamp the same tool string,
 * the same Version.current() and VeraPdfValidator.version() pair, and the same parameter block.
 */
package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.analysis.verapdf.VeraPdfValidator;
import de.cybelio.pruefstand.compare.ComparisonSpec;
import de.cybelio.pruefstand.compare.SourceSpec;
import de.cybelio.pruefstand.compare.input.ComparisonSources;
import de.cybelio.pruefstand.compare.model.ComparisonParameters;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.Summary;
import de.cybelio.pruefstand.compare.model.Versions;
import de.cybelio.pruefstand.workspace.Version;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/** Setzt das Ergebnis eines Abgleichs zusammen. */
final class ResultAssembler {

    private ResultAssembler() {
    }

    /** Baut das Ergebnis aus Kopfangaben, Parametern, Quellen, Zusammenfassung und Dateien. */
    static ComparisonResult assemble(String id, OffsetDateTime created, String label, ComparisonSpec spec,
                                     List<Source> sources, String state, String message,
                                     Summary summary, List<FileEntry> files) {
        // A null or blank target level is stored as null. The optics flag is true exactly when an
        // optics object is present, so the flag and the object always agree.
        ComparisonParameters parameters = new ComparisonParameters(
                spec.tolerances().size(),
                spec.tolerances().resolution(),
                spec.tolerances().text(),
                spec.targetLevel() != null && !spec.targetLevel().isBlank() ? spec.targetLevel() : null,
                spec.pdfua(),
                spec.textExcerpts(),
                spec.optics() != null,
                spec.optics());
        return new ComparisonResult(
                ComparisonResult.FORMAT,
                "Doconform Prüfstand " + Version.current(),
                id,
                label,
                state,
                message,
                created,
                new Versions(Version.current(), VeraPdfValidator.version()),
                parameters,
                sources,
                summary,
                null,
                files);
    }

    /** Ein gescheiterter Abgleich: nur die Quellen im Kopf, keine Zusammenfassung und keine Dateien. */
    static ComparisonResult failure(String id, OffsetDateTime created, ComparisonSpec spec, LinkBuilder links,
                                    String error) {
        List<Source> sources = new ArrayList<>();
        List<SourceSpec> ordered = ComparisonSources.ordered(spec);
        // Iterates over the ordered list, where index 0 is always the reference, so position 0
        // gets abbreviation "A" and role "referenz" and every later one gets "vergleich".
        for (int i = 0; i < ordered.size(); i++) {
            // Normalizing to an absolute path makes the displayed path and the folder link agree
            // however the folder was given. A root such as "/" has no file name, so the name falls
            // back to the whole path string.
            Path dir = ordered.get(i).path().toAbsolutePath().normalize();
            String name = dir.getFileName() == null ? dir.toString() : dir.getFileName().toString();
            sources.add(new Source(ComparisonSources.abbreviation(i), i == 0 ? "referenz" : "vergleich",
                    null, dir.toString(), dir.toString(), links.folder(dir),
                    ordered.get(i).subfolders(), name, null));
        }
        // A label made only of spaces counts as missing, so the comparison id is used instead; a
        // given label is stored stripped.
        String label = spec.label() != null && !spec.label().isBlank() ? spec.label().strip() : id;
        return assemble(id, created, label, spec, sources, "fehler", error, null, List.of());
    }
}
