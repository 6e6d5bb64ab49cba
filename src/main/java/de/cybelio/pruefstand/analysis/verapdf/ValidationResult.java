package de.cybelio.pruefstand.analysis.verapdf;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Ergebnis einer Pr&uuml;fung gegen eine Stufe.
 *
 * <ul>
 *   <li>{@code level} &ndash; Schl&uuml;ssel von {@link PdfaLevel}, z.B. {@code "2a"}.</li>
 *   <li>{@code compliant} &ndash; Einhaltung, oder {@code null}, falls gar nicht pr&uuml;fbar.</li>
 *   <li>{@code rules} &ndash; Verst&ouml;&szlig;e je Regel, nach Klausel sortiert; leer, wenn es keine gibt.</li>
 *   <li>{@code error} &ndash; Warum gar nicht pr&uuml;fbar; sonst {@code null}.</li>
 *   <li>{@code interrupted} &ndash; Die Pr&uuml;fung wurde abgebrochen; wird nicht serialisiert.</li>
 * </ul>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ValidationResult(
        @JsonProperty("stufe") String level,
        @JsonProperty("konform") Boolean compliant,
        @JsonProperty("regeln") List<RuleViolation> rules,
        @JsonProperty("fehler") String error,
        @JsonIgnore boolean interrupted
) {

    public ValidationResult {
        // The copy keeps the record immutable and turns null into an empty list; List.copyOf also
        // rejects null entries.
        rules = rules == null ? List.of() : List.copyOf(rules);
        // Exactly one of compliant and error is set. For example, (true, null) and (null, "x")
        // pass, while (null, null) and (false, "x") throw.
        if ((compliant == null) == (error == null)) {
            throw new IllegalArgumentException("konform ist genau dann leer, wenn ein Fehler gesetzt ist");
        }
    }

    /**
     * Ergebnis einer nicht abgebrochenen Pr&uuml;fung.
     */
    @JsonCreator
    public ValidationResult(String level, Boolean compliant, List<RuleViolation> rules, String error) {
        this(level, compliant, rules, error, false);
    }

    public static ValidationResult failed(String level, String error) {
        // The error must not be null here, or the constructor rejects the result.
        return new ValidationResult(level, null, List.of(), error, false);
    }

    /**
     * Ergebnis einer abgebrochenen Pr&uuml;fung.
     */
    public static ValidationResult interrupted(String level, String error) {
        // Interrupted results also need a non-null error to pass the constructor check.
        return new ValidationResult(level, null, List.of(), error, true);
    }
}
