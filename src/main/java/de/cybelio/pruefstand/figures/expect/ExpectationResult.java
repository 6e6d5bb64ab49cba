package de.cybelio.pruefstand.figures.expect;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Das Ergebnis einer einzelnen Erwartung. Der Messwert wird auch dann geschrieben, wenn er fehlt.
 */
public record ExpectationResult(@JsonProperty("ausdruck") String expression,
        @JsonProperty("schluessel") String key, @JsonProperty("ist") @JsonInclude(JsonInclude.Include.ALWAYS) Double actual,
        @JsonProperty("erfuellt") boolean met) {
}
