/*
 * Validates a generated PDF against its claim, combines the results into one PdfConformance record
 * and writes it as JSON. verdict later reads that file back into a Verdict. run checks the claimed
 * PDF/A level with one validator. When the claim includes universal accessibility, the same
 * validator runs a second pass for PDF/UA-1. verdict and read work only on the written file, never
 * on the PDF.
 */
package de.cybelio.pruefstand.report.pdf;

import de.cybelio.pruefstand.analysis.verapdf.PdfaLevel;
import de.cybelio.pruefstand.analysis.verapdf.RuleViolation;
import de.cybelio.pruefstand.analysis.verapdf.ValidationResult;
import de.cybelio.pruefstand.analysis.verapdf.VeraPdfValidator;
import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Prüft einen erzeugten Abgleich gegen sein Konformitätsversprechen und hält
 * das Ergebnis fest.
 */
public final class PdfCheck {

    /** Zeitgrenze je Prüfung. */
    public static final Duration LIMIT = Duration.ofSeconds(60);

    private static final String UA_PART = "1";

    private PdfCheck() {}

    /** Prüft gegen das erhobene Versprechen und schreibt das Ergebnis nach {@code target}. */
    public static PdfConformance run(Path pdf, PdfaClaim claim, Path target)
            throws IOException {
        List<ValidationResult> results = new ArrayList<>();
        try (VeraPdfValidator validator = new VeraPdfValidator(1)) {
            results.add(validator.validate(pdf, claim.level(), LIMIT));
            if (claim.universalAccessibility()) {
                results.add(validator.validate(pdf, PdfaLevel.PDFUA_1, LIMIT));
            }
        }
        // A pass counts as conformant only when compliant() is exactly TRUE, so a null counts as
        // failure. With two passes, both must succeed.
        boolean conformant = results.stream().allMatch(r -> Boolean.TRUE.equals(r.compliant()));
        // Rule violations of both passes are kept in pass order.
        List<RuleViolation> rules = results.stream().flatMap(r -> r.rules().stream()).toList();
        // An error text that appears in both passes is listed once, and the texts are joined with
        // a space. Without errors the field stays null, and the NON_NULL setting of PdfConformance
        // leaves it out of the JSON.
        List<String> errors = results.stream().map(ValidationResult::error)
                .filter(Objects::nonNull).distinct().toList();

        PdfConformance result = new PdfConformance(PdfConformance.FORMAT, conformant,
                claim.level().label(), claim.universalAccessibility() ? UA_PART : null,
                VeraPdfValidator.version(), rules, errors.isEmpty() ? null : String.join(" ", errors));
        AtomicFiles.write(target, out -> Mappers.json().writeValue(out, result));
        return result;
    }

    /** Was die Ergebnisdatei über die Konformität eines Dokuments aussagt. */
    public static Verdict verdict(Path pdfConformance) {
        // A missing file gives ABSENT rather than a failure. Any read or mapping exception,
        // runtime ones included, gives UNREADABLE.
        if (!Files.isRegularFile(pdfConformance)) return Verdict.ABSENT;
        try {
            return read(pdfConformance).compliant() ? Verdict.CONFORM : Verdict.NOT_CONFORM;
        } catch (IOException | RuntimeException e) {
            return Verdict.UNREADABLE;
        }
    }

    public static PdfConformance read(Path pdfConformance) throws IOException {
        return Mappers.json().readValue(pdfConformance.toFile(), PdfConformance.class);
    }

    /** Zustand der Konformitätsprüfung laut Ergebnisdatei. */
    public enum Verdict {
        /** Keine Ergebnisdatei vorhanden. */
        ABSENT,
        CONFORM,
        NOT_CONFORM,
        /** Die Ergebnisdatei liegt vor, lässt sich aber nicht lesen. */
        UNREADABLE;

        /**
         * ABSENT and CONFORM both count as not failed.
         */
        public boolean failed() {
            return this == NOT_CONFORM || this == UNREADABLE;
        }
    }
}
