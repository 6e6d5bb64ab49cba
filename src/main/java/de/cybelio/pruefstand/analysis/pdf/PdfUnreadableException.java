package de.cybelio.pruefstand.analysis.pdf;

/**
 * Das Dokument ließ sich nicht öffnen. Lesefehler einzelner Kennzahlen
 * behandelt der Inspektor selbst.
 */
public final class PdfUnreadableException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so only this package creates it, always with a cause.
     */
    PdfUnreadableException(String message, Throwable cause) {
        super(message, cause);
    }
}
