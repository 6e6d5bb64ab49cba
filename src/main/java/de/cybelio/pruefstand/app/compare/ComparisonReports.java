package de.cybelio.pruefstand.app.compare;

import de.cybelio.pruefstand.app.api.Downloads;
import de.cybelio.pruefstand.report.ReportOptions;
import de.cybelio.pruefstand.report.ReportSet;
import de.cybelio.pruefstand.report.html.Assets;
import de.cybelio.pruefstand.report.pdf.PdfCheck;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Berichte je Abgleich, bei Bedarf unter der Verzeichnissperre neu erzeugt. */
@Component
class ComparisonReports {

    /** Schnittstelle zum Erzeugen der Berichte. */
    @FunctionalInterface
    interface Writer {
        void write(ComparisonDirectory dir, ReportOptions options) throws IOException;
    }

    private final ComparisonStore store;

    private final Writer writer;

    @Autowired
    ComparisonReports(final ComparisonStore store) {
        // The production writer is ReportSet::write; the second constructor accepts any Writer
        // instead.
        this(store, ReportSet::write);
    }

    ComparisonReports(final ComparisonStore store, final Writer writer) {
        this.store = store;
        this.writer = writer;
    }

    /**
     * Schreibt die vollständige Berichtsmenge neu.
     *
     * @throws IOException bei Schreibfehlern
     */
    void write(final ComparisonDirectory dir) throws IOException {
        // No target file is given, so the refresh check is skipped and the PDF is always included.
        write(dir, true, null);
    }

    /**
     * Schreibt die Berichte unter der Verzeichnissperre neu; mit {@code only} nur, wenn diese Datei
     * dann noch veraltet ist.
     *
     * @throws IOException bei Schreibfehlern
     */
    private void write(final ComparisonDirectory dir, final boolean pdf, final Path only) throws IOException {
        dir.withLock(() -> {
            // The check is repeated under the lock. A caller that waited behind another writer
            // finds the file already fresh and writes nothing.
            if (only != null && !needsRefresh(dir, only)) {
                return null;
            }
            try {
                writer.write(dir, new ReportOptions(true, pdf));
            } finally {
                // Caches verwerfen, auch wenn das Schreiben scheitert.
                store.invalidate(dir.id());
            }
            return null;
        });
    }

    /**
     * Stellt sicher, dass ein Bericht nicht älter als das Analyse- und Urteilsergebnis ist und die
     * Prüfakte vorliegt, und liefert ihn anschließend.
     *
     * @return die Datei oder {@code null}, wenn der Bericht nicht erzeugbar war
     * @throws IOException bei Schreibfehlern
     */
    Path current(final ComparisonDirectory dir, final Path file) throws IOException {
        if (needsRefresh(dir, file)) {
            // The PDF is only produced when the PDF itself was requested.
            write(dir, file.equals(dir.pdf()), file);
        }
        // Writing may finish without producing the file; the caller then gets null.
        return Files.isRegularFile(file) ? file : null;
    }

    /** Ein Bericht braucht Neuerzeugung, wenn er fehlt, Inhalte fehlen oder er veraltet ist. */
    private static boolean needsRefresh(final ComparisonDirectory dir, final Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return true;
        }
        if (file.equals(dir.pdf())
                && PdfCheck.verdict(dir.pdfCheck()) == PdfCheck.Verdict.UNREADABLE) {
            return true;
        }
        // An HTML report whose embedded script differs from the current inline script is
        // rewritten.
        if (file.equals(dir.html()) && !Downloads.hasCurrentScript(file, Assets.inlineScript())) {
            return true;
        }
        if (file.equals(dir.pdf()) && !Files.isRegularFile(dir.pdfCheck())) {
            return true;
        }
        // Equal timestamps already make the assessments count as newer; the result JSON must be
        // strictly newer. A missing assessments file is ignored. A missing result JSON raises
        // IOException here.
        final FileTime age = Files.getLastModifiedTime(file);
        return (Files.isRegularFile(dir.assessments())
                        && Files.getLastModifiedTime(dir.assessments()).compareTo(age) >= 0)
                || (!file.equals(dir.json())
                        && Files.getLastModifiedTime(dir.json()).compareTo(age) > 0);
    }
}
