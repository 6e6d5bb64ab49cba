package de.cybelio.pruefstand.analysis.text;

import de.cybelio.pruefstand.workspace.text.Messages;

/**
 * Zugriff auf die Nachrichten der Analyseschicht &uuml;ber die {@link Messages}-Klasse.
 */
public final class Texts {

    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.analysis.messages");

    private Texts() {
    }

    /**
     * Nachschlagen inklusive Platzhaltern
     *
     * @param key  Schl&uuml;ssel der Nachricht
     * @param args Werte f&uuml;r die Platzhalter
     */
    public static String get(String key, Object... args) {
        // Keys are resolved in the analysis message bundle, and args fill that message's
        // placeholders in order.
        return MESSAGES.get(key, args);
    }
}
