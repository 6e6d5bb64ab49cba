package de.cybelio.pruefstand.workspace.format;

import java.io.IOException;

/**
 * Wird geworfen, wenn ein Prüfziel nicht das erwartete Format hat. Behält den
 * Namen des fehlerhaften Feldes ({@link #field}), damit die Meldung dem Feld
 * zugeordnet werden kann.
 */
public final class TargetFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    private final String field;

    public TargetFormatException(String field, String message, Throwable cause) {
        super(message, cause);
        // Null is stored as "", so field() never returns null.
        this.field = field == null ? "" : field;
    }

    /** Der fehlerhafte Schlüssel (kann leer sein, wenn er nicht ermittelt wurde). */
    public String field() {
        return field;
    }
}
