package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Auswertung eines Schritts: die ganze Antwort, ein Teil, oder ein Treffer per XML- oder
 * JSON-Pfad; {@link #extension()} bestimmt die Endung einer gespeicherten Antwort.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ExtractSpec(
        @JsonProperty("antwort") Boolean response,
        @JsonProperty("teil") String part,
        @JsonProperty("xml") String xml,
        @JsonProperty("json") String json,
        @JsonProperty("endung") String extension) {

    /** {@code true}, wenn die ganze Antwort genommen wird. */
    public boolean wholeResponse() {
        // Null and false both mean the whole response is not taken.
        return response != null && response;
    }

    /** Endung der gespeicherten Antwortdatei mit führendem Punkt; ohne Angabe {@code .bin}. */
    public String attachmentExtension() {
        String ext = extension == null ? "" : extension.strip();
        // All leading dots are stripped and case is kept, so " ..PDF " gives ".PDF"; an input of
        // "" or "." gives ".bin".
        while (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        return "." + (ext.isEmpty() ? "bin" : ext);
    }
}
