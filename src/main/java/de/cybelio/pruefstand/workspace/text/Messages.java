/*
 * Looks up texts by key in a resource bundle chosen by base name, and formats them when arguments
 * are given. A missing bundle or key gives the marker !key! instead of an exception.
 */
package de.cybelio.pruefstand.workspace.text;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Ein Nachrichtenbündel nach Basisnamen. Fehlt ein Schlüssel, steht {@code !key!} an seiner Stelle.
 */
public final class Messages {

    private final String baseName;

    public Messages(String baseName) {
        this.baseName = baseName;
    }

    /** Der Text zum Schlüssel, mit {@link MessageFormat} formatiert, wenn Argumente folgen. */
    public String get(String key, Object... args) {
        String text;
        try {
            // Locale.ROOT asks for the base bundle regardless of the JVM's default locale; the
            // bundle is requested on every call, and ResourceBundle caches loaded bundles itself.
            text = ResourceBundle.getBundle(baseName, Locale.ROOT).getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
        // Without arguments the text comes back raw, so its apostrophes stay as written. With
        // arguments, MessageFormat rules apply: a literal single quote must be doubled, and
        // numbers use German style, so 1234.5 in {0} becomes "1.234,5".
        return args == null || args.length == 0 ? text : new MessageFormat(text, Locale.GERMANY).format(args);
    }
}
