package de.cybelio.pruefstand.analysis.pdf;

/**
 * Kennzahlen und Text eines Dokuments aus einem Lesegang;
 * {@code textTruncated} zeigt, dass der Text gekürzt wurde.
 */
public record Inspection(PdfMetrics metrics, String text, boolean textTruncated) {
}
