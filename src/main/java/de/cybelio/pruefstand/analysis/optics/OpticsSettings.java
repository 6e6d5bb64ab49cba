package de.cybelio.pruefstand.analysis.optics;

/**
 * Stellschrauben eines Seitenvergleichs: die Zahl der höchstens
 * verglichenen Seiten, ihre Auflösung und der Farbabstand.
 */
public record OpticsSettings(int pages, int dpi, int colorDistance) {

    /**
     * @throws IllegalArgumentException wenn nicht mindestens eine Seite
     *         verglichen wird, die Auflösung unter 1 dpi liegt oder der
     *         Farbabstand den Bereich von 0 bis 255 verlässt
     */
    public OpticsSettings {
        // pages is an upper limit; the comparer never goes past the larger page count of the two
        // files.
        if (pages < 1) {
            throw new IllegalArgumentException("Seiten müssen mindestens 1 sein: " + pages);
        }
        if (dpi < 1) {
            throw new IllegalArgumentException("Auflösung muss mindestens 1 dpi sein: " + dpi);
        }
        // This is the same 0–255 check that PixelDiff.compare runs, so a bad value fails when the
        // settings are built, not at the first page.
        PixelDiff.checkColorDistance(colorDistance);
    }
}
