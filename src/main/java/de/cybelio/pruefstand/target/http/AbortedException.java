package de.cybelio.pruefstand.target.http;

// the run was aborted while this request was in flight
public final class AbortedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is the Texts entry for http.abgebrochen, and there is no cause.
     */
    public AbortedException() {
        super(Texts.get("http.abgebrochen"));
    }
}
