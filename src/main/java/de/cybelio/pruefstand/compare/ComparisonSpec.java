package de.cybelio.pruefstand.compare;

import de.cybelio.pruefstand.compare.model.OpticsParameters;

import java.util.List;

/**
 * Eine Vergleichskonfiguration.
 *
 * @param optics die Optik-Parameter; ohne sie <code>null</code>
 */
public record ComparisonSpec(
        String label,
        List<SourceSpec> sources,
        int referenceIndex,
        Tolerances tolerances,
        String targetLevel,
        boolean pdfua,
        boolean textExcerpts,
        OpticsParameters optics) {

    /** Die zulässigen Zielkonformitätsstufen. */
    public static final List<String> TARGET_LEVELS =
            List.of("1a", "1b", "2a", "2b", "2u", "3a", "3b", "3u", "4", "4e", "4f");

    /** Die kleinste und größte Zahl von Quellen in einem Vergleich. */
    public static final int MIN_SOURCES = 2;
    public static final int MAX_SOURCES = 8;

    /**
     * Shortcut for a comparison without optics parameters; the record's optics component is then
     * null.
     */
    public ComparisonSpec(String label, List<SourceSpec> sources, int referenceIndex, Tolerances tolerances,
            String targetLevel, boolean pdfua, boolean textExcerpts) {
        this(label, sources, referenceIndex, tolerances, targetLevel, pdfua, textExcerpts, null);
    }
}
