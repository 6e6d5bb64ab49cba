/*
 * Looks up messages in the target bundle by key for this package; NextStep uses it to build its
 * advice texts.
 */
package de.cybelio.pruefstand.target.advice;

import de.cybelio.pruefstand.workspace.text.Messages;

/** Meldungen aus dem Bundle der Zielachse. */
final class Texts {

    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.target.messages");

    private Texts() {
    }

    static String get(String key, Object... args) {
        return MESSAGES.get(key, args);
    }
}
