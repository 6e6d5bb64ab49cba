package de.cybelio.pruefstand.report.pdf;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.util.Matrix;

/**
 * Die Zeichenfläche einer Seite, die Inhalte mit dem Strukturbaum verknüpft. Es gibt zwei Arten
 * von Inhalten:
 *
 * <ul>
 * <li>Schmuck wie Linien, Flächen und Symbole wird als <em>Artefakt</em> markiert und berührt
 *     den Strukturbaum nicht; innerhalb einer Grafik gehört er zur Grafik.</li>
 * <li>{@link #text} bindet Schriftzüge an einen Knoten des Strukturbaums, der Text tragen
 *     kann.</li>
 * </ul>
 */
public final class TaggedCanvas implements Closeable {

    /**
     * This is the Bezier control-point distance as a fraction of the radius. For r = 10, each
     * control point lies 5.523 from the end of its quarter arc.
     */
    private static final float KAPPA = 0.5523F; // Näherung für Viertelkreise als Bezierkurven

    private final PDPage page;
    private final PdfFonts fonts;
    private final PDPageContentStream stream;
    private final List<PDStructureElement> parents;
    private boolean inFigure;
    private boolean closed;

    TaggedCanvas(PDDocument doc, PDPage page, PdfFonts fonts, List<PDStructureElement> parents)
            throws IOException {
        this.page = page;
        this.fonts = fonts;
        this.parents = parents;
        stream = new PDPageContentStream(doc, page);
    }

    public float width() {
        return page.getMediaBox().getWidth();
    }

    public float height() {
        return page.getMediaBox().getHeight();
    }

    public PdfFonts fonts() {
        return fonts;
    }

    /**
     * Zeichnet Text und bindet ihn an den Inhaltsknoten {@code tag}. Nicht darstellbare Zeichen
     * fallen weg; bleibt nichts übrig, wird nichts gezeichnet.
     */
    public void text(TagNode tag, PdfFonts.Face face, float size, PdfColor color,
            float x, float y, String text) throws IOException {
        text(tag, face, size, color, x, y, text, 0f);
    }

    /** wie {@link #text}, mit Zeichenabstand (pt). */
    public void text(TagNode tag, PdfFonts.Face face, float size, PdfColor color,
            float x, float y, String text, float tracking) throws IOException {
        requireOpen();
        // Text inside a figure is refused because it would need a second tagged sequence inside
        // the figure's one.
        if (inFigure) {
            throw new IllegalStateException("Text gehört nicht in eine Grafik");
        }
        if (!tag.tagType().holdsText()) {
            throw new IllegalArgumentException(
                    tag.type() + " trägt keinen Text, nur Kindelemente bzw. Grafik");
        }
        String clean = fonts.printable(face, text);
        // The empty check comes before beginTagged(). Text with no printable characters therefore
        // uses no MCID and adds no empty reference to the node.
        if (clean.isEmpty()) {
            return;
        }
        beginTagged(tag);
        showText(face, size, color, x, y, clean, tracking);
        stream.endMarkedContent();
    }

    /** Text als Artefakt, ohne Knoten im Strukturbaum. */
    public void artifactText(PdfFonts.Face face, float size, PdfColor color,
            float x, float y, String text) throws IOException {
        artifactText(face, size, color, x, y, text, 0f);
    }

    /** wie {@link #artifactText}, mit Zeichenabstand (pt). */
    public void artifactText(PdfFonts.Face face, float size, PdfColor color,
            float x, float y, String text, float tracking) throws IOException {
        requireOpen();
        if (inFigure) {
            throw new IllegalStateException("Text gehört nicht in eine Grafik");
        }
        String clean = fonts.printable(face, text);
        if (clean.isEmpty()) {
            return;
        }
        // Artifact text takes no MCID and no entry in parents.
        stream.beginMarkedContent(COSName.ARTIFACT);
        showText(face, size, color, x, y, clean, tracking);
        stream.endMarkedContent();
    }

    /** Linie; {@code y} wird von oben gemessen. Artefakt. */
    public void line(float x1, float y1, float x2, float y2, float lineWidth, PdfColor color)
            throws IOException {
        decoration(() -> {
            stream.setStrokingColor(color.r(), color.g(), color.b());
            stream.setLineWidth(lineWidth);
            stream.moveTo(x1, pdfY(y1));
            stream.lineTo(x2, pdfY(y2));
            stream.stroke();
        });
    }

