/*
 * Looks up the recorder's message texts by key in the run message bundle and fills in the given
 * arguments.
 */
package de.cybelio.pruefstand.run.record;

import de.cybelio.pruefstand.workspace.text.Messages;

/**
 * Meldungstexte des Protokollführers.
 */
final class Texts {

    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.run.messages");

    private Texts() {
    }

    static String get(String key, Object... args) {
        return MESSAGES.get(key, args);
    }
}
