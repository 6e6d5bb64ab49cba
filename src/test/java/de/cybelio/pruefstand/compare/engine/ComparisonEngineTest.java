package de.cybelio.pruefstand.compare.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.compare.ComparisonSpec;
import de.cybelio.pruefstand.compare.SourceSpec;
import de.cybelio.pruefstand.compare.Tolerances;
import de.cybelio.pruefstand.compare.input.InputCheck;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.OpticsPage;
import de.cybelio.pruefstand.compare.model.OpticsParameters;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.compare.text.Texts;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ComparisonEngineTest {

    @TempDir
    Path root;

    @Test
    void twoFoldersAreComparedWithOpticsAndWrittenAsJson() throws Exception {
        ComparisonDirectory dir = compareTwoFolders(root, null, OpticsParameters.defaults());

        ComparisonResult result = ComparisonResult.read(dir.json());
        assertTrue(result.finished());
        assertEquals(List.of("referenz", "vergleich"), result.sources().stream().map(s -> s.role()).toList());
        assertEquals(3, result.summary().files());
        assertEquals(Map.of("identisch", 1, "gleichwertig", 0, "unvollstaendig", 1, "abweichend", 1,
                "nicht_auswertbar", 0), result.summary().status());

        SourceFile changed = pair(result, "bericht.pdf");
        assertEquals("abweichend", changed.pairStatus());
        assertTrue(changed.differences().stream().anyMatch(d -> d.key().equals(Texts.get("art.seitenzahl"))));
        assertEquals(1, result.summary().perSource().get("B").categories().get("qualitaet"));
        // The optics compare the deviating pair page by page; the first page differs in its text.
        OpticsPage first = changed.optics().pages().get(0);
        assertTrue(first.sharePercent() > 0);
        assertTrue(Files.isRegularFile(dir.dir().resolve(first.image())));
        assertEquals("fehlt", pair(result, "nur-alt.pdf").state());
        assertEquals("unvollstaendig", pair(result, "nur-alt.pdf").pairStatus());
        assertEquals("identisch", pair(result, "gleich.pdf").pairStatus());
    }

    private static SourceFile pair(ComparisonResult result, String path) {
        FileEntry file = result.files().stream().filter(f -> f.path().equals(path)).findFirst().orElseThrow();
        return file.perSource().get(1);
    }

    /**
     * Gleicht zwei Ordner im Arbeitsplatz unter {@code root} ab: eine gleiche Datei, eine mit einer Seite mehr
     * und eine, die nur in der Referenz liegt.
     */
    public static ComparisonDirectory compareTwoFolders(Path root, String targetLevel, OpticsParameters optics)
            throws Exception {
        Path alt = Files.createDirectories(root.resolve("alt"));
        Path neu = Files.createDirectories(root.resolve("neu"));
        pdf(alt.resolve("gleich.pdf"), 1);
        Files.copy(alt.resolve("gleich.pdf"), neu.resolve("gleich.pdf"));
        pdf(alt.resolve("bericht.pdf"), 1);
        pdf(neu.resolve("bericht.pdf"), 2);
        pdf(alt.resolve("nur-alt.pdf"), 1);

        Workspace workspace = new Workspace(root.resolve("arbeitsplatz"));
        ComparisonSpec spec = new ComparisonSpec("Test", List.of(new SourceSpec(alt, false), new SourceSpec(neu, false)),
                0, Tolerances.defaults(), targetLevel, false, true, optics);
        assertEquals(List.of(), InputCheck.check(spec));
        ComparisonDirectory dir = workspace.createComparisonDirectory(LocalDate.now());
        new ComparisonEngine(workspace).run(spec, dir, ComparisonObserver.NONE, new AtomicBoolean());
        return dir;
    }

    private static void pdf(Path file, int pages) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    content.newLineAtOffset(72, 700);
                    content.showText("Seite " + (i + 1) + " von " + pages);
                    content.endText();
                }
            }
            document.save(file.toFile());
        }
    }
}
