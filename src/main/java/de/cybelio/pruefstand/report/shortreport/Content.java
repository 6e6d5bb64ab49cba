package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.pdf.TagNode;

import java.io.IOException;

/**
 * Ein Block, der bei gegebener Breite seine Höhe angibt und sich an die Stelle zeichnet,
 * an die der Abschnitt ihn stellt.
 */
interface Content {

    /**
     * Returns the height the block occupies at this width. It must match what draw uses, since
     * callers stack blocks by it.
     */
    float height(Pen pen, float width);

    /** Zeichnet den Block mit der linken Oberkante {@code (x, top)}. */
    void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException;
}