    /** Gefülltes Rechteck; {@code x/y} ist die obere linke Ecke. Artefakt. */
    public void fillRect(float x, float y, float w, float h, PdfColor color) throws IOException {
        decoration(() -> {
            stream.setNonStrokingColor(color.r(), color.g(), color.b());
            // addRect expects the lower left corner in PDF coordinates, hence y + h. For a height
            // of 842, y = 100 and h = 20, the bottom edge lies at 722.
            stream.addRect(x, pdfY(y + h), w, h);
            stream.fill();
        });
    }

    /** Linien-Rechteck; {@code x/y} ist die obere linke Ecke. Artefakt. */
    public void strokeRect(float x, float y, float w, float h, float lineWidth, PdfColor color)
            throws IOException {
        decoration(() -> {
            stream.setStrokingColor(color.r(), color.g(), color.b());
            stream.setLineWidth(lineWidth);
            stream.addRect(x, pdfY(y + h), w, h);
            stream.stroke();
        });
    }

    /**
     * Zeichnet ein Symbol in ein Quadrat der Kantenlänge {@code size}; {@code x/y} ist die obere
     * linke Ecke. Artefakt.
     */
    public void symbol(Symbol symbol, float x, float y, float size, PdfColor color)
            throws IOException {
        decoration(() -> {
            // Save and restore are needed because symbols such as CHECK and CROSS change the line
            // width and the cap and join styles.
            stream.saveGraphicsState();
            stream.setNonStrokingColor(color.r(), color.g(), color.b());
            stream.setStrokingColor(color.r(), color.g(), color.b());
            drawSymbol(symbol, x, pdfY(y + size), size);
            stream.restoreGraphicsState();
        });
    }

    /**
     * Polygonzug mit abgerundeten Enden und Ecken. Die Punkte folgen als (x, y)-Paare, mindestens
     * zwei; {@code closed} schließt den Zug. Artefakt.
     */
    public void polyline(float lineWidth, PdfColor color, boolean closed, float... points)
            throws IOException {
        // At least 4 values in pairs are required. An odd count would make points[i + 1] read past
        // the end.
        if (points.length < 4 || points.length % 2 != 0) {
            throw new IllegalArgumentException("Mindestens zwei Punkte als Paare (x, y) erwartet");
        }
        decoration(() -> {
            stream.saveGraphicsState();
            stream.setStrokingColor(color.r(), color.g(), color.b());
            stream.setLineWidth(lineWidth);
            // Style 1 means round caps and round joins. Save/restore keeps them from affecting
            // later strokes.
            stream.setLineCapStyle(1);
            stream.setLineJoinStyle(1);
            stream.moveTo(points[0], pdfY(points[1]));
            for (int i = 2; i < points.length; i += 2) {
                stream.lineTo(points[i], pdfY(points[i + 1]));
            }
            if (closed) {
                stream.closePath();
            }
            stream.stroke();
            stream.restoreGraphicsState();
        });
    }

    /** Linien-Kreis; {@code cx/cy} ist der Mittelpunkt. Artefakt. */
    public void strokeCircle(float cx, float cy, float radius, float lineWidth, PdfColor color)
            throws IOException {
        decoration(() -> {
            stream.setStrokingColor(color.r(), color.g(), color.b());
            stream.setLineWidth(lineWidth);
            circlePath(cx, pdfY(cy), radius);
            stream.stroke();
        });
    }

    /** Gefüllter Kreis; {@code cx/cy} ist der Mittelpunkt. Artefakt. */
    public void fillCircle(float cx, float cy, float radius, PdfColor color) throws IOException {
        decoration(() -> {
            stream.setNonStrokingColor(color.r(), color.g(), color.b());
            circlePath(cx, pdfY(cy), radius);
            stream.fill();
        });
    }

    /** Gefülltes Rechteck mit einheitlicher Eckrundung; {@code x/y} ist die obere linke Ecke. Artefakt. */
    public void fillRoundRect(float x, float y, float w, float h, float radius, PdfColor color)
            throws IOException {
        decoration(() -> {
            stream.setNonStrokingColor(color.r(), color.g(), color.b());
            roundRectPath(x, pdfY(y + h), w, h, radius);
            stream.fill();
        });
    }

