package de.cybelio.pruefstand.target.exec;

/**
 * Ausgang eines Versuchs.
 */
public enum AttemptStatus {

    /** Erfolgreicher Versuch. */
    OK("ok"),
    /** Ziel-, Auth-, Transport- oder Extraktionsfehler. */
    ERROR("fehler"),
    /** Zeitüberschreitung. */
    TIMEOUT("timeout"),
    /** Abbruch. */
    ABORTED("abgebrochen");

    /**
     * The lowercase code is separate from the constant name: OK has the code "ok" and ABORTED has
     * "abgebrochen".
     */
    private final String code;

    AttemptStatus(String code) {
        this.code = code;
    }

    /**
     * Kurzkennung des Ausgangs.
     *
     * @return kleingeschriebene Kennung
     */
    public String code() {
        return code;
    }
}
