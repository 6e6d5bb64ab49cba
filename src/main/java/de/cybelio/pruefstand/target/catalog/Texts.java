/*
 * Looks up this package's localized texts by key in one shared message bundle, formatting them
 * with the given arguments.
 */
package de.cybelio.pruefstand.target.catalog;

import de.cybelio.pruefstand.workspace.text.Messages;

/** Access to this component's localized texts. */
final class Texts {

    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.target.messages");

    private Texts() {}

    static String get(String key, Object... args) {
        return MESSAGES.get(key, args);
    }
}
