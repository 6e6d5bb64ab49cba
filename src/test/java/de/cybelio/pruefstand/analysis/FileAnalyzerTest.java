/*
 * Tests file analysis on PDFs that PDFBox builds during the test. It covers measurement, text
 * extraction and PDF/A validation in FileAnalyzer, page rendering, optical page comparison, and
 * the handling of a file that is a PDF only by name. writePdf puts Helvetica text on each page and
 * attaches an XMP packet that claims PDF/A part 2 conformance B and a padded title. This gives
 * known input for the claimed level, the title trimming and the expected validation failures.
 */
package de.cybelio.pruefstand.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.analysis.optics.OpticalComparer;
import de.cybelio.pruefstand.analysis.optics.OpticsSettings;
import de.cybelio.pruefstand.analysis.optics.PageDiff;
import de.cybelio.pruefstand.analysis.pdf.PdfMetrics;
import de.cybelio.pruefstand.analysis.render.PageRenderer;
import de.cybelio.pruefstand.analysis.render.PreviewException;
import de.cybelio.pruefstand.analysis.verapdf.PdfaLevel;
import de.cybelio.pruefstand.analysis.verapdf.ValidationResult;
import de.cybelio.pruefstand.analysis.verapdf.VeraPdfValidator;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileAnalyzerTest {

    /**
     * The packet claims part 2 with conformance B, which the analyzer reports as "2b"; the spaces
     * around the title must not survive into the metrics.
     */
    private static final String XMP = """
            <?xpacket begin="" id="W5M0MpCehiHzreSzNTczkc9d"?>
            <x:xmpmeta xmlns:x="adobe:ns:meta/">
             <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
              <rdf:Description rdf:about="" xmlns:pdfaid="http://www.aiim.org/pdfa/ns/id/"
                  pdfaid:part="2" pdfaid:conformance="B"/>
              <rdf:Description rdf:about="" xmlns:dc="http://purl.org/dc/elements/1.1/">
               <dc:title><rdf:Alt><rdf:li xml:lang="x-default"> Prüfbericht </rdf:li></rdf:Alt></dc:title>
              </rdf:Description>
             </rdf:RDF>
            </x:xmpmeta>
            <?xpacket end="w"?>""";

    @TempDir
    Path dir;

    @Test
    void pdfIsMeasuredAndValidatedAgainstClaimAndTarget() throws Exception {
        Path pdf = writePdf("brief.pdf", 1);
        try (FileAnalyzer analyzer = new FileAnalyzer()) {
            // The target level 1b differs from the claimed 2b, so the analysis has to produce two
            // separate validations, one for the claim and one for the target.
            AnalyzedFile result = analyzer.analyze(pdf, new AnalysisOptions(PdfaLevel.PDFA_1B, false, true));
            FileMetrics metrics = result.metrics();
            assertNull(metrics.error());
            // The hash must be the lowercase hex SHA-256 of the raw file bytes, as HexFormat.of()
            // produces.
            assertEquals(HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pdf))), metrics.sha256());
            assertTrue(metrics.pdf());
            PdfMetrics pdfMetrics = metrics.pdfMetrics();
            assertEquals(1, pdfMetrics.pages());
            // The XMP title " Prüfbericht " comes back trimmed.
            assertEquals("Prüfbericht", pdfMetrics.title());
            assertEquals("2b", pdfMetrics.pdfaClaimed());
            // Text extraction must find the string that writePdf draws on every page.
            assertTrue(result.text().contains("Hallo Welt"));
            // Helvetica is not embedded and there is no output intent: both levels fail with rules.
            ValidationResult claimed = metrics.validations().claimed();
            assertEquals("2b", claimed.level());
            assertFalse(claimed.compliant());
            assertFalse(claimed.rules().isEmpty());
            assertEquals("1b", metrics.validations().target().level());
            assertFalse(metrics.validations().target().compliant());
            // With both validations failing, no level counts as achieved and the value equals
            // FileMetrics.NONE.
            assertEquals(FileMetrics.NONE, metrics.pdfaAchieved());

            // Here the target is 2b, the same level as the claim, and both checks still fail for
            // the same file.
            ConformanceCheck check = analyzer.conformance(pdf, PdfaLevel.PDFA_2B);
            assertEquals("2b", check.claimed());
            assertFalse(check.claimCompliant());
            assertFalse(check.targetCompliant());
        }
        // The validator's version must consist of three dot-separated numbers.
        assertTrue(VeraPdfValidator.version().matches("\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    void pagesAreRenderedAndComparedOptically() throws Exception {
        Path one = writePdf("eins.pdf", 1);
        Path two = writePdf("zwei.pdf", 2);
        // Pages are counted from 0: index 1 is the second page of zwei.pdf, while the one-page
        // eins.pdf has no index 1 and reports pageMissing below.
        byte[] png = PageRenderer.render(two, 1, 100);
        // Bytes 1 to 3 of every PNG signature spell "PNG".
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        assertTrue(assertThrows(PreviewException.class, () -> PageRenderer.render(one, 1, 100)).pageMissing());
        // The lambda gives each page number its own diff image path inside the temporary
        // directory.
        List<PageDiff> pages = OpticalComparer.compare(one, two, new OpticsSettings(5, 72, 0),
                n -> dir.resolve("diff-" + n + ".png"));
        // writePdf draws the same content on every page, so page 0 is identical in both files and
        // its share is 0.0, yet a diff image is still written.
        assertEquals(0.0, pages.get(0).sharePercent());
        assertTrue(Files.isRegularFile(pages.get(0).image()));
        // The second file's extra page has no counterpart and carries this hint text.
        assertEquals("Seite 2 gibt es nur in einer der beiden Dateien.", pages.get(1).hintText());
    }

    @Test
    void otherFilesAreHashedButNotInspected() throws Exception {
        // The header counts only within the first 1024 bytes, whatever the file is called.
        Path text = dir.resolve("brief.pdf");
        // The header starts at offset 1024, one byte past the range that is inspected, so this
        // .pdf file counts as non-PDF.
        Files.writeString(text, "x".repeat(1024) + "%PDF-1.7");
        try (FileAnalyzer analyzer = new FileAnalyzer()) {
            FileMetrics metrics = analyzer.analyze(text, AnalysisOptions.defaults()).metrics();
            assertFalse(metrics.pdf());
            assertNull(metrics.pdfMetrics());
            // Non-PDFs are still hashed: 32 bytes of SHA-256 give 64 hex characters.
            assertEquals(64, metrics.sha256().length());
            // conformance does not throw for a non-PDF and reports this error text instead.
            assertEquals("Die Datei ist kein PDF.", analyzer.conformance(text, PdfaLevel.PDFA_2B).error());
        }
    }

    private Path writePdf(String name, int pageCount) throws Exception {
        Path pdf = dir.resolve(name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pageCount; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (var content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    content.newLineAtOffset(72, 700);
                    content.showText("Hallo Welt");
                    content.endText();
                }
            }
            // The packet is stored as the catalog's metadata stream, which is where the analyzer
            // reads the claimed level and the title.
            PDMetadata metadata = new PDMetadata(doc);
            metadata.importXMPMetadata(XMP.getBytes(StandardCharsets.UTF_8));
            doc.getDocumentCatalog().setMetadata(metadata);
            doc.save(pdf.toFile());
        }
        return pdf;
    }
}
