/*
 * Checks variable names against one fixed pattern, and the whole name must match, so "_x1" and "a"
 * pass while "1x", "a-b", an empty name or a 65-character name fail.
 */
package de.cybelio.pruefstand.target.validation;

import java.util.regex.Pattern;

/** Regel für Variablennamen, wie sie in {@code {{var.<name>}}} stehen. */
public final class VariableNames {

    /** Buchstabe oder Unterstrich, dann Buchstaben, Ziffern und Unterstriche, höchstens 64 Zeichen. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");

    private VariableNames() {
    }

    /** Ob {@code name} ein gültiger Variablenname ist; {@code null} ist es nicht. */
    public static boolean isValid(String name) {
        return name != null && NAME.matcher(name).matches();
    }
}
