package de.cybelio.pruefstand.analysis.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;

/**
 * Konformitätsangaben des Dokuments: PDF/A-Anspruch, Ausgabeabsichten,
 * XMP-Metadaten, JavaScript und eingebettete Dateien. Gemeldet wird, was
 * die Datei angibt; geprüft wird es nicht.
 */
final class ConformanceReader {

    private static final COSName JS = COSName.getPDFName("JavaScript");

    private static final COSName EMBEDDED_FILES = COSName.getPDFName("EmbeddedFiles");

    private ConformanceReader() {
    }

    /** PDF/A-Anspruch aus XMP: der Teil, gefolgt von der kleingeschriebenen
     *  Konformitätsstufe, etwa "2b". */
    static void readClaim(Xmp xmp, PdfMetrics.Builder out) {
        String part = xmp.pdfaPart();
        if (part == null) {
            // Without a part there is no claim, and pdfaClaimed is left untouched.
            return;
        }
        String conformance = xmp.pdfaConformance();
        // Locale.ROOT keeps the lower-casing independent of the system language. Example: part "2"
        // with "B" gives "2b"; with no conformance the result is just "2".
        out.pdfaClaimed = part + (conformance == null ? "" : conformance.toLowerCase(Locale.ROOT));
    }

    /** Die Ausgabeabsichten als Subtyp und Bezeichner der Ausgabebedingung;
     *  Absichten ohne beides werden übergangen. */
    static void readOutputIntents(PDDocument doc, PdfMetrics.Builder out) throws IOException {
        List<String> intents = new ArrayList<>();
        for (PDOutputIntent intent : doc.getDocumentCatalog().getOutputIntents()) {
            // The subtype is read straight from the /S key of the raw dictionary.
            String type = intent.getCOSObject().getNameAsString(COSName.S);
            String identifier = intent.getOutputConditionIdentifier();
            // strip() removes the separator when one side is missing: type "GTS_PDFA1" without an
            // identifier gives "GTS_PDFA1". If both are missing the result is "" and the intent is
            // skipped.
            String text = ((type == null ? "" : type) + " "
                    + (identifier == null ? "" : identifier)).strip();
            if (!text.isEmpty()) {
                intents.add(text);
            }
        }
        // Always set, to an empty list when nothing qualifies.
        out.outputIntents = intents;
    }

    /** Nur: sind XMP-Metadaten vorhanden? */
    static void readXmp(PDDocument doc, PdfMetrics.Builder out) {
        out.xmp = doc.getDocumentCatalog().getMetadata() != null;
    }

    /** JavaScript im Namensbaum oder als OpenAction. */
    static void readJavaScript(PDDocument doc, PdfMetrics.Builder out) throws IOException {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        COSDictionary names = names(catalog);
        // A missing Names dictionary or JavaScript tree counts as none; count() accepts null.
        boolean inTree = names != null && NameTrees.count(names.getCOSDictionary(JS)) > 0;
        // Set before the OpenAction is read, so the name-tree result stands if that read throws.
        out.javascript = inTree;
        try {
            // Only a JavaScript action placed directly as the OpenAction counts; other action
            // types and destinations do not.
            out.javascript = inTree || catalog.getOpenAction() instanceof PDActionJavaScript;
        } catch (IOException | RuntimeException ignored) {
            // unlesbare OpenAction: es bleibt beim Befund des Namensbaums
        }
    }

    /** Anzahl der eingebetteten Dateien im Namensbaum. */
    static void readEmbeddedFiles(PDDocument doc, PdfMetrics.Builder out) {
        COSDictionary names = names(doc.getDocumentCatalog());
        // 0 when there is no Names dictionary; a missing EmbeddedFiles tree also counts as 0
        // through count().
        out.embeddedFiles = names == null ? 0 : NameTrees.count(names.getCOSDictionary(EMBEDDED_FILES));
    }

    /** Das rohe Names-Verzeichnis; {@code null}, wenn das Dokument keines hat. */
    private static COSDictionary names(PDDocumentCatalog catalog) {
        return catalog.getCOSObject().getCOSDictionary(COSName.NAMES);
    }
}
