package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The versions of the tool and of veraPDF that produced a comparison. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Versions(@JsonProperty("pruefstand") String pruefstand, @JsonProperty("verapdf") String verapdf) {
}
