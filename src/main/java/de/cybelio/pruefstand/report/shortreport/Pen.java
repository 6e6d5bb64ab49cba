/*
 * Measures and draws text, rules and bars on the current page through a TaggedCanvas, using
 * PdfFonts for metrics. page must be called before any drawing: the canvas field starts out null
 * and is swapped for each new page. width adds the style's tracking per code point to the font
 * width. fit, fitMiddle and lines use width to shorten text, and text or textAt draw it tagged or
 * as an artifact.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.pdf.PdfColor;
import de.cybelio.pruefstand.report.pdf.PdfFonts;
import de.cybelio.pruefstand.report.pdf.TagNode;
import de.cybelio.pruefstand.report.pdf.TaggedCanvas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Misst und setzt Text in einem {@link Style} auf die laufende Seite, dazu Linien und Balken.
 * Die Maße gelten mit der Laufweite des Stils; {@code y} wird von oben gemessen.
 * Text ohne Strukturknoten ({@code tag == null}) wird als Artefakt gesetzt.
 */
final class Pen {

    private final PdfFonts fonts;
    private TaggedCanvas canvas;

    Pen(PdfFonts fonts) {
        this.fonts = fonts;
    }

    /** Die Seite, auf die ab jetzt gezeichnet wird. */
    void page(TaggedCanvas canvas) {
        this.canvas = canvas;
    }

    TaggedCanvas canvas() {
        return canvas;
    }

    /** Breite des Textes samt Laufweite je Zeichen. */
    float width(Style style, String text) {
        // Measurement runs on the printable form of the text, and tracking counts per code point,
        // so 3 code points at tracking 0.5 add 1.5.
        String clean = fonts.printable(style.face(), text);
        return fonts.width(style.face(), style.size(), clean)
                + style.tracking() * clean.codePointCount(0, clean.length());
    }

    /** Grundlinie einer Zeile, deren Zeilenhöhe bei {@code top} beginnt: die Schrift mittig darin. */
    float baseline(Style style, float top) {
        float ascent = fonts.ascent(style.face(), style.size());
        float glyphs = ascent + fonts.descent(style.face(), style.size());
        // Centres the glyph box (ascent plus descent) in the line height. With line height 14,
        // ascent 8, descent 2 and top 100, the baseline is 100 + (14 − 10) / 2 + 8 = 110.
        return top + (style.lineHeight() - glyphs) / 2 + ascent;
    }

    /** Setzt eine Zeile mit ihrer Oberkante bei {@code top}. */
    void text(TagNode tag, Style style, float x, float top, String text) throws IOException {
        textAt(tag, style, x, baseline(style, top), text);
    }

    /** Setzt eine Zeile auf die Grundlinie {@code baseline}. */
    void textAt(TagNode tag, Style style, float x, float baseline, String text) throws IOException {
        if (tag == null) {
            canvas.artifactText(style.face(), style.size(), style.color(), x, baseline, text,
                    style.tracking());
        } else {
            canvas.text(tag, style.face(), style.size(), style.color(), x, baseline, text,
                    style.tracking());
        }
    }

    /** Kürzt am Ende mit Auslassungszeichen, bis der Text in die Breite passt. */
    String fit(Style style, String text, float maxWidth) {
        float budget = maxWidth;
        String fitted = fonts.truncate(style.face(), style.size(), text, budget);
        // Die Schrift misst ohne Laufweite; der Überstand wird vom Rahmen abgezogen, bis es passt.
        while (!fitted.isEmpty() && width(style, fitted) > maxWidth) {
            // Example: maxWidth 100, and the cut measures 104 with tracking, so the budget drops
            // to 96 and the font truncates again. This repeats until the text fits, or until the
            // budget reaches zero, which gives an empty string.
            budget -= width(style, fitted) - maxWidth;
            fitted = budget <= 0 ? "" : fonts.truncate(style.face(), style.size(), text, budget);
        }
        return fitted;
    }

    /** Kürzt in der Mitte, sodass Anfang und Ende (etwa der Dateiname) sichtbar bleiben. */
    String fitMiddle(Style style, String text, float maxWidth) {
        String clean = fonts.printable(style.face(), text);
        if (width(style, clean) <= maxWidth) {
            return clean;
        }
        int[] cps = clean.codePoints().toArray();
        // Die meisten Zeichen, die mit dem Auslassungszeichen in der Mitte noch passen.
        int low = 0;
        int high = cps.length;
        while (low < high) {
            // Rounding mid up ensures progress when low is high − 1. With rounding down, low = mid
            // would repeat forever.
            int mid = (low + high + 1) >>> 1;
            if (width(style, middle(cps, mid)) <= maxWidth) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        String cut = middle(cps, low);
        // Keeping zero characters still leaves the ellipsis. If even that is wider than maxWidth,
        // the result is empty.
        return width(style, cut) <= maxWidth ? cut : "";
    }

    /** Umbricht auf höchstens {@code maxLines} Zeilen; die letzte wird bei Überlauf gekürzt. */
    List<String> lines(Style style, String text, float maxWidth, int maxLines) {
        List<String> lines = fonts.wrap(style.face(), style.size(), text, maxWidth);
        if (lines.size() <= maxLines) {
            return lines;
        }
        List<String> out = new ArrayList<>(lines.subList(0, maxLines - 1));
        String rest = String.join(" ", lines.subList(maxLines - 1, lines.size()));
        // Das Auslassungszeichen zeigt, dass der Text weitergeht.
        out.add(fit(style, rest + PdfFonts.ELLIPSIS, maxWidth));
        return out;
    }

    /** Waagerechte Linie von {@code x1} bis {@code x2}. */
    void rule(float x1, float x2, float y, float thickness, PdfColor color) throws IOException {
        canvas.line(x1, y, x2, y, thickness, color);
    }

    /** Anteilsbalken: die Spur in voller Breite, darüber der Anteil {@code fraction} (0 bis 1). */
    void bar(float x, float top, float width, float height, double fraction, PdfColor color)
            throws IOException {
        // The track is drawn first so the filled part paints over it. The radius of half the
        // height gives round ends.
        canvas.fillRoundRect(x, top, width, height, height / 2, Style.TRACK);
        // The fraction is clamped to 0..1, so 1.4 fills the whole width and −0.2 leaves only the
        // track.
        float filled = (float) (width * Math.max(0, Math.min(1, fraction)));
        if (filled > 0) {
            canvas.fillRoundRect(x, top, filled, height, height / 2, color);
        }
    }

    private static String middle(int[] cps, int keep) {
        // Das Ende bekommt die größere Hälfte, denn dort steht der Dateiname.
        int head = keep / 2;
        return new String(cps, 0, head).stripTrailing() + PdfFonts.ELLIPSIS
                + new String(cps, cps.length - (keep - head), keep - head).stripLeading();
    }
}
