package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One difference found: its category, the key of the affected item and a description. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record DifferenceEntry(@JsonProperty("kategorie") String category, @JsonProperty("schluessel") String key,
        @JsonProperty("text") String text) {
}
