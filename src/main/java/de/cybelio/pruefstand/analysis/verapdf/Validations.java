package de.cybelio.pruefstand.analysis.verapdf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Die Pr&uuml;fungen eines Durchlaufs.
 *
 * <ul>
 *   <li>{@code claimed} &ndash; gegen die vom PDF beanspruchte Stufe</li>
 *   <li>{@code target} &ndash; gegen die Soll-Stufe</li>
 *   <li>{@code pdfua} &ndash; gegen PDF/UA</li>
 * </ul>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Validations(
        @JsonProperty("beansprucht") ValidationResult claimed,
        @JsonProperty("soll") ValidationResult target,
        @JsonProperty("pdfua") ValidationResult pdfua
) {
}