    /** Linien-Rechteck mit einheitlicher Eckrundung; {@code x/y} ist die obere linke Ecke. Artefakt. */
    public void strokeRoundRect(float x, float y, float w, float h, float radius, float lineWidth,
            PdfColor color) throws IOException {
        decoration(() -> {
            stream.setStrokingColor(color.r(), color.g(), color.b());
            stream.setLineWidth(lineWidth);
            roundRectPath(x, pdfY(y + h), w, h, radius);
            stream.stroke();
        });
    }

    /**
     * Dreht alles in {@code drawing} Gezeichnete um {@code degrees} Grad um den Punkt
     * ({@code cx/cy}, y von oben gemessen). Negative Winkel drehen rechts herum.
     */
    public void rotated(float degrees, float cx, float cy, Drawing drawing) throws IOException {
        requireOpen();
        stream.saveGraphicsState();
        try {
            // The order translate, rotate, translate back turns around the pivot point. Without
            // the outer steps, rotation would be around the page origin. In the y-up system,
            // positive angles turn anticlockwise.
            float px = cx;
            float py = pdfY(cy);
            stream.transform(Matrix.getTranslateInstance(px, py));
            stream.transform(Matrix.getRotateInstance(Math.toRadians(degrees), 0f, 0f));
            stream.transform(Matrix.getTranslateInstance(-px, -py));
            // rotated() itself marks nothing; each call inside does its own tagging or artifact
            // marking.
            drawing.draw();
        } finally {
            // Restoring in finally keeps the rotation from spilling into later drawing when the
            // drawing throws.
            stream.restoreGraphicsState();
        }
    }

    /**
     * Zeichnet eine Grafik und bindet sie an den Knoten {@code figure}. Was darin gezeichnet wird,
     * gehört zur Grafik; Text und verschachtelte Grafiken sind darin nicht erlaubt.
     */
    public void figure(TagNode figure, Drawing drawing) throws IOException {
        requireOpen();
        if (figure.tagType() != TagType.FIGURE) {
            throw new IllegalArgumentException("Grafik erwartet, nicht " + figure.type());
        }
        if (inFigure) {
            throw new IllegalStateException("Grafiken lassen sich nicht schachteln");
        }
        beginTagged(figure);
        // The flag and the end marker are reset in finally. If the drawing throws, the canvas is
        // not left stuck in figure mode, and the marked content stays balanced.
        inFigure = true;
        try {
            drawing.draw();
        } finally {
            inFigure = false;
            stream.endMarkedContent();
        }
    }

    @Override
    public void close() throws IOException {
        // Calling close() more than once is harmless. Only the first call closes the stream.
        if (!closed) {
            closed = true;
            stream.close();
        }
    }

    private void beginTagged(TagNode tag) throws IOException {
        // The MCID is the index the element gets in the shared parents list. size() must therefore
        // be read before add(). Each tagged text call takes a new index, even for the same node.
        // For example, with 3 entries already present, the text gets MCID 3 and lands at index 3.
        int mcid = parents.size();
        parents.add(tag.element());
        PDMarkedContentReference reference = new PDMarkedContentReference();
        reference.setPage(page);
        reference.setMCID(mcid);
        tag.element().appendKid(reference);
        // The marked-content tag is named after the structure type. Every begin here must be
        // matched by one endMarkedContent().
        stream.beginMarkedContent(COSName.getPDFName(tag.type()), mcid);
    }

    private void showText(PdfFonts.Face face, float size, PdfColor color,
            float x, float y, String clean, float tracking) throws IOException {
        stream.beginText();
        stream.setFont(fonts.font(face), size);
        stream.setNonStrokingColor(color.r(), color.g(), color.b());
        // Character spacing belongs to the graphics state and outlasts the text object. It is
        // reset afterwards so later text is not spaced. With a value of 0, no operator is written
        // at all.
        if (tracking != 0f) {
            stream.setCharacterSpacing(tracking);
        }
        stream.newLineAtOffset(x, pdfY(y));
        stream.showText(clean);
        if (tracking != 0f) {
            stream.setCharacterSpacing(0f);
        }
        stream.endText();
    }

    private void decoration(Drawing drawing) throws IOException {
        requireOpen();
        // Inside a figure, decoration belongs to the figure's marked content, so it is drawn
        // without its own artifact marker.
        if (inFigure) {
            drawing.draw();
            return;
        }
        stream.beginMarkedContent(COSName.ARTIFACT);
        drawing.draw();
        stream.endMarkedContent();
    }

