/*
 * Immutable per-file result that Jackson serializes under German property names, leaving out every
 * null field and flattening the PDF metrics into the same object.
 */
package de.cybelio.pruefstand.analysis;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import de.cybelio.pruefstand.analysis.pdf.PdfMetrics;
import de.cybelio.pruefstand.analysis.verapdf.Validations;

/**
 * Messgrößen einer einzelnen Datei; fällt eine Messung aus, bleibt das Feld
 * leer.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record FileMetrics(
        @JsonProperty("groesse") Long size,
        @JsonProperty("sha256") String sha256,
        @JsonProperty("ist_pdf") Boolean pdf,
        @JsonProperty("dauer_s") Double durationSeconds,
        @JsonProperty("dauer_anzahl") Integer durationCount,
        @JsonProperty("fehler") String error,
        @JsonUnwrapped PdfMetrics pdfMetrics,
        @JsonProperty("pdfa_erreicht") String pdfaAchieved,
        @JsonProperty("validierung") Validations validations) {

    /** Kennzeichen, wenn keine Stufe erreicht wurde. */
    public static final String NONE = "keine";

    /**
     * A PdfMetrics with nothing set. The compact constructor compares against it with equals and
     * turns an equal value into null, so an inspection that measured nothing is handled like no
     * inspection.
     */
    private static final PdfMetrics EMPTY = new PdfMetrics.Builder().build();

    /** Leere PDF-Messgrößen werden nicht übernommen. */
    public FileMetrics {
        if (EMPTY.equals(pdfMetrics)) {
            pdfMetrics = null;
        }
    }

    /**
     * Returns a copy with only the duration fields replaced; the compact constructor runs again on
     * the copy.
     */
    public FileMetrics withDuration(Double seconds, Integer count) {
        return new FileMetrics(size, sha256, pdf, seconds, count,
                error, pdfMetrics, pdfaAchieved, validations);
    }
}
