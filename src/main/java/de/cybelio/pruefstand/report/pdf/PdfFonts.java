package de.cybelio.pruefstand.report.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * Die Schriften des Berichts, eingebettet, damit das PDF auf jedem Rechner
 * gleich aussieht.
 *
 * <p>Glyphenabdeckung wird gegen die Schrift selbst geprüft, nicht gegen eine
 * Unicode-Liste.
 */
public final class PdfFonts {

    public enum Face {
        REGULAR("Inter-Regular.ttf"),
        MEDIUM("Inter-Medium.ttf"),
        SEMIBOLD("Inter-SemiBold.ttf"),
        MONO("GeistMono-Regular.ttf");

        private final String resource;

        Face(String resource) {
            this.resource = resource;
        }
    }

    private static final String FONT_DIRECTORY = "/de/cybelio/pruefstand/report/fonts/";

    /** Ersatzzeichen für das, was die Schrift nicht zeichnet. */
    private static final int REPLACEMENT = '?';

    /** Auslassungszeichen am Ende gekürzter Texte. */
    public static final String ELLIPSIS = "…";

    private final Map<Face, PDType0Font> fonts;
    /**
     * Per face, whether a code point can be encoded, filled lazily by supports().
     */
    private final Map<Face, Map<Integer, Boolean>> supported = new EnumMap<>(Face.class);

    private PdfFonts(Map<Face, PDType0Font> fonts) {
        this.fonts = fonts;
    }

    /**
     * Every face must be present, or loading aborts with an IOException. Fonts are loaded as
     * subsets, so only glyphs actually used get embedded.
     */
    public static PdfFonts load(PDDocument document) throws IOException {
        Map<Face, PDType0Font> fonts = new EnumMap<>(Face.class);
        for (Face face : Face.values()) {
            try (InputStream in = PdfFonts.class.getResourceAsStream(FONT_DIRECTORY + face.resource)) {
                if (in == null) {
                    throw new IOException("Die Schrift fehlt in der Anwendung: " + face.resource);
                }
                fonts.put(face, PDType0Font.load(document, in, true));
            }
        }
        return new PdfFonts(fonts);
    }

    PDFont font(Face face) {
        return fonts.get(face);
    }

    /**
     * Macht einen Text schreibbar: was nicht zur Schrift passt, erscheint als
     * Ersatzzeichen statt als Abbruch. Steuerzeichen und jeder Leerraum außer
     * dem Leerzeichen werden zu Leerzeichen — eine Zelle ist einzeilig.
     */
    public String printable(Face face, String text) {
        StringBuilder out = new StringBuilder(text.length());
        text.codePoints().forEach(cp -> {
            // Tabs, line breaks and other whitespace become spaces, because a cell holds a single
            // line.
            if (Character.isISOControl(cp) || (Character.isWhitespace(cp) && cp != ' ')) {
                out.append(' ');
                return;
            }
            out.appendCodePoint(supports(face, cp) ? cp : REPLACEMENT);
        });
        return out.toString();
    }

    public float width(Face face, float size, String text) {
        try {
            // PDFBox widths are in thousandths of the font size: 500 units at size 10 give 5
            // points.
            return fonts.get(face).getStringWidth(printable(face, text)) / 1000 * size;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public float ascent(Face face, float size) {
        return fonts.get(face).getFontDescriptor().getAscent() / 1000 * size;
    }

    public float descent(Face face, float size) {
        // Im Schriftbild negativ geführt.
        return Math.abs(fonts.get(face).getFontDescriptor().getDescent()) / 1000 * size;
    }

    /**
     * Kürzt einen Text auf die Breite, in Zeichen statt in Bytes. Ein nicht
     * fassender Rest ergibt die leere Zeichenkette, nie einen Abbruch.
     */
    public String truncate(Face face, float size, String text, float maxWidth) {
        String clean = printable(face, text);
        // A text that fits is returned without an ellipsis.
        if (width(face, size, clean) <= maxWidth) {
            return clean;
        }
        int[] cps = clean.codePoints().toArray();
        // Die längste Zeichenfolge, deren gekürzte Fassung die Breite hält.
        int low = 0;
        int high = cps.length;
        // Binary search for the most code points whose cut plus ellipsis still fits. mid rounds
        // up, so low = mid always progresses: 0 and 10 give 5.
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (width(face, size, cut(cps, mid)) <= maxWidth) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        String cut = cut(cps, low);
        // Even the bare ellipsis may be too wide; the result is then empty.
        return width(face, size, cut) <= maxWidth ? cut : "";
    }

    /**
     * Teilt einen Text in Zeilen der Breite {@code maxWidth}. Ein Wort, das
     * allein nicht passt, bricht zeichenweise.
     */
    public List<String> wrap(Face face, float size, String text, float maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Runs of spaces split words. An empty text yields one empty word, which is skipped.
        for (String word : printable(face, text).trim().split(" +")) {
            if (word.isEmpty()) continue;
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (width(face, size, candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            // The pending line is flushed first, so an overlong word starts on its own line.
            if (!line.isEmpty()) {
                lines.add(line.toString());
                line.setLength(0);
            }
            String rest = breakWord(face, size, word, maxWidth, lines);
            // Die Restzeile wird mit den folgenden Wörtern weitergefüllt.
            line.append(rest);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /** Schreibt ganze Teile, bis das Wort erschöpft ist; der Rest wird geliefert. */
    private String breakWord(Face face, float size, String word, float maxWidth,
            List<String> lines) {
        int[] cps = word.codePoints().toArray();
        int start = 0;
        while (start < cps.length) {
            // Each piece takes at least one code point, even if that alone exceeds maxWidth, so
            // the loop always advances.
            int end = start + 1;
            while (end < cps.length
                    && width(face, size, new String(cps, start, end + 1 - start)) <= maxWidth) {
                end++;
            }
            String piece = new String(cps, start, end - start);
            if (end == cps.length) return piece; // Der letzte Teil bleibt offen.
            lines.add(piece);
            start = end;
        }
        // Reached only for an empty word, which wrap never passes in.
        return "";
    }

    private static String cut(int[] cps, int keep) {
        // Trailing spaces are dropped so the ellipsis sits directly after the text.
        return new String(cps, 0, keep).stripTrailing() + ELLIPSIS;
    }

    private boolean supports(Face face, int codePoint) {
        // Je Schrift und Zeichen einmal geprüft und gemerkt.
        return supported.computeIfAbsent(face, f -> new HashMap<>()).computeIfAbsent(
                codePoint, cp -> {
            try {
                // Encoding fails for a missing glyph, and either exception counts as unsupported.
                fonts.get(face).encode(new String(Character.toChars(cp)));
                return true;
            } catch (IllegalArgumentException | IOException e) {
                return false;
            }
        });
    }
}
