package de.cybelio.pruefstand.report;

import de.cybelio.pruefstand.compare.assessment.Assessments;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.report.csv.CsvReport;
import de.cybelio.pruefstand.report.html.HtmlReport;
import de.cybelio.pruefstand.report.json.JsonReport;
import de.cybelio.pruefstand.report.pdf.PdfCheck;
import de.cybelio.pruefstand.report.pdf.PdfaDocument;
import de.cybelio.pruefstand.report.shortreport.ShortReport;
import de.cybelio.pruefstand.workspace.Version;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Erzeugt aus dem gespeicherten Ergebnis den Berichtssatz: JSON, CSV und je
 * nach Vorgabe HTML und den PDF-Bericht.
 */
public final class ReportSet {

    private ReportSet() {
    }

    /**
     * Schreibt den Berichtssatz neu aus dem gespeicherten Ergebnis — unter
     * der Sperre des Vergleichsverzeichnisses, mit den gespeicherten
     * Bewertungen. Ist das Ergebnis nicht vorhanden oder nicht fertig,
     * geschieht nichts.
     */
    public static void write(ComparisonDirectory dir, ReportOptions options) throws IOException {
        // The lambda has to return a value, so it returns null; the lock covers the read and every
        // report write.
        dir.withLock(() -> {
            writeLocked(dir, options);
            return null;
        });
    }

    private static void writeLocked(ComparisonDirectory dir, ReportOptions options) throws IOException {
        // A missing result file is not an error: no report is written and nothing is created.
        if (!Files.isRegularFile(dir.json())) return;
        var stored = ComparisonResult.read(dir.json());
        if (!stored.finished()) return;
        // Assessments embedded in the stored result are dropped first, so only those loaded from
        // the comparison directory end up in the reports.
        var plain = stored.withoutAssessments();
        var merged = Assessments.load(dir.dir(), plain).mergeInto(plain);
        // Erzeuger neu setzen: der Bericht nennt die Version, die ihn
        // erzeugt hat.
        var current = new ComparisonResult(merged.format(), "Doconform Prüfstand " + Version.current(),
                merged.id(), merged.label(), merged.state(), merged.message(), merged.created(),
                merged.versions(), merged.parameters(), merged.sources(), merged.summary(),
                merged.assessment(), merged.files());
        // This overwrites the file read above, so the stored JSON now carries the merged
        // assessments and the new producer.
        JsonReport.write(current, dir.json());
        JsonReport.writeSchema(dir.schema());
        CsvReport.write(current, dir.csv());
        if (options.html()) writeHtml(dir, current);
        if (options.pdf()) writePdf(dir, current);
    }

    private static void writePdf(ComparisonDirectory dir, ComparisonResult result) throws IOException {
        // The old check result goes first, so a failure in the PDF or the check cannot leave an
        // earlier check result beside a new PDF.
        Files.deleteIfExists(dir.pdfCheck());
        ShortReport.write(result, dir.pdf());
        PdfCheck.run(dir.pdf(), PdfaDocument.CLAIM, dir.pdfCheck());
    }

    private static void writeHtml(ComparisonDirectory dir, ComparisonResult result) throws IOException {
        HtmlReport.write(result, dir.html());
    }
}
