package de.cybelio.pruefstand.workspace.text;

/**
 * Resolves the localized strings of in-text messages for the workspace package.
 */
final class Texts {

    /**
     * One bundle, created once, serves every key in this package.
     */
    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.workspace.messages");

    private Texts() {
    }

    /**
     * Returns the localized message for the key, optionally formatted with arguments.
     *
     * @param key  the message key
     * @param args formatting arguments
     * @return the localized, formatted message
     */
    static String get(String key, Object... args) {
        // With no args the key's text is returned as stored.
        return MESSAGES.get(key, args);
    }
}
