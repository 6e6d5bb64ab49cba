/*
 * Looks up message texts by key and format arguments from the shared target message bundle for the
 * exec package.
 */
package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.workspace.text.Messages;

/** Zugriff auf die Nachrichten-Ressource des Ausführungspakets. */
final class Texts {

    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.target.messages");

    private Texts() {
    }

    static String get(String key, Object... args) {
        return MESSAGES.get(key, args);
    }
}