    /** Formt ein Symbol in einem Quadrat ab unten links ({@code x/bottom}, PDF-Koordinaten) mit Kantenlänge {@code size}. */
    private void drawSymbol(Symbol symbol, float x, float bottom, float size) throws IOException {
        float half = size / 2;
        switch (symbol) {
            case CIRCLE -> circle(x + half, bottom + half, half);
            case SQUARE -> {
                stream.addRect(x, bottom, size, size);
                stream.fill();
            }
            case DIAMOND -> polygon(
                    x + half, bottom + size, x + size, bottom + half,
                    x + half, bottom, x, bottom + half);
            case TRIANGLE -> polygon(
                    x + half, bottom + size, x + size, bottom, x, bottom);
            case CHECK -> {
                roundStroke(size);
                stream.moveTo(x + size * 0.10f, bottom + size * 0.50f);
                stream.lineTo(x + size * 0.40f, bottom + size * 0.15f);
                stream.lineTo(x + size * 0.90f, bottom + size * 0.85f);
                stream.stroke();
            }
            case CROSS -> {
                roundStroke(size);
                stream.moveTo(x + size * 0.15f, bottom + size * 0.15f);
                stream.lineTo(x + size * 0.85f, bottom + size * 0.85f);
                stream.moveTo(x + size * 0.15f, bottom + size * 0.85f);
                stream.lineTo(x + size * 0.85f, bottom + size * 0.15f);
                stream.stroke();
            }
            // Symbols not listed here draw nothing.
            default -> {
            }
        }
    }

    private void roundStroke(float size) throws IOException {
        // The stroke width scales with the symbol: a size of 12 gives 2 pt.
        stream.setLineWidth(size / 6);
        stream.setLineCapStyle(1);
        stream.setLineJoinStyle(1);
    }

    private void circlePath(float cx, float cy, float r) throws IOException {
        float k = KAPPA * r;
        stream.moveTo(cx + r, cy);
        stream.curveTo(cx + r, cy + k, cx + k, cy + r, cx, cy + r);
        stream.curveTo(cx - k, cy + r, cx - r, cy + k, cx - r, cy);
        stream.curveTo(cx - r, cy - k, cx - k, cy - r, cx, cy - r);
        stream.curveTo(cx + k, cy - r, cx + r, cy - k, cx + r, cy);
        stream.closePath();
    }

    private void circle(float cx, float cy, float r) throws IOException {
        circlePath(cx, cy, r);
        stream.fill();
    }

    private void roundRectPath(float x, float bottom, float w, float h, float radius)
            throws IOException {
        // The radius is clamped to between 0 and half the shorter side. For w = 40, h = 10 and
        // radius 8, r becomes 5. A negative radius gives sharp corners.
        float r = Math.max(0f, Math.min(radius, Math.min(w, h) / 2f));
        float k = KAPPA * r;
        float top = bottom + h;
        float right = x + w;
        stream.moveTo(x + r, bottom);
        stream.lineTo(right - r, bottom);
        stream.curveTo(right - r + k, bottom, right, bottom + r - k, right, bottom + r);
        stream.lineTo(right, top - r);
        stream.curveTo(right, top - r + k, right - r + k, top, right - r, top);
        stream.lineTo(x + r, top);
        stream.curveTo(x + r - k, top, x, top - r + k, x, top - r);
        stream.lineTo(x, bottom + r);
        stream.curveTo(x, bottom + r - k, x + r - k, bottom, x + r, bottom);
        stream.closePath();
    }

    /**
     * These points are already in PDF coordinates, with y pointing up. The path is closed and
     * filled.
     */
    private void polygon(float... points) throws IOException {
        stream.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            stream.lineTo(points[i], points[i + 1]);
        }
        stream.closePath();
        stream.fill();
    }

    /** Wandelt eine Koordinate mit y nach unten in das PDF-Bezugssystem um (y nach oben). */
    private float pdfY(float y) {
        // With a media box height of 842, y = 0 becomes 842, the top edge.
        return height() - y;
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Die Seite ist abgeschlossen");
        }
    }

    /** Ein Zeichenschritt, etwa für {@link #figure} und {@link #rotated}. */
    @FunctionalInterface
    public interface Drawing {
        void draw() throws IOException;
    }
}
