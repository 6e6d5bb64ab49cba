package de.cybelio.pruefstand.analysis.optics;

import de.cybelio.pruefstand.analysis.pdf.PdfFiles;
import de.cybelio.pruefstand.analysis.text.Texts;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Vergleicht das Druckbild zweier PDFs seitenweise: Seite n der Referenz
 * gegen Seite n der Vergleichsdatei.
 *
 * <p>Abweichende Formate werden nicht verglichen, sondern als Hinweis
 * gemeldet. Je verglichener Seite entsteht ein Differenzbild als PNG.
 * Fehlende Seiten werden benannt, nicht erfunden.
 */
public final class OpticalComparer {

    /** Bildpixel-Obergrenze je Seitenabbild; größere Seiten werden
     *  verhältnistreu verkleinert. */
    public static final long MAX_PIXELS = 12_000_000L;

    /** Toleranz in Punkt, innerhalb derer zwei Formate als gleich gelten. */
    static final float FORMAT_TOLERANCE_PT = 1f;

    /** Punkte je Zoll — PDFs rechnen in 1/72. */
    private static final double POINTS_PER_INCH = 72d;

    private OpticalComparer() {
    }

    /**
     * Vergleicht und sammelt die Seitenergebnisse in einer Liste.
     *
     * @throws OpticsException wenn eine der PDFs nicht lesbar ist
     * @throws InterruptedException beim Abbruch
     */
    public static List<PageDiff> compare(Path reference, Path comparison,
                        OpticsSettings settings, IntFunction<Path> diffTarget)
            throws OpticsException, InterruptedException {
        List<PageDiff> pages = new ArrayList<>();
        compare(reference, comparison, settings, diffTarget, pages::add);
        // The caller gets an unmodifiable copy. List.copyOf would reject null entries, but page()
        // never returns null.
        return List.copyOf(pages);
    }

    /**
     * Vergleicht und reicht jede Seite an {@code finished} weiter, sobald
     * sie fertig ist.
     *
     * @throws OpticsException wenn eine der PDFs nicht lesbar ist
     * @throws InterruptedException beim Abbruch
     */
    public static void compare(Path reference, Path comparison, OpticsSettings settings,
                               IntFunction<Path> diffTarget, Consumer<PageDiff> finished)
            throws OpticsException, InterruptedException {
        // Checked before any file is opened, so a run that is already cancelled reads nothing.
        checkInterrupted();
        try (Documents docs = Documents.open(reference, comparison)) {
            // The larger page count drives the loop, so pages that only one file has are still
            // reported as MISSING; settings.pages() caps it. Example: 3 and 5 pages with a cap of
            // 10 give five results, with pages 4 and 5 MISSING. Two empty files give none.
            int count = Math.min(settings.pages(),
                    Math.max(docs.referencePages(), docs.comparisonPages()));
            for (int n = 1; n <= count; n++) {
                // Cancellation takes effect between pages; a page that is already rendering runs
                // to its end.
                checkInterrupted();
                // Results reach the consumer in page order, 1-based, one per step.
                finished.accept(docs.page(n, settings, diffTarget));
            }
        }
    }

    /**
     * Skalierung für das Rendern: die gewünschte Auflösung, gedeckelt
     * auf {@link #MAX_PIXELS} je Seite.
     */
    static float scale(Size a, Size b, int dpi) {
        // Both pages are rendered at one shared scale, sized for the larger width and height, so
        // the two images come out at nearly the same pixel size.
        double width = Math.max(a.width(), b.width());
        double height = Math.max(a.height(), b.height());
        // Points to pixels: 300 dpi gives 300 / 72 ≈ 4.17 pixels per point.
        double scale = dpi / POINTS_PER_INCH;
        // Example: A4 at 595 × 842 pt and 400 dpi would need about 15.5 million pixels, so the
        // scale drops to sqrt(12,000,000 / 500,990) ≈ 4.894, about 352 dpi. A page with zero width
        // or height never enters this branch.
        if (width * scale * height * scale > MAX_PIXELS) {
            scale = Math.sqrt(MAX_PIXELS / (width * height));
            // Abgerundet, damit die Rundung das Ergebnis nicht über die Grenze schiebt.
            return Math.nextDown((float) scale);
        }
        return (float) scale;
    }

