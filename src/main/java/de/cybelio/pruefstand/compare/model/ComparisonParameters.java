/*
 * Holds the comparison's tolerances for size, resolution and text as whole percentages, the target
 * level, switches for pdfua, text excerpts and optics, and an optional optics settings block, all
 * serialized with German JSON names. Null fields are left out when written. The seven-argument
 * constructor builds a block without optics settings.
 */
package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The parameters of the comparison. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ComparisonParameters(
        @JsonProperty("toleranz_groesse_prozent") int toleranceSize,
        @JsonProperty("toleranz_aufloesung_prozent") int toleranceResolution,
        @JsonProperty("toleranz_text_prozent") int toleranceText,
        @JsonProperty("soll_stufe") String targetLevel,
        @JsonProperty("pdfua") boolean pdfua,
        @JsonProperty("textauszuege") boolean textExcerpts,
        @JsonProperty("optik") boolean optics,
        // null, and thus not written, without optics settings
        @JsonProperty("optik_einstellungen") OpticsParameters opticsSettings) {

    /** A parameter block without optics settings. */
    public ComparisonParameters(int toleranceSize, int toleranceResolution, int toleranceText, String targetLevel,
            boolean pdfua, boolean textExcerpts, boolean optics) {
        // Passing null omits the optics settings key from the JSON through the NON_NULL rule, even
        // when the optics switch is true.
        this(toleranceSize, toleranceResolution, toleranceText, targetLevel, pdfua, textExcerpts,
                optics, null);
    }
}
