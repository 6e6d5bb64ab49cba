package de.cybelio.pruefstand.app.launch;

import java.net.URI;

/**
 * Ein laufender Prüfstand.
 */
public interface RunningApp extends AutoCloseable {

    /** Vorzeigbare Adresse des Servers. */
    URI address();

    /**
     * Blockiert, bis der Prüfstand beendet wird; das Schließen kann von beliebiger Stelle kommen.
     */
    void awaitShutdown() throws InterruptedException;

    /**
     * The override drops the checked exception of AutoCloseable.close.
     */
    @Override
    void close();
}
