package de.cybelio.pruefstand.analysis.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;

/** Kopfdaten des Dokuments: Version, Seiten, Formate, Verschlüsselung, Werkzeuge und Titel. */
final class DocumentReader {

    private DocumentReader() {
    }

    /** Die PDF-Version, wie die Datei sie angibt. */
    static void readVersion(PDDocument doc, PdfMetrics.Builder out) {
        // Float.toString gives "1.7" for 1.7 and "2.0" for 2.
        out.pdfVersion = Float.toString(doc.getVersion());
    }

    static void readPages(PDDocument doc, PdfMetrics.Builder out) {
        out.pages = doc.getNumberOfPages();
    }

    /** Die verschiedenen Seitenformate in der Reihenfolge ihres ersten Vorkommens. */
    static void readPageFormats(PDDocument doc, PdfMetrics.Builder out) {
        // Keeps the order of first appearance and drops repeats, so a 10-page A4 file yields one
        // entry.
        Set<String> formats = new LinkedHashSet<>();
        // Set to an empty list up front, so a page tree that fails at once still leaves a list
        // rather than null.
        out.pageFormats = new ArrayList<>();
        try {
            for (PDPage page : doc.getPages()) {
                try {
                    // A page whose box or rotation cannot be read is skipped, and the loop goes
                    // on.
                    formats.add(PageFormats.describe(page.getCropBox(), page.getRotation()));
                } catch (RuntimeException ignored) {
                    // Blatt ohne lesbares Format wird übergangen
                }
                // Copied after every page, so if iterating the page tree fails midway, the formats
                // found so far remain.
                out.pageFormats = new ArrayList<>(formats);
            }
        } catch (RuntimeException ignored) {
            // Seitenbaum nicht lesbar: die bis dahin gesammelten Formate bleiben
        }
    }

    /** Ob das Dokument verschlüsselt ist. */
    static void readEncryption(PDDocument doc, PdfMetrics.Builder out) {
        out.encrypted = doc.isEncrypted();
    }

    /** Erzeugendes und schreibendes Werkzeug aus den Dokumentinformationen. */
    static void readTools(PDDocument doc, PdfMetrics.Builder out) {
        PDDocumentInformation info = doc.getDocumentInformation();
        // Blank entries become null; other entries are stripped.
        out.creator = blankToNull(info.getCreator());
        out.producer = blankToNull(info.getProducer());
    }

    /** Der Titel aus XMP, sonst aus den Dokumentinformationen. */
    static void readTitle(PDDocument doc, Xmp xmp, PdfMetrics.Builder out) throws IOException {
        String title = xmp.title();
        // The XMP title wins whenever it is present; the information dictionary is read only when
        // XMP has none. Only that fallback is stripped here.
        out.title = title != null ? title : blankToNull(doc.getDocumentInformation().getTitle());
    }

    private static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text.strip();
    }
}
