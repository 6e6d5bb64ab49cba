package de.cybelio.pruefstand.report.text;

import de.cybelio.pruefstand.workspace.text.Messages;

/** Read-only access to the report-generator translations. */
public final class Texts {

    /**
     * One instance, created at class load, serves every lookup.
     */
    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.report.messages");

    /**
     * Never instantiated; use the static get method.
     */
    private Texts() {
    }

    /** Looks up a key in the report messages, passing the arguments on. */
    public static String get(final String key, final Object... args) {
        return MESSAGES.get(key, args);
    }
}
