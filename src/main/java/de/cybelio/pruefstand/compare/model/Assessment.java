package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One per-file verdict of an assessment, with its note, the change token it
 * was given for and whether it is stale.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Assessment(
        @JsonProperty("urteil") String verdict,
        @JsonProperty("notiz") String note,
        @JsonProperty("geaendert") String changed,
        @JsonProperty("veraltet") boolean stale) {
}
