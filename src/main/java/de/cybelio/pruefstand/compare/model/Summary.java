/*
 * A comparison summary whose status map and per-source map keep their key order and are never
 * null.
 */
package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/** The summary of a comparison: the file count, the files per status and one summary per source. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Summary(
        @JsonProperty("dateien") int files,
        @JsonProperty("status") Map<String, Integer> status,
        @JsonProperty("je_quelle") Map<String, SourceSummary> perSource) {

    /** Null maps become empty; the given key order is kept. */
    public Summary {
        // Both maps are normalized here, so every instance holds non-null maps.
        status = Ordered.copy(status, List.of());
        perSource = Ordered.copy(perSource, List.of());
    }
}
