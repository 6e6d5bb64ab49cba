/*
 * Holds the optics outcome for one page: its number, the share in percent, the resolution, an
 * image reference and a hint.
 */
package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Boxed fields left null are omitted from the JSON, while the int page number is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record OpticsPage(
        @JsonProperty("seite") int page,
        @JsonProperty("anteil_prozent") Double sharePercent,
        @JsonProperty("dpi") Integer dpi,
        @JsonProperty("bild") String image,
        @JsonProperty("hinweis") String hint) {
}
