package de.cybelio.pruefstand.report.pdf;

import de.cybelio.pruefstand.analysis.verapdf.PdfaLevel;

import java.util.Locale;

/** Was das Prüfergebnis von sich behauptet. */
public enum PdfaClaim {

    /**
     * A level plus whether PDF/UA-1 is promised as well.
     */
    PDFA_2A_UA1(PdfaLevel.PDFA_2A, true),
    PDFA_2B(PdfaLevel.PDFA_2B, false);

    private final PdfaLevel level;
    private final boolean universalAccessibility;

    PdfaClaim(PdfaLevel level, boolean universalAccessibility) {
        this.level = level;
        this.universalAccessibility = universalAccessibility;
    }

    public PdfaLevel level() {
        return level;
    }

    /** Die Teilnummer für {@code pdfaid:part}. */
    public int part() {
        // The first label character as a digit. A label like "2a" gives part 2 and conformance
        // "A".
        return Character.digit(level.label().charAt(0), 10);
    }

    /** Die Stufe für {@code pdfaid:conformance}. */
    public String conformance() {
        return level.label().substring(1).toUpperCase(Locale.ROOT);
    }

    /** Ob zusätzlich PDF/UA-1 zugesagt wird. */
    public boolean universalAccessibility() {
        return universalAccessibility;
    }
}
