/*
 * Maps each PDF/A and PDF/UA conformance level to a short lowercase key and to the veraPDF flavour
 * used for validation. parse turns user text back into a level by comparing it with those keys.
 */
package de.cybelio.pruefstand.analysis.verapdf;

import java.util.Locale;
import java.util.Optional;

import org.verapdf.pdfa.flavours.PDFAFlavour;

/**
 * Pr&uuml;fstufen von PDF/A und PDF/UA mit kurzen Schl&uuml;sseln.
 */
public enum PdfaLevel {
    PDFA_1A("1a", PDFAFlavour.PDFA_1_A),
    PDFA_1B("1b", PDFAFlavour.PDFA_1_B),
    PDFA_2A("2a", PDFAFlavour.PDFA_2_A),
    PDFA_2B("2b", PDFAFlavour.PDFA_2_B),
    PDFA_2U("2u", PDFAFlavour.PDFA_2_U),
    PDFA_3A("3a", PDFAFlavour.PDFA_3_A),
    PDFA_3B("3b", PDFAFlavour.PDFA_3_B),
    PDFA_3U("3u", PDFAFlavour.PDFA_3_U),
    PDFA_4("4", PDFAFlavour.PDFA_4),
    PDFA_4E("4e", PDFAFlavour.PDFA_4_E),
    PDFA_4F("4f", PDFAFlavour.PDFA_4_F),
    PDFUA_1("ua1", PDFAFlavour.PDFUA_1);

    private final String label;
    private final PDFAFlavour flavour;

    PdfaLevel(String label, PDFAFlavour flavour) {
        this.label = label;
        this.flavour = flavour;
    }

    public String label() {
        return label;
    }

    PDFAFlavour flavour() {
        return flavour;
    }

    /**
     * @param text Schl&uuml;ssel der Stufe; Gro&szlig;-/Kleinschreibung und Leerraum am Rand
     *             werden nicht ber&uuml;cksichtigt.
     */
    public static Optional<PdfaLevel> parse(String text) {
        // A null argument gives an empty result, the same as an unknown key, instead of an
        // exception.
        if (text == null) {
            return Optional.empty();
        }
        // Stripping and lowercasing with Locale.ROOT makes " 2B " match "2b", whatever the default
        // locale is.
        var wanted = text.strip().toLowerCase(Locale.ROOT);
        for (PdfaLevel level : values()) {
            if (level.label.equals(wanted)) {
                return Optional.of(level);
            }
        }
        return Optional.empty();
    }
}
