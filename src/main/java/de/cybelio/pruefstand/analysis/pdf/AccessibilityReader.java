package de.cybelio.pruefstand.analysis.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;

/** Markierter Inhalt und Hauptsprache des Dokuments. */
final class AccessibilityReader {

    private AccessibilityReader() {
    }

    /**
     * Als getaggt gilt ein Dokument nur, wenn das Marked-Kennzeichen gesetzt
     * ist und ein Strukturbaum vorliegt.
     */
    static void readTagged(PDDocument doc, PdfMetrics.Builder out) {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        PDMarkInfo markInfo = catalog.getMarkInfo();
        // The Marked flag alone is not enough; without a structure tree root the document counts
        // as untagged.
        out.tagged = markInfo != null && markInfo.isMarked()
                && catalog.getStructureTreeRoot() != null;
    }

    /** Eine leere Sprachangabe zählt wie keine. */
    static void readLanguage(PDDocument doc, PdfMetrics.Builder out) {
        String language = doc.getDocumentCatalog().getLanguage();
        // A language with surrounding spaces is stored stripped; a blank or missing value gives
        // null.
        out.language = language == null || language.isBlank() ? null : language.strip();
    }
}
