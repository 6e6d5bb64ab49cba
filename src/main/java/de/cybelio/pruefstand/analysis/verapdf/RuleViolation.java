/*
 * One failed veraPDF rule, with its clause, test number, description and failure count, serialised
 * under German JSON names.
 */
package de.cybelio.pruefstand.analysis.verapdf;

import com.fasterxml.jackson.annotation.JsonProperty;

public record RuleViolation(
        @JsonProperty("klausel") String clause,
        @JsonProperty("test") int testNumber,
        @JsonProperty("beschreibung") String description,
        @JsonProperty("anzahl") int count
) {
}
