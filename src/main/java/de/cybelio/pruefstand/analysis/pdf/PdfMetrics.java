/*
 * Holds the PDF metrics as an immutable record with a JSON name per component, and a null
 * component stays out of the serialized output. The readers fill the package-private fields of the
 * Builder directly, and a reader that fails leaves its fields null. build hands all of these
 * fields to the record in component order.
 */
package de.cybelio.pruefstand.analysis.pdf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Kennzahlen einer PDF-Datei. Nicht ermittelte Kennzahlen sind {@code null}
 * und fehlen im JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record PdfMetrics(
        @JsonProperty("pdf_version") String pdfVersion,
        @JsonProperty("seiten") Integer pages,
        @JsonProperty("seitenformate") List<String> pageFormats,
        @JsonProperty("verschluesselt") Boolean encrypted,
        @JsonProperty("erstellt_mit") String creator,
        @JsonProperty("erzeugt_von") String producer,
        @JsonProperty("titel") String title,
        @JsonProperty("pdfa_beansprucht") String pdfaClaimed,
        @JsonProperty("output_intents") List<String> outputIntents,
        @JsonProperty("xmp") Boolean xmp,
        @JsonProperty("javascript") Boolean javascript,
        @JsonProperty("eingebettete_dateien") Integer embeddedFiles,
        @JsonProperty("lesezeichen") Integer bookmarks,
        @JsonProperty("links") Integer links,
        @JsonProperty("links_uri") Integer linksUri,
        @JsonProperty("formularfelder") Integer formFields,
        @JsonProperty("xfa") Boolean xfa,
        @JsonProperty("tagged") Boolean tagged,
        @JsonProperty("sprache") String language,
        @JsonProperty("schriften") List<String> fonts,
        @JsonProperty("schriften_nicht_eingebettet") List<String> fontsNotEmbedded,
        @JsonProperty("bilder") Integer images,
        @JsonProperty("bilddaten_bytes") Long imageDataBytes,
        @JsonProperty("aufloesung_min_dpi") Double resolutionMinDpi,
        @JsonProperty("aufloesung_max_dpi") Double resolutionMaxDpi,
        @JsonProperty("kompression") List<String> compression,
        @JsonProperty("farbraeume") List<String> colorSpaces,
        @JsonProperty("farbtiefe_min") Integer colorDepthMin,
        @JsonProperty("woerter") Integer words,
        @JsonProperty("transparenz") Boolean transparency
) {

    // Mutable collector shared by every reader of one inspection; fields start as null, meaning
    // unknown.
    public static final class Builder {

        String pdfVersion;
        Integer pages;
        List<String> pageFormats;
        Boolean encrypted;
        String creator;
        String producer;
        String title;
        String pdfaClaimed;
        List<String> outputIntents;
        Boolean xmp;
        Boolean javascript;
        Integer embeddedFiles;
        /**
         * Zero, not null, when the document has no outline.
         */
        Integer bookmarks;
        Integer links;
        /**
         * Counts the link annotations whose action is a URI action, so it never exceeds links when
         * both come from readLinks.
         */
        Integer linksUri;
        /**
         * Only terminal fields; grouping fields are walked but not counted.
         */
        Integer formFields;
        Boolean xfa;
        Boolean tagged;
        String language;
        List<String> fonts;
        List<String> fontsNotEmbedded;
        Integer images;
        Long imageDataBytes;
        Double resolutionMinDpi;
        Double resolutionMaxDpi;
        List<String> compression;
        List<String> colorSpaces;
        Integer colorDepthMin;
        Integer words;
        Boolean transparency;

        /**
         * Arguments are positional, and neighbours often share a type, such as the run of Integer
         * values from embeddedFiles to formFields. A swapped pair would therefore compile but land
         * in the wrong JSON field, so keep this list in step with the record header.
         */
        public PdfMetrics build() {
            return new PdfMetrics(pdfVersion, pages, pageFormats, encrypted,
                    creator, producer, title, pdfaClaimed, outputIntents, xmp,
                    javascript, embeddedFiles, bookmarks, links, linksUri,
                    formFields, xfa, tagged, language, fonts, fontsNotEmbedded,
                    images, imageDataBytes, resolutionMinDpi, resolutionMaxDpi,
                    compression, colorSpaces, colorDepthMin, words, transparency);
        }
    }
}
