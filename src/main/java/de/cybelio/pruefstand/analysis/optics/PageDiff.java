package de.cybelio.pruefstand.analysis.optics;

import de.cybelio.pruefstand.analysis.text.Texts;

import java.nio.file.Path;

/**
 * Ergebnis einer Seite: der Anteil der verschiedenen Pixel samt
 * {@link #image() Differenzbild}, oder ein Hinweis, warum die Seite nicht
 * verglichen wurde.
 *
 * <ul>
 *   <li>{@link Hint#MISSING} — nur eine Datei hat diese Seite.</li>
 *   <li>{@link Hint#FORMAT} — die Formate weichen ab.</li>
 * </ul>
 */
public record PageDiff(
        /** 1-basierte Seitenzahl. */
        int page,
        /** Anteil der verschiedenen Pixel in % — {@code null} bei
         *  unverglichener Seite. */
        Double sharePercent,
        /** Erreichte Auflösung in dpi — {@code null} bei unverglichener Seite. */
        Integer dpi,
        /** Das Differenzbild dieser Seite — {@code null} bei unverglichener Seite. */
        Path image,
        PageDiff.Hint hint) {

    /** Warum eine Seite nicht verglichen wurde. */
    public enum Hint {
        /** Nur eine Datei hat diese Seite. */
        MISSING("optik.hinweis.fehlt", "optik.seite.fehlt"),
        /** Die Formate weichen ab. */
        FORMAT("optik.hinweis.format", "optik.seite.format");

        private final String labelKey;

        private final String sentenceKey;

        Hint(String labelKey, String sentenceKey) {
            this.labelKey = labelKey;
            this.sentenceKey = sentenceKey;
        }

        /** Kurzer Hinweistext. */
        public String label() {
            // Looked up on every call, not cached in the constant.
            return Texts.get(labelKey);
        }

        /** Der Hinweis als Satz; Seiten sind 1-basiert. */
        String sentence(int page) {
            // The page number is passed to the message as text.
            return Texts.get(sentenceKey, String.valueOf(page));
        }
    }

    /** Seite mit Ergebnis. */
    static PageDiff compared(int page, double sharePercent, int dpi, Path image) {
        // A null hint marks a compared page; hintText() relies on this.
        return new PageDiff(page, sharePercent, dpi, image, null);
    }

    /** Seite ohne Ergebnis — mit Grund statt Zahl. */
    static PageDiff notCompared(int page, Hint hint) {
        // All result fields stay null; only the page number and the reason are set.
        return new PageDiff(page, null, null, null, hint);
    }

    /** Der Hinweis als Satz —
     *  {@code null}, wenn die Seite verglichen wurde. */
    public String hintText() {
        // null for compared pages, because only pages that were not compared carry a hint.
        return hint == null ? null : hint.sentence(page);
    }
}
