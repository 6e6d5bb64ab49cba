/*
 * Looks up CLI messages by key in one shared bundle, passing the arguments on to Messages.get.
 */
package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.workspace.text.Messages;

/** Message lookup for the CLI. */
final class Texts {

    /**
     * Same bundle name as the commands' resourceBundle attributes, so help and messages share one
     * bundle.
     */
    static final String BUNDLE = "de.cybelio.pruefstand.cli.messages";

    private static final Messages MESSAGES = new Messages(BUNDLE);

    private Texts() {
    }

    static String get(String key, Object... args) {
        return MESSAGES.get(key, args);
    }
}
