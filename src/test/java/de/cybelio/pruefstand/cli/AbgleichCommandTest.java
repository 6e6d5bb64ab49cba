/*
 * Runs the abgleich command through Main.run on two folders of generated PDFs and inspects the
 * comparison directory it writes. It covers the reports, the JSON result, the optical threshold
 * and the regeneration of reports with --berichte. bericht.pdf differs in page count, text and
 * image colour, while gleich.pdf is a byte copy, so exactly one file differs. out and err capture
 * the command's streams, and with --json stdout holds the comparison folder or id.
 */
package de.cybelio.pruefstand.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.compare.text.Texts;
import de.cybelio.pruefstand.report.pdf.PdfCheck;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tools.jackson.databind.JsonNode;

class AbgleichCommandTest {

    @TempDir
    Path dir;

    /**
     * Both buffers are shared by all runs of one test; out is reset where a second JSON output has
     * to be parsed on its own.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private Path alt;
    private Path neu;

    /** Zwei Ordner: bericht.pdf unterscheidet sich in Seiten, Text und Bild, gleich.pdf ist dieselbe Datei. */
    @BeforeEach
    void folders() throws Exception {
        alt = Files.createDirectories(dir.resolve("alt"));
        neu = Files.createDirectories(dir.resolve("neu"));
        pdf(alt.resolve("bericht.pdf"), 1, "Der alte Bericht", Color.RED);
        pdf(neu.resolve("bericht.pdf"), 2, "Der neue Bericht mit mehr Text", Color.BLUE);
        pdf(alt.resolve("gleich.pdf"), 1, "Gleich", Color.GREEN);
        // Copying rather than generating again keeps the bytes identical, so gleich.pdf must come
        // out as identisch.
        Files.copy(alt.resolve("gleich.pdf"), neu.resolve("gleich.pdf"));
    }

    @Test
    void comparesTwoFoldersAndWritesTheReports() throws Exception {
        // alt is named as reference and 2b as target level; one differing file makes the exit code
        // FINDINGS rather than OK.
        assertEquals(ExitCode.FINDINGS.code(), abgleich("--referenz", alt.toString(), "--soll-stufe", "2b", "--json"));
        // With --json, stdout holds one JSON object whose abgleichordner names the directory that
        // holds all reports.
        ComparisonDirectory comparison = new ComparisonDirectory(
                Path.of(Mappers.json().readTree(stdout()).get("abgleichordner").asString()));
        for (Path report : List.of(comparison.html(), comparison.csv(), comparison.pdf(), comparison.schema())) {
            assertTrue(Files.size(report) > 0, report.toString());
        }
        // The result stored at comparison.pdfCheck() must be judged CONFORM.
        assertEquals(PdfCheck.Verdict.CONFORM, PdfCheck.verdict(comparison.pdfCheck()));

        JsonNode json = Mappers.json().readTree(comparison.json().toFile());
        assertEquals("2b", json.at("/parameter/soll_stufe").asString());
        JsonNode changed = file(json, "bericht.pdf");
        assertEquals("abweichend", changed.get("status").asString());
        // je_quelle/1 is the entry for the second source, neu.
        JsonNode pair = changed.at("/je_quelle/1");
        // Page count, text and optics must all be among the difference keys; the keys are looked
        // up through Texts, and the actual list goes into the failure message.
        assertTrue(keys(pair).containsAll(
                List.of(Texts.get("art.seitenzahl"), Texts.get("art.text"), Texts.get("art.optik"))), keys(pair)::toString);
        // Red against blue over the drawn image exceeds the threshold that applies without
        // --optik-schwelle.
        assertTrue(pair.at("/optik/ueber_schwelle").asBoolean());
        // The target validation result must be present with a konform field, whatever its value.
        assertTrue(pair.at("/kennzahlen/validierung/soll").has("konform"));
        assertEquals("identisch", file(json, "gleich.pdf").get("status").asString());
    }