    /** Erreichte Auflösung als ganze dpi — was die Seite wirklich bekam,
     *  nicht was gewünscht war. */
    static int dpi(float scale) {
        // Taken from the scale actually used, so a capped page reports 4.894 × 72 ≈ 352 dpi, not
        // the requested value.
        return (int) Math.round(scale * POINTS_PER_INCH);
    }

    /** Seitenmaß in Punkt nach der CropBox; bei gedrehter Seite sind Breite
     *  und Höhe getauscht. */
    record Size(float width, float height) {
        static Size of(PDPage page) {
            PDRectangle box = page.getCropBox();
            // Any rotation that is not a multiple of 180 swaps width and height, including
            // negative values such as -90.
            boolean turned = page.getRotation() % 180 != 0;
            return turned ? new Size(box.getHeight(), box.getWidth())
                          : new Size(box.getWidth(), box.getHeight());
        }

        boolean sameFormat(Size other) {
            // Each side must agree within 1 pt, so A4 (595 × 842) and Letter (612 × 792) count as
            // different formats.
            return Math.abs(width - other.width) <= FORMAT_TOLERANCE_PT
                    && Math.abs(height - other.height) <= FORMAT_TOLERANCE_PT;
        }
    }

    /**
     * Schreibt ein Differenzbild als PNG; schlägt das fehl, wird die
     * Teildatei entfernt. Nur der Abbruch wird als
     * {@link InterruptedException} weitergereicht.
     */
    static void writeImage(BufferedImage image, Path target) throws OpticsException, InterruptedException {
        try {
            // The path is made absolute first, so a bare file name still yields its directory;
            // only a root path has no parent.
            Path parent = target.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // ImageIO.write returns false instead of throwing when no PNG writer accepts the
            // image. That case becomes an error, so the partial file is removed as well.
            if (!ImageIO.write(image, "png", target.toFile())) {
                throw new IOException("PNG nicht schreibbar");
            }
        } catch (IOException | RuntimeException e) {
            // The partial file is removed before the error is raised; failure() may turn the error
            // into an InterruptedException.
            deleteQuietly(target, e);
            throw failure(Texts.get("optik.bild.fehler", ErrorChain.of(e)), e);
        }
    }

    private static void deleteQuietly(Path target, Exception cause) {
        try {
            Files.deleteIfExists(target);
        } catch (IOException | RuntimeException e) {
            // A failed delete is attached to the original error instead of replacing it.
            cause.addSuppressed(e);
        }
    }

