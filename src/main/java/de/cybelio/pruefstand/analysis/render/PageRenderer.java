package de.cybelio.pruefstand.analysis.render;

import de.cybelio.pruefstand.analysis.pdf.PdfFiles;
import de.cybelio.pruefstand.analysis.text.Texts;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Rendert PDF-Seiten als PNG f&uuml;r die Vorschau.
 */
public final class PageRenderer {

    /**
     * Gr&ouml;&szlig;te Breite eines gerenderten Bildes in Pixeln.
     */
    public static final int MAX_WIDTH = 1600;

    /**
     * Gr&ouml;&szlig;te H&ouml;he eines gerenderten Bildes in Pixeln; h&ouml;here Seiten werden
     * entsprechend kleiner skaliert.
     */
    static final int MAX_HEIGHT = 12_800;

    private PageRenderer() {
    }

    /**
     * Rendert eine Seite als PNG. Breiten &uuml;ber {@link #MAX_WIDTH} werden darauf gekappt.
     *
     * @param pdf       Datei
     * @param pageIndex Null-basiert
     * @param widthPx   Vom Aufrufer verlangte Breite
     * @return PNG
     */
    public static byte[] render(Path pdf, int pageIndex, int widthPx) throws PreviewException {
        // This is checked before the file is opened, so a bad width surfaces as
        // IllegalArgumentException, not as a PreviewException.
        if (widthPx < 1) {
            throw new IllegalArgumentException("Breite muss mindestens 1 Pixel sein: " + widthPx);
        }
        try (var doc = open(pdf)) {
            if (pageIndex < 0 || pageIndex >= doc.getNumberOfPages()) {
                // The message shows the page one-based, and pageMissing lets callers tell a wrong
                // index from an unreadable file. This exception passes through the catch below
                // unchanged.
                throw new PreviewException(Texts.get("vorschau.seite", pageIndex + 1), true, null);
            }
            float scale = scale(doc.getPage(pageIndex), Math.min(widthPx, MAX_WIDTH));
            var renderer = new PDFRenderer(doc);
            // Subsampling lets PDFBox downscale large images while decoding, which saves memory at
            // the cost of image detail.
            renderer.setSubsamplingAllowed(true);
            return png(renderer.renderImage(pageIndex, scale, ImageType.RGB));
        } catch (IOException | RuntimeException e) {
            // PDFBox runtime exceptions are wrapped as well, so callers only handle
            // PreviewException.
            throw unreadable(e);
        }
    }

    /**
     * Anzahl der Seiten.
     *
     * @throws PreviewException Wenn das PDF nicht zu &ouml;ffnen ist
     */
    public static int pageCount(Path pdf) throws PreviewException {
        try (var doc = open(pdf)) {
            return doc.getNumberOfPages();
        } catch (IOException | RuntimeException e) {
            throw unreadable(e);
        }
    }

    private static PDDocument open(Path pdf) throws PreviewException {
        try {
            // Genutzt wird die zentrale Oeffnungsbehandlung:
            return PdfFiles.open(pdf);
        } catch (InvalidPasswordException e) {
            // InvalidPasswordException is an IOException, so it must be caught before the general
            // case to get its own message.
            throw new PreviewException(Texts.get("vorschau.passwort"), false, e);
        } catch (IOException | RuntimeException e) {
            throw unreadable(e);
        }
    }

    /**
     * Skalierung f&uuml;r {@code widthPx} unter Ber&uuml;cksichtigung der Seitendrehung,
     * gedeckelt durch {@link #MAX_HEIGHT}.
     */
    static float scale(PDPage page, int widthPx) {
        PDRectangle box = page.getCropBox(); // sichtbarer Bereich der Seite
        // A rotation of 90 or 270 degrees swaps the width and height of the crop box.
        boolean turned = page.getRotation() % 180 != 0;
        float widthPt = turned ? box.getHeight() : box.getWidth();
        float heightPt = turned ? box.getWidth() : box.getHeight();
        // The extra half pixel keeps float error from yielding one pixel less once the size is
        // truncated. Example: a 595 pt page at 1600 px gives 1600.5 / 595 ≈ 2.690.
        float scale = (widthPx + 0.5f) / widthPt;
        // Zu hohe Seiten auf MAX_HEIGHT begrenzen.
        if (heightPt * scale > MAX_HEIGHT) {
            // The height cap overrides the requested width. Example: a 100 x 2000 pt strip at 1600
            // px would be about 32,010 px high, so the scale drops to 12800.5 / 2000 ≈ 6.4, which
            // is about 640 px wide.
            scale = (MAX_HEIGHT + 0.5f) / heightPt;
        }
        return scale;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        var bytes = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer accepts the image; an empty array is
        // never returned.
        if (!ImageIO.write(image, "png", bytes)) {
            throw new IOException("PNG nicht schreibbar");
        }
        return bytes.toByteArray();
    }

    private static PreviewException unreadable(Exception e) {
        return new PreviewException(Texts.get("vorschau.unlesbar", ErrorChain.of(e)), false, e);
    }
}
