package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The verdict quota of one comparison source: how many pairs are assessed, the count per verdict,
 * the good ones (better or equivalent) with their share, and the same share with the identical
 * pairs counted as equivalent. The shares are null where nothing was counted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Quota(
        @JsonProperty("bewertet") int assessed,
        @JsonProperty("nicht_bewertet") int unassessed,
        @JsonProperty("besser") int better,
        @JsonProperty("gleichwertig") int equivalent,
        @JsonProperty("schlechter") int worse,
        @JsonProperty("unbrauchbar") int unusable,
        @JsonProperty("gut") int good,
        @JsonProperty("gut_prozent") Double goodPercent,
        @JsonProperty("identisch_mitgezaehlt") int identicalCounted,
        @JsonProperty("gleichwertig_oder_besser_prozent") Double equivalentOrBetterPercent) {
}
