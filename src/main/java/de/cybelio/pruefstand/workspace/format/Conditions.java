package de.cybelio.pruefstand.workspace.format;

import de.cybelio.pruefstand.workspace.text.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Regeln für eine freie Liste von Bedingungspaaren (Schlüssel → Wert): Anzahl, Schlüsselform,
 * keine Zugangsdaten im Schlüssel, Wertlänge und keine Steuerzeichen.
 */
public final class Conditions {

    /** Bundle für die deutschen Fehlermeldungen dieser Modellschicht. */
    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.workspace.messages");

    /** Höchstzahl der Paare. */
    public static final int MAX_PAIRS = 50;

    /** Längenobergrenze eines Werts. */
    public static final int MAX_VALUE_LENGTH = 200;

    /**
     * A key must be 1 to 40 characters and start with a lowercase letter or digit; uppercase
     * letters are rejected.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,39}");

    /** Namensbestandteile, die auf Zugangsdaten hindeuten — nie gehören die ins Paar-Format. */
    private static final List<String> CREDENTIAL_WORDS =
            List.of("key", "token", "secret", "passwort", "password", "auth", "cookie");

    private Conditions() {
    }

    /** Eine Meldung zu einem Paar der Liste. */
    public record Problem(String key, String message) {}

    /**
     * Alle Probleme der Liste, in Eingabereihenfolge; leer bedeutet gültig.
     */
    public static List<Problem> validate(Map<String, String> conditions) {
        List<Problem> problems = new ArrayList<>();
        // A missing map counts as valid.
        if (conditions == null) {
            return problems;
        }
        // Too many pairs are reported once under an empty key, but every pair is still checked.
        if (conditions.size() > MAX_PAIRS) {
            problems.add(new Problem("", MESSAGES.get("bedingungen.zu.viele", MAX_PAIRS)));
        }
        for (Map.Entry<String, String> pair : conditions.entrySet()) {
            // A null key is checked as "", which fails the key pattern.
            String key = pair.getKey() == null ? "" : pair.getKey();
            // At most one problem per pair; the value is checked only once the key passes.
            String problem = keyProblem(key);
            if (problem == null) {
                problem = valueProblem(pair.getValue());
            }
            if (problem != null) {
                problems.add(new Problem(key, problem));
            }
        }
        return problems;
    }

    private static String keyProblem(String key) {
        String lower = key.toLowerCase(Locale.ROOT);
        // This runs before the pattern check so that keys like "api_key" get the credentials
        // message. It matches substrings, so "monkey" or "author" are rejected too.
        for (String word : CREDENTIAL_WORDS) {
            if (lower.contains(word)) {
                return MESSAGES.get("bedingungen.zugangsdaten", key);
            }
        }
        if (!KEY.matcher(key).matches()) {
            return MESSAGES.get("bedingungen.schluessel.ungueltig");
        }
        return null;
    }

    private static String valueProblem(String value) {
        // Only truly empty values are rejected; " " passes.
        if (value == null || value.isEmpty()) {
            return MESSAGES.get("bedingungen.wert.leer");
        }
        if (value.length() > MAX_VALUE_LENGTH) {
            return MESSAGES.get("bedingungen.wert.lang", MAX_VALUE_LENGTH);
        }
        // Tab and newline are ISO control characters and are rejected as well.
        if (value.chars().anyMatch(Character::isISOControl)) {
            return MESSAGES.get("bedingungen.wert.steuerzeichen");
        }
        return null;
    }
}
