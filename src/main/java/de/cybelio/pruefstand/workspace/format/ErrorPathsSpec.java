package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Pfade zu Fehlercode und Fehlertext in einer Antwort.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ErrorPathsSpec(
        @JsonProperty("code") String code,
        @JsonProperty("text") String text) {
}
