package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Blanket rule of an assessment plus its verdict quotas.
 *
 * <p>{@code verwaist} lists assessments that no longer belong to a file of
 * the comparison; it is omitted when empty.</p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AssessmentSummary(
        @JsonProperty("identische_als_gleichwertig") boolean identicalAsEquivalent,
        @JsonProperty("quoten") Map<String, Quota> quotas,
        @JsonProperty("verwaist") List<Orphan> orphaned) {

    /**
     * A null quota map becomes empty. An empty preferred order keeps the given order,
     * unmodifiable.
     */
    public AssessmentSummary {
        quotas = Ordered.copy(quotas, List.of());
        // A null or empty orphan list becomes null, so NON_NULL leaves "verwaist" out of the JSON.
        orphaned = orphaned == null || orphaned.isEmpty() ? null : List.copyOf(orphaned);
    }

    public AssessmentSummary(boolean identicalAsEquivalent, Map<String, Quota> quotas) {
        this(identicalAsEquivalent, quotas, null);
    }

    /** One assessment that no longer has a pair in the comparison. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Orphan(@JsonProperty("pfad") String path, @JsonProperty("quelle_id") String sourceId,
            @JsonProperty("urteil") String verdict, @JsonProperty("notiz") String note,
            @JsonProperty("geaendert") String changed) {
    }
}
