/*
 * Draws the page masthead straight onto the canvas and provides the numbered section-heading
 * block. masthead places the rotated seal with the brand line beside it on the left, and a
 * rotated, framed stamp with the run count on the right. It returns the taller of the two heights.
 * SectionHead is a Content that draws a number and title under an H2 element, an optional badge
 * and hint, and a rule below. Its height() reserves the same vertical space that draw() uses.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.pdf.PdfFonts;
import de.cybelio.pruefstand.report.pdf.TagNode;
import de.cybelio.pruefstand.report.pdf.TagType;
import de.cybelio.pruefstand.report.text.Texts;

import java.io.IOException;
import java.util.Locale;

/**
 * Markenkopf und Abschnittsköpfe des Kurzberichts.
 */
final class Brand {

    private static final float SEAL = Style.mm(5.6);
    private static final Style BRAND = Style.of(PdfFonts.Face.SEMIBOLD, 10f, Style.FG);
    private static final Style STAMP = Style.of(PdfFonts.Face.SEMIBOLD, 8f, Style.STAMP).tracked(0.07f);
    private static final Style STAMP_MONO = Style.of(PdfFonts.Face.MONO, 8f, Style.STAMP).tracked(0.02f);

    private Brand() {
    }

    /** Der Prüfstempel, schräg wie abgestempelt. */
    static void seal(Pen pen, float x, float y, float size) throws IOException {
        float r = size / 2;
        float stroke = size * 0.1f;
        // Rotates everything by 7 around the seal's centre.
        pen.canvas().rotated(7, x + r, y + r, () -> {
            // The radius is reduced by half the stroke so the ring stays inside the size × size
            // box.
            pen.canvas().strokeCircle(x + r, y + r, r - stroke / 2, stroke, Style.STAMP);
            // The check icon takes 57 % of the seal size and is centred on it.
            float icon = size * 0.57f;
            Icon.CHECK.draw(pen.canvas(), x + r - icon / 2, y + r - icon / 2, icon, Style.STAMP, 3f);
        });
    }

    /**
     * Kopf der Seite: links Stempel und Markenzeile, rechts ein gerahmter Stempel mit der Laufanzahl.
     *
     * @return die Höhe des Kopfs
     */
    static float masthead(Pen pen, int runs) throws IOException {
        float top = Sheet.TOP;
        seal(pen, Sheet.LEFT, top, SEAL);
        // The brand line is drawn untagged, vertically centred against the seal, and limited to
        // half the content width.
        Line.of(
                new Line.Text(BRAND, Texts.get("kurz.marke") + " "),
                new Line.Text(BRAND.face(PdfFonts.Face.MEDIUM).color(Style.MUTED), Texts.get("kurz.marke.zusatz")))
                .draw(pen, null, Sheet.LEFT + SEAL + Style.mm(2), top + (SEAL - BRAND.lineHeight()) / 2,
                        Sheet.CONTENT / 2);

        String word = Texts.get("bericht.stempel") + " ";
        String count = Texts.get("bericht.stempel.laeufe", runs);
        // The stamp width is both text widths plus 5.2 mm, of which 2.6 mm is the left inset used
        // below.
        float w = pen.width(STAMP, word) + pen.width(STAMP_MONO, count) + Style.mm(5.2);
        float h = STAMP.lineHeight() + Style.mm(2);
        // The stamp's right edge lines up with Sheet.RIGHT.
        float x = Sheet.RIGHT - w;
        float y = top;
        pen.canvas().rotated(4, x + w / 2, y + h / 2, () -> {
            pen.canvas().strokeRoundRect(x, y, w, h, Style.mm(0.8), Style.mm(0.4), Style.STAMP);
            Line.of(new Line.Text(STAMP, word), new Line.Text(STAMP_MONO, count))
                    .draw(pen, null, x + Style.mm(2.6), y + Style.mm(1), w);
        });
        // Reports the taller of seal and stamp as the masthead height.
        return Math.max(SEAL, h);
    }

    /** Abschnittskopf: Nummer, Titel, wahlweise Badge und Hinweis, darunter eine Linie. */
    record SectionHead(int number, String title, String badge, String hint) implements Content {

        private static final Style NUMBER = Style.of(PdfFonts.Face.MONO, 8f, Style.MUTED).leading(1.2f);
        private static final Style TITLE = Style.of(PdfFonts.Face.SEMIBOLD, 10.5f, Style.FG).leading(1.2f)
                .tracked(-0.01f);
        /**
         * AFTER is the space below the rule, and it is included in height().
         */
        static final float AFTER = Style.mm(1.8);

        private float lineHeight() {
            // The line is tall enough for either the title or the smaller hint text.
            return Math.max(TITLE.lineHeight(), Style.SMALL.lineHeight());
        }

        @Override
        public float height(Pen pen, float width) {
            // Height is the line, a 1.4 mm gap, a 0.3 mm rule and AFTER, matching where draw()
            // puts the rule.
            return lineHeight() + Style.mm(1.4) + Style.mm(0.3) + AFTER;
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException {
            TagNode h2 = tag == null ? null : tag.add(TagType.H2);
            Line heading = Line.of(new Line.Text(NUMBER, number + "  "), new Line.Text(TITLE, title));
            // Vertically centres the title within the shared line.
            float baselineTop = top + (lineHeight() - TITLE.lineHeight()) / 2;
            heading.draw(pen, h2, x, baselineTop, width);
            // Badge and hint are placed left to right, starting 2.4 mm after the heading.
            float cursor = x + heading.naturalWidth(pen) + Style.mm(2.4);
            if (badge != null) {
                // Drawing and width measurement both use the same German-uppercased text, so the
                // cursor moves exactly past the badge drawn.
                Line.of(new Line.Badge(badge.toUpperCase(Locale.GERMAN)))
                        .draw(pen, tag == null ? null : tag.add(TagType.P), cursor, baselineTop, width);
                cursor += Line.badgeWidth(pen, badge.toUpperCase(Locale.GERMAN)) + Style.mm(2.4);
            }
            if (hint != null) {
                // The hint is right-aligned in the space from the cursor to the right edge and
                // shifted down 0.6 mm.
                Line.text(Style.SMALL, hint).right()
                        .draw(pen, tag == null ? null : tag.add(TagType.P), cursor,
                                top + (lineHeight() - Style.SMALL.lineHeight()) / 2 + Style.mm(0.6), x + width - cursor);
            }
            // The rule sits 1.4 mm below the heading line.
            float rule = top + lineHeight() + Style.mm(1.4);
            pen.rule(x, x + width, rule, Style.mm(0.3), Style.FG);
        }
    }
}
