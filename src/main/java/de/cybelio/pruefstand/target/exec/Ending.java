package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.auth.TokenFetchException;
import de.cybelio.pruefstand.target.http.AbortedException;
import de.cybelio.pruefstand.target.response.ExtractionException;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.net.http.HttpTimeoutException;

/**
 * Abschluss eines Versuchs mit Meldung und vollständiger Ursachenkette.
 *
 * @param status  Ausgang (ohne {@link AttemptStatus#OK})
 * @param message Meldung
 * @param chain   vollständige Ursachenkette
 */
record Ending(AttemptStatus status, String message, String chain) {

    /**
     * Übersetzt eine Ausnahme aus dem Schritt-Lauf in den Abschluss.
     *
     * @param t        Ausnahme
     * @param aborting ob ein Abbruch vorlag
     * @return Abschluss
     */
    static Ending of(Exception t, boolean aborting) {
        // The chain is built for every outcome, before the interrupt flag is restored.
        String chain = ErrorChain.of(t);
        if (t instanceof InterruptedException) {
            // Unterbrechungsstatus wiederherstellen.
            Thread.currentThread().interrupt();
        }
        // An abort wins over the exception type. For example, a timeout while aborting is reported
        // as ABORTED.
        boolean aborted = aborting || t instanceof AbortedException
                || t instanceof InterruptedException;
        if (aborted) {
            return new Ending(AttemptStatus.ABORTED, Texts.get("http.abgebrochen"), chain);
        }
        // Timeouts and other errors use the full chain as the message. Token and extraction errors
        // show only their own message.
        return switch (t) {
            case HttpTimeoutException e -> new Ending(AttemptStatus.TIMEOUT, chain, chain);
            case TokenFetchException e -> new Ending(AttemptStatus.ERROR, e.getMessage(), chain);
            case ExtractionException e -> new Ending(AttemptStatus.ERROR, e.getMessage(), chain);
            default -> new Ending(AttemptStatus.ERROR, chain, chain);
        };
    }
}
