package de.cybelio.pruefstand.app.status;

/** App work besides the run that counts as activity; the idle clock does not run
 *  down while it is active. */
public interface BackgroundWork {

    /**
     * It is polled on every idle tick from the ticker thread, outside the idle lock.
     */
    boolean active();
}
