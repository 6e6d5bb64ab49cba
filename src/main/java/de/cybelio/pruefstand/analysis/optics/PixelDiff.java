package de.cybelio.pruefstand.analysis.optics;

import java.awt.image.BufferedImage;

/**
 * Das Differenzbild zweier Seitenabbilder: geänderte Bildpunkte rot
 * markiert, unveränderte aufgehellt, dazu der Anteil der verschiedenen
 * Punkte.
 *
 * <p>Die Pixel werden zeilenweise gelesen und geschrieben.
 */
public final class PixelDiff {

    /** Markierfarbe geänderter Punkte: Rot. */
    public static final int DIFF_RGB = 0xE0001B;

    /** Deckkraft der Abbilder. */
    private static final int OPAQUE = 0xFF000000;

    /** Größter zulässiger Farbabstand je Farbkanal. */
    static final int MAX_COLOR_DISTANCE = 255;

    private PixelDiff() {
    }

    /**
     * Ergebnis des Pixelvergleichs: das Differenzbild samt der Zahl der
     * verschiedenen Bildpunkte.
     *
     * @param image   Differenzbild (Breite × Höhe des gemeinsamen Bereichs)
     * @param differing Anzahl der verschiedenen Bildpunkte
     */
    public record Result(BufferedImage image, long differing) {

        /** Anzahl der verglichenen Bildpunkte. */
        public long compared() {
            // Widened to long before multiplying, because 50,000 × 50,000 pixels would overflow an
            // int.
            return (long) image.getWidth() * image.getHeight();
        }

        /** Anteil der verschiedenen Bildpunkte in Prozent. */
        public double sharePercent() {
            long compared = compared();
            // An empty common area gives 0 % rather than NaN.
            return compared == 0 ? 0d : differing * 100d / compared;
        }
    }

    /**
     * Zeichnet das Differenzbild in die Referenz.
     *
     * @param reference Referenzseite gerendert
     * @param comparison  Vergleichsseite gerendert
     * @param colorDistance größter Farbabstand, bei dem ein Punkt noch als gleich gilt,
     *                      {@code 0} bis {@code 255}
     */
    public static Result compare(BufferedImage reference, BufferedImage comparison,
                            int colorDistance) {
        // Checked again, because compare is public and can be called without OpticsSettings.
        checkColorDistance(colorDistance);
        // Gemeinsamer Bereich beider Abbilder.
        int width = Math.min(reference.getWidth(), comparison.getWidth());
        // Rows and columns beyond the smaller image are ignored: they are neither counted as
        // differing nor drawn.
        int height = Math.min(reference.getHeight(), comparison.getHeight());
        // Two row buffers are reused for every row; ref is overwritten with that row's output
        // pixels.
        int[] ref = new int[width];
        int[] cmp = new int[width];
        long differing = 0;
        for (int y = 0; y < height; y++) {
            reference.getRGB(0, y, width, 1, ref, 0, width);
            comparison.getRGB(0, y, width, 1, cmp, 0, width);
            for (int x = 0; x < width; x++) {
                // The test is strictly greater: 0 treats every change as differing, and 255 treats
                // nothing as differing, since the largest possible distance is 255.
                if (distance(ref[x], cmp[x]) > colorDistance) {
                    // Alpha is forced to opaque, because DIFF_RGB has no alpha of its own.
                    ref[x] = OPAQUE | DIFF_RGB;
                    differing++;
                } else {
                    // lighten() drops the alpha bits, so they are set again here.
                    ref[x] = OPAQUE | lighten(ref[x]);
                }
            }
            // Writes back into the caller's reference image, which this call therefore changes.
            reference.setRGB(0, y, width, 1, ref, 0, width);
        }
        // Die Referenz trägt jetzt das Differenzbild.
        return new Result(reference.getSubimage(0, 0, width, height), differing);
    }

    /**
     * Farbabstand zweier Bildpunkte: der größte Unterschied in einem der
     * Farbkanäle. Der Alphakanal bleibt außen vor.
     */
    static int distance(int a, int b) {
        // Example: 0x102030 against 0x152A30 differs by 5, 10 and 0, so the distance is 10.
        int red = Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF));
        int green = Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF));
        int blue = Math.abs((a & 0xFF) - (b & 0xFF));
        return Math.max(red, Math.max(green, blue));
    }

    /** Hellt einen Bildpunkt auf: jeder Farbkanal rückt auf ein Viertel
     *  seines Abstands zu Weiß. */
    static int lighten(int rgb) {
        // Integer division keeps each channel at or above its old value: 0 becomes 192, 200
        // becomes 242, and 255 stays 255.
        int red = 255 - (255 - ((rgb >> 16) & 0xFF)) / 4;
        int green = 255 - (255 - ((rgb >> 8) & 0xFF)) / 4;
        int blue = 255 - (255 - (rgb & 0xFF)) / 4;
        // The result has no alpha; callers add it.
        return (red << 16) | (green << 8) | blue;
    }

    static void checkColorDistance(int colorDistance) {
        // The range matches distance(), which never exceeds 255.
        if (colorDistance < 0 || colorDistance > MAX_COLOR_DISTANCE) {
            throw new IllegalArgumentException("Farbabstand muss zwischen 0 und 255 liegen: " + colorDistance);
        }
    }
}
