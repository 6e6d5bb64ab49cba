/*
 * Record of one conformance check, written to and read from JSON under German keys. format is the
 * file layout number, which PdfCheck sets to FORMAT.
 */
package de.cybelio.pruefstand.report.pdf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.analysis.verapdf.RuleViolation;

import java.util.List;

/** Das Ergebnis der PDF-Konformitätsprüfung. */
@JsonInclude(JsonInclude.Include.NON_NULL) // pdfua fehlt ohne UA-Zusage
public record PdfConformance(
        @JsonProperty("format") int format,
        @JsonProperty("konform") boolean compliant,
        @JsonProperty("stufe") String level,
        @JsonProperty("pdfua") String universalAccessibility,
        @JsonProperty("verapdf") String veraPdf,
        @JsonProperty("regeln") List<RuleViolation> rules,
        @JsonProperty("fehler") String error) {

    public static final int FORMAT = 1;

    public PdfConformance {
        // A null rule list becomes empty and any other list is copied unmodifiable, so rules()
        // never returns null.
        rules = rules == null ? List.of() : List.copyOf(rules);
    }
}
