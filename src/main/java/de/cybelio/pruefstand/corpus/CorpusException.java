package de.cybelio.pruefstand.corpus;

/**
 * Fehler, die ein Korpus-Modul zurückmeldet. {@link Reason} ist der stabile
 * Grund; die meldbare Erklärung steht in {@link #getMessage()}, bereits
 * übersetzt.
 */
public final class CorpusException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Stabile Gründe. */
    public enum Reason {
        /** Der Korpus hat kein gültiges {@code index.json}. */
        INDEX_INVALID,
        /** Eine Datei oder ein Paket steht nicht im Korpus-Index. */
        NOT_IN_INDEX,
        /** Eine Datei stimmt nicht mit ihrer Prüfsumme überein oder die Prüfsummendatei ist ungültig. */
        CHECKSUM_MISMATCH,
        /** Die Signatur ist nicht gültig. */
        SIGNATURE_INVALID,
        /** Ein unsicherer Pfad oder Eintrag wird abgewiesen. */
        UNSAFE_ENTRY,
        /** Ein Größenlimit wurde überschritten. */
        TOO_LARGE,
        /**
         * The code shows no contract for this reason, so check its throw sites before relying on
         * it.
         */
        LAYOUT,
        /** Das Ziel existiert bereits. */
        TARGET_EXISTS,
        /** Das Manifest ist ungültig. */
        MANIFEST_INVALID,
        /** Die Fallauswahl ist ungültig. */
        SELECTION_INVALID,
        /** Die Quelle ist nicht geprüft. */
        UNVERIFIED
    }

    private final Reason reason;

    public CorpusException(Reason reason, String message) {
        this(reason, message, null);
    }

    /**
     * A null cause is allowed; the two-argument constructor passes it.
     */
    public CorpusException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    /**
     * Branch on this value rather than on the message, which is already translated text.
     */
    public Reason reason() {
        return reason;
    }
}
