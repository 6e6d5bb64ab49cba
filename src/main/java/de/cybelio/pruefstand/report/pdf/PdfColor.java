/*
 * Holds one RGB colour with each channel checked to 0..255. Colours are parsed from hex text, so a
 * malformed constant fails when the class loads. They convert back to uppercase hex, or to 0..1
 * floats for PDFBox.
 */
package de.cybelio.pruefstand.report.pdf;

import java.util.Locale;

/** Eine Farbe der Gestaltungsvorgabe, als #RRGGBB festgehalten. */
public record PdfColor(int red, int green, int blue) {

    public static final PdfColor FG = hex("#1D1D1F");
    public static final PdfColor MUTED = hex("#636366");
    public static final PdfColor LINE = hex("#E3E3E8");
    public static final PdfColor INK = hex("#3346B8");
    public static final PdfColor INKT = hex("#E4E7F7");
    public static final PdfColor STAMP = hex("#4338A6");
    public static final PdfColor SIG = hex("#C8102E");
    public static final PdfColor SIGT = hex("#FDF1F2");
    public static final PdfColor WHITE = new PdfColor(0xFF, 0xFF, 0xFF);

    public PdfColor {
        // OR-ing the three values gives a negative number exactly when at least one of them is
        // negative.
        if ((red | green | blue) < 0 || red > 0xFF || green > 0xFF || blue > 0xFF) {
            throw new IllegalArgumentException("Farbwerte 0 bis 255 erwartet");
        }
    }

    /** Als #RRGGBB gelesen — ein Tippfehler fällt hier auf, nicht im PDF. */
    public static PdfColor hex(String rgb) {
        String digits = rgb.startsWith("#") ? rgb.substring(1) : rgb;
        if (!digits.matches("[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("Farbe als #RRGGBB erwartet: " + rgb);
        }
        // Six hex digits fit in 24 bits, so each shift yields 0..255. For example, "#0a0b0c" gives
        // 0x0A0B0C: red 10, green 11, blue 12.
        int value = Integer.parseInt(digits, 16);
        return new PdfColor(value >> 16, (value >> 8) & 0xFF, value & 0xFF);
    }

    public String toHex() {
        // Case is normalised, so that example prints back as "#0A0B0C".
        return String.format(Locale.ROOT, "#%02X%02X%02X", red, green, blue);
    }

    /** Für PDFBox, das mit 0 bis 1 rechnet. */
    float r() {
        return red / 255f;
    }

    float g() {
        return green / 255f;
    }

    float b() {
        return blue / 255f;
    }
}
