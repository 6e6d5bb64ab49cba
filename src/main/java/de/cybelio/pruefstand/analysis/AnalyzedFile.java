package de.cybelio.pruefstand.analysis;

/**
 * Ein analysiertes Dokument samt Text. {@code interrupted} zeigt an, dass die
 * Analyse oder eine ihrer Prüfungen unterbrochen wurde.
 */
public record AnalyzedFile(FileMetrics metrics, String text, boolean interrupted, boolean textTruncated) {

    /**
     * Not interrupted and text not truncated.
     */
    public AnalyzedFile(FileMetrics metrics, String text) {
        this(metrics, text, false);
    }

    /**
     * Text counts as not truncated.
     */
    public AnalyzedFile(FileMetrics metrics, String text, boolean interrupted) {
        this(metrics, text, interrupted, false);
    }
}
