package de.cybelio.pruefstand.target.probe;

import de.cybelio.pruefstand.workspace.text.Messages;

/**
 * Texte der Antwort-Auswertung (Kandidaten-Beschreibungen, Fehlerzeilen) aus der
 * Paketressource.
 */
final class Texts {

    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.target.messages");

    private Texts() {
    }

    static String get(String key, Object... args) {
        // All analysis texts go through this one bundle, so new keys belong in
        // de.cybelio.pruefstand.target.messages.
        return MESSAGES.get(key, args);
    }
}
