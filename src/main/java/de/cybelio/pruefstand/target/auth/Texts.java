/*
 * Looks up target-bundle messages by key with optional arguments, giving OAuth2TokenProvider and
 * TokenFetchException their error texts.
 */
package de.cybelio.pruefstand.target.auth;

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
