/*
 * A per-source summary with German property names. The boxed sizes, delta and durations disappear
 * from the JSON when they are null, while the two int counters are always written, zero included.
 */
package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * The summary of one source: deviating files per category, the summed sizes against the
 * reference, how many files passed their claimed and their target validation, and the durations.
 * The boxed fields are null where nothing was measured and are then left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SourceSummary(
        @JsonProperty("kategorien") Map<String, Integer> categories,
        @JsonProperty("groesse_referenz_bytes") Long referenceBytes,
        @JsonProperty("groesse_bytes") Long bytes,
        @JsonProperty("delta_prozent") Double deltaPercent,
        @JsonProperty("pdfa_konform") int pdfaCompliant,
        @JsonProperty("soll_erreicht") int targetReached,
        @JsonProperty("dauer_summe_s") Double durationSum,
        @JsonProperty("dauer_median_s") Double durationMedian) {

    /** A null category map becomes empty; the given order is kept. */
    public SourceSummary {
        // Normalizing in the compact constructor guarantees that every instance holds a non-null
        // category map.
        categories = Ordered.copy(categories, List.of());
    }
}
