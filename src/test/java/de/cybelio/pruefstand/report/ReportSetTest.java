/*
 * Runs a small comparison of two folders through ComparisonEngineTest, writes the full report set
 * and opens every output: HTML, JSON, its schema, CSV and PDF. The HTML and the extracted PDF text
 * are scanned for the !key! marker that stands for a text missing from the bundle, and the PDF
 * must pass the PDF check.
 */
package de.cybelio.pruefstand.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.compare.engine.ComparisonEngineTest;
import de.cybelio.pruefstand.report.html.Assets;
import de.cybelio.pruefstand.report.pdf.PdfCheck;
import de.cybelio.pruefstand.report.pdf.PdfaDocument;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Der Berichtssatz eines kleinen Abgleichs: jede Datei entsteht und lässt sich öffnen. */
class ReportSetTest {

    /** Ein Text, dessen Schlüssel im Bündel fehlt. */
    private static final Pattern MISSING_TEXT = Pattern.compile("![a-z][a-z0-9_.]*!");

    @TempDir
    Path root;

    @Test
    void reportSetOfAComparisonOpens() throws Exception {
        // The fixture's comparison yields three file entries, one of them bericht.pdf, and the
        // JSON, CSV and HTML assertions rely on that.
        ComparisonDirectory dir = ComparisonEngineTest.compareTwoFolders(root, "2b", null);

        ReportSet.write(dir, new ReportOptions(true, true));

        String html = Files.readString(dir.html());
        // The HTML must start with a byte order mark followed directly by the doctype.
        assertTrue(html.startsWith("\uFEFF<!DOCTYPE html>"));
        assertTrue(html.contains("@font-face") && html.contains(".ft tbody.fg"), "Stile eingebettet");
        // The script must appear inline, together with the marker derived from it.
        assertTrue(html.contains(Assets.scriptMarker(Assets.inlineScript()))
                && html.contains("<script>" + Assets.inlineScript() + "</script>"), "Skript eingebettet");
        assertTrue(html.contains("data-path=\"bericht.pdf\""));
        assertFalse(MISSING_TEXT.matcher(html).find(), "fehlender Text: " + find(html));

        assertEquals(3, Mappers.json().readTree(dir.json().toFile()).get("dateien").size());
        assertEquals("object", Mappers.json().readTree(dir.schema().toFile()).get("type").asString());
        assertTrue(Files.readString(dir.csv()).contains("bericht.pdf"));

        try (PDDocument pdf = Loader.loadPDF(dir.pdf().toFile())) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains(PdfaDocument.TITLE));
            assertFalse(MISSING_TEXT.matcher(text).find(), "fehlender Text: " + find(text));
        }
        // The failure message is built only if the assertion fails, and it shows the check output
        // if one was written.
        assertEquals(PdfCheck.Verdict.CONFORM, PdfCheck.verdict(dir.pdfCheck()),
                () -> Files.exists(dir.pdfCheck()) ? read(dir.pdfCheck()) : "keine Prüfung");
    }

    /**
     * Returns the first missing-text marker for the failure message, or an empty string when there
     * is none.
     */
    private static String find(String text) {
        var m = MISSING_TEXT.matcher(text);
        return m.find() ? m.group() : "";
    }

    /**
     * Returns the exception text instead of throwing, because the message supplier above cannot
     * throw a checked IOException.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }
}
