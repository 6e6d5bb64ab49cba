/*
 * Loads a PDF with PDFBox after calling PdfBoxSetup.ensure, so every caller gets the same
 * preparation, and hands the open document to the caller.
 */
package de.cybelio.pruefstand.analysis.pdf;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Öffnet PDFs für Analyse, Vorschau und optischen Vergleich an einer Stelle;
 * vor dem ersten Zugriff wird der Schriftcache eingerichtet ({@link PdfBoxSetup}).
 */
public final class PdfFiles {

    private PdfFiles() {
    }

    /**
     * Öffnet die Datei ohne Passwort; der Aufrufer schließt das Dokument.
     *
     * @throws org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException wenn ein Passwort nötig ist
     */
    public static PDDocument open(Path file) throws IOException {
        PdfBoxSetup.ensure();
        // The returned document holds resources until it is closed, so callers are expected to use
        // try-with-resources.
        return Loader.loadPDF(file.toFile());
    }
}
