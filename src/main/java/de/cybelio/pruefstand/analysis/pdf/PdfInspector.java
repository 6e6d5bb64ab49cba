/*
 * Opens a PDF once and fills a PdfMetrics.Builder through a fixed sequence of reader calls. Each
 * call is wrapped by attempt, so a failing metric leaves only its own field null. withDocument
 * opens and closes the document and turns open and read failures into PdfUnreadableException,
 * except abort signals, which pass through unchanged. The XMP metadata is parsed once per document
 * and shared by the title and claim readers, and claim reuses the same open path to fill only the
 * claimed PDF/A level.
 */
package de.cybelio.pruefstand.analysis.pdf;

import de.cybelio.pruefstand.analysis.pdf.limit.Abort;
import de.cybelio.pruefstand.analysis.pdf.text.TextExtractor;
import de.cybelio.pruefstand.analysis.pdf.text.TextSummary;
import de.cybelio.pruefstand.analysis.text.Texts;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * Liest Kennzahlen aus einer PDF-Datei. Ist das Dokument nicht zu öffnen,
 * entsteht eine {@link PdfUnreadableException}; jede Kennzahl wird einzeln
 * gelesen, damit ein Fehler nur das eigene Feld verliert. Abbruchsignale
 * werden nie geschluckt.
 */
public final class PdfInspector {

    private static final System.Logger LOG = System.getLogger(PdfInspector.class.getName());

    private PdfInspector() {
    }

    public static PdfMetrics inspect(Path file) throws PdfUnreadableException {
        // Skips text extraction and keeps only the metrics of the inspection.
        return inspect(file, false).metrics();
    }

    public static Inspection inspect(Path file, boolean text) throws PdfUnreadableException {
        return inspect(file, text, TextExtractor.MAX_CHARS);
    }

    public static Inspection inspect(Path file, boolean text, int maxTextChars)
            throws PdfUnreadableException {
        return withDocument(file, doc -> read(doc, text, maxTextChars));
    }

    /**
     * Nur die beanspruchte PDF/A-Stufe aus den XMP-Metadaten.
     */
    public static String claim(Path file) throws PdfUnreadableException {
        return withDocument(file, doc -> {
            PdfMetrics.Builder out = new PdfMetrics.Builder();
            // Errors from readClaim are not isolated here, so they surface as
            // PdfUnreadableException through withDocument; only XMP parsing errors are absorbed.
            ConformanceReader.readClaim(parseXmp(doc), out);
            return out.pdfaClaimed;
        });
    }

    private static <T> T withDocument(Path file, Reading<T> reading)
            throws PdfUnreadableException {
        // The try-with-resources closes the document on every exit, including when a reader
        // throws.
        try (var doc = PdfFiles.open(file)) {
            return reading.read(doc);
        } catch (Abort.Signal signal) {
            throw signal;
        } catch (InvalidPasswordException e) {
            throw new PdfUnreadableException(Texts.get("pdf.passwort"), e);
        } catch (IOException | RuntimeException e) {
            throw new PdfUnreadableException(Texts.get("pdf.unlesbar", ErrorChain.of(e)), e);
        }
    }

    private static Inspection read(PDDocument doc, boolean text, int maxTextChars) {
        PdfMetrics.Builder out = new PdfMetrics.Builder();
        // Parsed before the attempts; a broken metadata stream degrades to Xmp.EMPTY for title and
        // claim instead of stopping the whole read.
        Xmp xmp = parseXmp(doc);
        attempt("Version", () -> DocumentReader.readVersion(doc, out));
        attempt("Seiten", () -> DocumentReader.readPages(doc, out));
        attempt("Seitenformate", () -> DocumentReader.readPageFormats(doc, out));
        attempt("Verschlüsselung", () -> DocumentReader.readEncryption(doc, out));
        attempt("Werkzeuge", () -> DocumentReader.readTools(doc, out));
        attempt("Titel", () -> DocumentReader.readTitle(doc, xmp, out));
        attempt("Stufe", () -> ConformanceReader.readClaim(xmp, out));
        attempt("OutputIntents", () -> ConformanceReader.readOutputIntents(doc, out));
        attempt("XMP", () -> ConformanceReader.readXmp(doc, out));
        attempt("JavaScript", () -> ConformanceReader.readJavaScript(doc, out));
        attempt("Anhänge", () -> ConformanceReader.readEmbeddedFiles(doc, out));
        attempt("Lesezeichen", () -> StructureReader.readBookmarks(doc, out));
        attempt("Links", () -> StructureReader.readLinks(doc, out));
        attempt("Formular", () -> StructureReader.readForm(doc, out));
        attempt("Tagged", () -> AccessibilityReader.readTagged(doc, out));
        attempt("Sprache", () -> AccessibilityReader.readLanguage(doc, out));
        attempt("Schriften", () -> ContentReader.readFonts(doc, out));
        attempt("Bilder", () -> ContentReader.readImages(doc, out));
        attempt("Transparenz", () -> ContentReader.readTransparency(doc, out));
        // A one-element array lets the lambda hand its result out, since a lambda cannot assign a
        // local variable; it stays null if text reading fails.
        TextSummary[] summary = {null};
        attempt("Text", () -> summary[0] = ContentReader.readText(doc, text, maxTextChars, out));
        // Ein abgebrochener Lauf liefert kein Ergebnis.
        Abort.check();
        // Without a text summary the inspection carries no text and is not marked truncated.
        return summary[0] == null
                ? new Inspection(out.build(), null, false)
                : new Inspection(out.build(), summary[0].text(), summary[0].truncated());
    }

    private static Xmp parseXmp(PDDocument doc) {
        try {
            return Xmp.parse(doc.getDocumentCatalog().getMetadata());
        } catch (RuntimeException brokenStream) {
            return Xmp.EMPTY;
        }
    }

    /**
     * Fängt Fehler und Stapelüberlauf einer Kennzahl ab, aber nie
     * Abbruchsignale.
     */
    static void attempt(String metric, Step step) {
        // Checking before each step means an abort requested mid-run stops at the next metric
        // rather than after all of them.
        Abort.check();
        try {
            step.run();
        } catch (Exception | StackOverflowError skipped) {
            // Diese Kennzahl bleibt unbekannt.
            Abort.rethrowIfSignal(skipped);
            LOG.log(System.Logger.Level.DEBUG,
                    "Kennzahl nicht lesbar: " + metric, skipped);
        }
    }

    @FunctionalInterface
    interface Step {
        /**
         * Declared to throw Exception so readers can throw IOException straight into attempt.
         */
        void run() throws Exception;
    }

    @FunctionalInterface
    private interface Reading<T> {
        T read(PDDocument doc);
    }
}
