package de.cybelio.pruefstand.app.status;

/** The workspace cannot be exchanged while a run is running. */
public final class WorkspaceBusyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * StatusController answers this exception with 409 and its own texts.
     */
    WorkspaceBusyException() { super("Ein Lauf läuft"); }
}
