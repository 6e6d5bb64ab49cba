package de.cybelio.pruefstand.analysis.pdf;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Benennt Seitenformate: bekannte Papierformate mit Namen, sonst Breite x
 * Höhe in Millimetern.
 */
public final class PageFormats {

    /** Toleranz der Formatkennung in Millimetern. */
    private static final double TOLERANCE_MM = 2.0;

    /** Millimeter je Punkt. */
    private static final double MM_PER_POINT = 25.4 / 72;

    /** Ein bekanntes Papierformat in Millimetern, im Hochformat. */
    private record Named(String name, double shortSide, double longSide) {
    }

    /**
     * Portrait sides in mm. The first entry within tolerance wins, so order matters if entries
     * ever overlap.
     */
    private static final Named[] KNOWN = {
            new Named("A4", 210, 297),
            new Named("A3", 297, 420),
            new Named("A5", 148, 210),
            new Named("Letter", 215.9, 279.4),
            new Named("Legal", 215.9, 355.6),
    };

    private PageFormats() {
    }

    /**
     * Das Format eines Blatts unter Berücksichtigung der /Rotate-Drehung;
     * ein Querformat erhält den Zusatz "quer".
     */
    public static String describe(PDRectangle box, int rotation) {
        // Points to mm: 595 pt × 25.4 / 72 ≈ 209.9 mm.
        double width = box.getWidth() * MM_PER_POINT;
        double height = box.getHeight() * MM_PER_POINT;
        // floorMod maps negative values: -90 becomes 270, so both count as turned.
        int turn = Math.floorMod(rotation, 360);
        if (turn == 90 || turn == 270) {
            double swap = width;
            width = height;
            height = swap;
        }
        // Decided after the turn and before rounding; a square page is not landscape.
        boolean landscape = width > height;
        // Rounded to whole mm before matching: 612 × 792 pt is 215.9 × 279.4 mm, which rounds to
        // 216 × 279 and matches Letter.
        long w = Math.round(width);
        long h = Math.round(height);
        // Die Liste kennt nur Hochformate.
        String label = nameOf(Math.min(w, h), Math.max(w, h));
        if (label == null) {
            // Unknown sizes show as rounded width x height in display orientation, for example
            // "150x100 mm quer" for a landscape page.
            label = w + "x" + h + " mm";
        }
        return landscape ? label + " quer" : label;
    }

    /** Der Name des Papierformats — sonst {@code null}. */
    private static String nameOf(long shortSide, long longSide) {
        for (Named known : KNOWN) {
            // The known sides are rounded too, and the tolerance is inclusive, so A4 matches
            // 208–212 by 295–299 mm.
            if (Math.abs(shortSide - Math.round(known.shortSide())) <= TOLERANCE_MM
                    && Math.abs(longSide - Math.round(known.longSide())) <= TOLERANCE_MM) {
                return known.name();
            }
        }
        return null;
    }
}
