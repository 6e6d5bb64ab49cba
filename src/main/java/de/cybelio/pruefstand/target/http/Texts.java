/*
 * Gives the target HTTP code its texts: static get hands a key and its format arguments to one
 * shared Messages instance.
 */
package de.cybelio.pruefstand.target.http;

import de.cybelio.pruefstand.workspace.text.Messages;

/** Texte des Zielsystem-Moduls aus {@code messages.properties}. */
final class Texts {
    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.target.messages");

    private Texts() {
    }

    static String get(String key, Object... args) {
        return MESSAGES.get(key, args);
    }
}
