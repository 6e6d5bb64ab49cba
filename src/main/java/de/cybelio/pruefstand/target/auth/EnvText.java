/*
 * Replaces each ${env:NAME} reference in a credential text with the value from ValueLookup and
 * leaves all other text unchanged. A missing variable stops resolution with an
 * IllegalStateException.
 */
package de.cybelio.pruefstand.target.auth;

import de.cybelio.pruefstand.target.template.ValueLookup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Setzt in Anmeldefeldern die Werte der {@code ${env:NAME}}-Verweise ein. */
final class EnvText {

    /** Dieselbe Form wie im Vorlagen-Parser. */
    private static final Pattern ENV = Pattern.compile("\\$\\{env:([A-Za-z_][A-Za-z0-9_]*)}");

    private EnvText() {
    }

    /**
     * Der Text mit aufgelösten Verweisen; {@code null} ergibt einen leeren Text.
     *
     * @throws IllegalStateException wenn eine verwiesene Umgebungsvariable nicht gesetzt ist
     */
    static String resolve(String text, ValueLookup env) {
        if (text == null) {
            return "";
        }
        Matcher matcher = ENV.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            // An unset variable would send the reference itself as a credential, so it stops here.
            String value = env.env(name).orElseThrow(
                    () -> new IllegalStateException(Texts.get("auth.env.fehlt", name)));
            // quoteReplacement keeps $ and \ in the value literal. Otherwise appendReplacement
            // would read them as group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        // Copies the text after the last match. With no match, the whole text comes back
        // unchanged.
        matcher.appendTail(out);
        return out.toString();
    }
}
