package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Optical comparison of one file: the compared pages, a message and whether
 * the threshold was exceeded.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Optics(
        @JsonProperty("seiten") List<OpticsPage> pages,
        @JsonProperty("meldung") String message,
        @JsonProperty("ueber_schwelle") Boolean aboveThreshold) {

    /**
     * A null page list becomes empty and is written as []; a null aboveThreshold is omitted.
     */
    public Optics {
        pages = pages == null ? List.of() : List.copyOf(pages);
    }
}