    /** Eine Seite weicht erst ab, wenn ihr Anteil über der Schwelle liegt; gemessen wird trotzdem. */
    @Test
    void opticsBelowTheThresholdAreNoDifference() throws Exception {
        // The threshold is given with a decimal comma; --still must leave err empty, as checked at
        // the end.
        assertEquals(ExitCode.FINDINGS.code(), abgleich("--optik-schwelle", "50,5", "--still", "--json"));
        ComparisonDirectory comparison = new ComparisonDirectory(
                Path.of(Mappers.json().readTree(stdout()).get("abgleichordner").asString()));
        JsonNode json = Mappers.json().readTree(comparison.json().toFile());
        // "50,5" must be parsed as 50.5 and stored with the parameters.
        assertEquals(50.5, json.at("/parameter/optik_einstellungen/schwelle_prozent").asDouble());
        JsonNode pair = file(json, "bericht.pdf").at("/je_quelle/1");
        // asBoolean(true) falls back to true, so the check fails both when the field is missing
        // and when it is true.
        assertFalse(pair.at("/optik/ueber_schwelle").asBoolean(true));
        // The page share is still measured and is positive, only not above 50.5.
        assertTrue(pair.at("/optik/seiten/0/anteil_prozent").asDouble() > 0);
        // Below the threshold the optics key is absent from the differences, yet the file still
        // differs through its page count and text.
        assertFalse(keys(pair).contains(Texts.get("art.optik")));
        assertTrue(err.toString(StandardCharsets.UTF_8).isEmpty());
    }

    @Test
    void reportsOfAStoredComparisonAreWrittenAgain() throws Exception {
        assertEquals(ExitCode.FINDINGS.code(), abgleich("--ohne-optik", "--json"));
        ComparisonDirectory comparison = new ComparisonDirectory(
                Path.of(Mappers.json().readTree(stdout()).get("abgleichordner").asString()));
        // Deleting two reports lets the second run prove that it writes them again.
        Files.delete(comparison.html());
        Files.delete(comparison.csv());

        out.reset();
        // With --berichte the command returns OK, even though the stored comparison has findings.
        assertEquals(ExitCode.OK.code(), run("abgleich", "--berichte", comparison.id(),
                "--arbeitsordner", dir.resolve("arbeitsordner").toString(), "--json"));
        // With --berichte, the JSON output names the id instead of the folder.
        assertEquals(comparison.id(), Mappers.json().readTree(stdout()).get("id").asString());
        assertTrue(Files.isRegularFile(comparison.html()));
        assertTrue(Files.isRegularFile(comparison.csv()));

        // Neben --berichte sind Abgleichsoptionen ein Bedienfehler; ein unbekannter Abgleich ebenso.
        assertEquals(ExitCode.USAGE.code(), run("abgleich", "--berichte", comparison.id(), "--pdfua",
                "--arbeitsordner", dir.resolve("arbeitsordner").toString()));
        assertEquals(ExitCode.USAGE.code(), run("abgleich", "--berichte", "gibt-es-nicht",
                "--arbeitsordner", dir.resolve("arbeitsordner").toString()));
    }

    private int abgleich(String... options) {
        // Every run names alt and neu as sources and uses one workspace under the temporary
        // directory, so all runs of a test share the stored comparisons.
        List<String> args = new ArrayList<>(List.of("abgleich", alt.toString(), neu.toString(),
                "--arbeitsordner", dir.resolve("arbeitsordner").toString()));
        args.addAll(List.of(options));
        return run(args.toArray(String[]::new));
    }

    private int run(String... args) {
        // The environment lookup returns null for every name; out and err receive the output, and
        // dir is passed as the fourth argument.
        return Main.run(args, TestEnvironment.of(name -> null, out, err, dir));
    }

    private String stdout() {
        return out.toString(StandardCharsets.UTF_8);
    }

    private static JsonNode file(JsonNode json, String path) {
        // Linear search by relative path; an unknown path fails the test with the path as message.
        for (JsonNode file : json.get("dateien")) {
            if (file.get("pfad").asString().equals(path)) {
                return file;
            }
        }
        throw new AssertionError(path);
    }

    private static List<String> keys(JsonNode pair) {
        List<String> keys = new ArrayList<>();
        // Collects the schluessel of each entry in unterschiede, in order.
        pair.get("unterschiede").forEach(d -> keys.add(d.get("schluessel").asString()));
        return keys;
    }

    private static void pdf(Path file, int pages, String text, Color color) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // new PDPage() uses the PDFBox default size, US Letter.
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                    // Only the first page carries the image, a 100×100 pixel square of the given
                    // colour drawn at 200×200 points.
                    if (i == 0) {
                        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = image.createGraphics();
                        g.setColor(color);
                        g.fillRect(0, 0, 100, 100);
                        g.dispose();
                        // LosslessFactory keeps the pixels exact, so each file's image holds one
                        // clean colour.
                        content.drawImage(LosslessFactory.createFromImage(document, image), 72, 400, 200, 200);
                    }
                }
            }
            document.save(file.toFile());
        }
    }
}
