/*
 * Looks up the figures module's texts by key through one shared Messages instance for its bundle,
 * passing the arguments on to it.
 */
package de.cybelio.pruefstand.figures.text;

import de.cybelio.pruefstand.workspace.text.Messages;

/** Zugriff auf die Texttabelle des Kennzahlen-Moduls. */
public final class Texts {

    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.figures.messages");

    private Texts() {
    }

    public static String get(String key, Object... args) {
        return MESSAGES.get(key, args);
    }
}
