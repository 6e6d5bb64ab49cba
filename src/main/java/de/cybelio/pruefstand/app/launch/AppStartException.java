package de.cybelio.pruefstand.app.launch;

/**
 * Der <strong>vorzeigbare</strong> Grund, weshalb die Anwendung nicht starten konnte.
 *
 * <p>{@link #getMessage()} ist die Meldung für den Endnutzer aus der Sprachtabelle. Das technische
 * Innenleben gehört nicht hierher; es steht in der Ursache.
 */
public final class AppStartException extends Exception {

    private static final long serialVersionUID = 1L;

    private final boolean usageError;

    /**
     * Only this package creates the exception. usageError is true for an invalid port or address,
     * or when no free port is left. It is false when the application itself fails to start.
     */
    AppStartException(String message, boolean usageError, Throwable cause) {
        super(message, cause);
        this.usageError = usageError;
    }

    /**
     * Ist es ein Fehler beim <em>Aufruf</em> (Anschluss oder Anschrift ungültig, kein freier
     * Anschluss) — oder ein Fehler beim Start der Anwendung selbst?
     */
    public boolean usageError() {
        return usageError;
    }
}
