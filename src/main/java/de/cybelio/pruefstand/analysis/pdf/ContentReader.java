package de.cybelio.pruefstand.analysis.pdf;

import de.cybelio.pruefstand.analysis.pdf.resources.FontCollector;
import de.cybelio.pruefstand.analysis.pdf.resources.FontSummary;
import de.cybelio.pruefstand.analysis.pdf.resources.ImageCollector;
import de.cybelio.pruefstand.analysis.pdf.resources.ImageSummary;
import de.cybelio.pruefstand.analysis.pdf.resources.TransparencyCollector;
import de.cybelio.pruefstand.analysis.pdf.text.TextExtractor;
import de.cybelio.pruefstand.analysis.pdf.text.TextSummary;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/** Die Bauteile des Inhalts: Schriften, Bilder, Transparenz und Text. */
final class ContentReader {

    private ContentReader() {
    }

    /** Die Schriften und die Zahl der nicht eingebetteten. */
    static void readFonts(PDDocument doc, PdfMetrics.Builder out) {
        // One collection pass fills both fields, so the list and the count describe the same scan.
        FontSummary fonts = FontCollector.collect(doc);
        out.fonts = fonts.fonts();
        out.fontsNotEmbedded = fonts.notEmbedded();
    }

    /** Die Bilder: Platzierungen, Datenmenge, Auflösung, Kompression, Farbräume und Farbtiefe. */
    static void readImages(PDDocument doc, PdfMetrics.Builder out) {
        ImageSummary images = ImageCollector.collect(doc);
        out.images = images.placements();
        out.imageDataBytes = images.dataBytes();
        out.resolutionMinDpi = images.minDpi();
        out.resolutionMaxDpi = images.maxDpi();
        out.compression = images.compression();
        out.colorSpaces = images.colorSpaces();
        // Only the smallest bits per component is kept, not the range.
        out.colorDepthMin = images.minBitsPerComponent();
    }

    /** Ob irgendwo Transparenz vorkommt. */
    static void readTransparency(PDDocument doc, PdfMetrics.Builder out) {
        // Reduced to yes or no; where the transparency occurs is not kept.
        out.transparency = TransparencyCollector.collect(doc).any();
    }

    /** Der Text: liefert in einem Lesegang die Wortzahl und, falls gewünscht, den Text selbst. */
    static TextSummary readText(PDDocument doc, boolean keepText, int maxChars, PdfMetrics.Builder out) throws IOException {
        // Text and word count come from one extraction pass; keepText and maxChars only govern
        // whether, and how much, text is kept.
        TextSummary text = TextExtractor.extract(doc, keepText, maxChars, TextExtractor.FORM_BUDGET);
        out.words = text.words();
        // Returned because the builder stores only the word count; the text itself travels with
        // the summary.
        return text;
    }
}
