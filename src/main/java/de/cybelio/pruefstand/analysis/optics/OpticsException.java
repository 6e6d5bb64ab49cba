package de.cybelio.pruefstand.analysis.optics;

import java.io.Serial;

/**
 * Fachlicher Misserfolg des Seitenvergleichs: die Eingabe lässt sich nicht
 * lesen, das Bild nicht schreiben oder die Seite nicht rendern. Nur der
 * Abbruch reicht als {@link InterruptedException} durch.
 */
public final class OpticsException extends Exception {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Package-private: only this package raises it; other code only catches it.
     */
    OpticsException(String message, Throwable cause) {
        super(message, cause);
    }
}