    /** Wirft, wenn der Thread unterbrochen wurde. */
    private static void checkInterrupted() throws InterruptedException {
        // Thread.interrupted() clears the flag; from here on the InterruptedException carries the
        // signal.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Macht aus einer Ausnahme einen fachlichen Fehler; ein Abbruch wird
     * stattdessen als {@link InterruptedException} geworfen.
     */
    private static OpticsException failure(String text, Throwable cause) throws InterruptedException {
        // A cancel shows up either as the interrupt flag or as the I/O exceptions that NIO
        // channels and streams throw when interrupted. Checking the flag also clears it.
        if (Thread.interrupted() || cause instanceof ClosedByInterruptException
                || cause instanceof InterruptedIOException) {
            InterruptedException interrupted = new InterruptedException();
            interrupted.initCause(cause);
            throw interrupted;
        }
        // Returned, not thrown, so callers write throw failure(...) and the compiler sees that
        // path end.
        return new OpticsException(text, cause);
    }

    /** Beide PDFs samt je einem Renderer; sie werden gemeinsam geschlossen. */
    private static final class Documents implements AutoCloseable {

        private final PDDocument reference;

        private final PDDocument comparison;

        private final PDFRenderer referenceRenderer;

        private final PDFRenderer comparisonRenderer;

        private Documents(PDDocument reference, PDDocument comparison) {
            this.reference = reference;
            this.comparison = comparison;
            // One renderer per document, created once and reused for every page.
            this.referenceRenderer = renderer(reference);
            this.comparisonRenderer = renderer(comparison);
        }

        /**
         * Liest beide Eingaben: scheitert die zweite, wird die erste sofort
         * wieder geschlossen.
         */
        @SuppressWarnings("resource")
        static Documents open(Path reference, Path comparison) throws OpticsException, InterruptedException {
            // The reference loads first. If the comparison fails to load, or the constructor
            // throws, the reference that is already open is closed before the error propagates.
            PDDocument ref = load(reference, "optik.referenz.unlesbar");
            try {
                return new Documents(ref, load(comparison, "optik.vergleich.unlesbar"));
            } catch (OpticsException | InterruptedException | RuntimeException e) {
                closeQuietly(ref);
                throw e;
            }
        }

        int referencePages() {
            return reference.getNumberOfPages();
        }

        int comparisonPages() {
            return comparison.getNumberOfPages();
        }

        PageDiff page(int n, OpticsSettings settings, IntFunction<Path> diffTarget)
                throws OpticsException, InterruptedException {
            // A page that only one file has is reported as MISSING without rendering. No diff
            // image is made and diffTarget is not called.
            if (n > referencePages() || n > comparisonPages()) {
                return PageDiff.notCompared(n, PageDiff.Hint.MISSING);
            }
            float scale;
            PixelDiff.Result result;
            try {
                // getPage is 0-based; n is 1-based.
                Size a = Size.of(reference.getPage(n - 1));
                Size b = Size.of(comparison.getPage(n - 1));
                // Differing formats stop here, before rendering, so no image file is written for
                // this page.
                if (!a.sameFormat(b)) {
                    return PageDiff.notCompared(n, PageDiff.Hint.FORMAT);
                }
                scale = OpticalComparer.scale(a, b, settings.dpi());
                result = render(n - 1, scale, settings.colorDistance());
            } catch (IOException | RuntimeException e) {
                // Read and render errors carry the 1-based page number; a cancel becomes an
                // InterruptedException instead.
                throw OpticalComparer.failure(Texts.get("optik.seite.fehler", String.valueOf(n), ErrorChain.of(e)), e);
            }
            // A target is requested only for pages that were actually compared.
            Path image = diffTarget.apply(n);
            // Kept outside the try, so a write failure gets its own message and removes its
            // partial file.
            OpticalComparer.writeImage(result.image(), image);
            return PageDiff.compared(n, result.sharePercent(),
                    OpticalComparer.dpi(scale), image);
        }

        private PixelDiff.Result render(int index, float scale, int colorDistance) throws IOException {
            // Both pages use the same scale, but their pixel sizes can still differ slightly;
            // PixelDiff compares only the common area. The reference image is freshly rendered, so
            // PixelDiff may draw into it.
            BufferedImage ref = referenceRenderer.renderImage(index, scale, ImageType.RGB);
            BufferedImage cmp = comparisonRenderer.renderImage(index, scale, ImageType.RGB);
            return PixelDiff.compare(ref, cmp, colorDistance);
        }

        @Override
        public void close() {
            // Closed in reverse order of opening. Errors are swallowed, so the second close always
            // runs.
            closeQuietly(comparison);
            closeQuietly(reference);
        }

        private static PDFRenderer renderer(PDDocument doc) {
            PDFRenderer renderer = new PDFRenderer(doc);
            // Lets PDFBox subsample large images while rendering to save memory. Both documents
            // use the same setting, so they are rendered alike.
            renderer.setSubsamplingAllowed(true);
            return renderer;
        }

        private static PDDocument load(Path file, String textKey) throws OpticsException, InterruptedException {
            try {
                return PdfFiles.open(file);
            } catch (InvalidPasswordException e) {
                throw OpticalComparer.failure(Texts.get(textKey, Texts.get("optik.passwort")), e);
            } catch (IOException | RuntimeException e) {
                throw OpticalComparer.failure(Texts.get(textKey, ErrorChain.of(e)), e);
            }
        }

        private static void closeQuietly(PDDocument doc) {
            try {
                doc.close();
            } catch (IOException ignored) {
                // Fehler beim Schließen sind hier ohne Belang
            }
        }
    }
}
