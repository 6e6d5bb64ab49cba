package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.target.secret.SecretResolver;

import java.util.List;
import java.util.Optional;

/**
 * Fragt fehlende Geheimnisse einmal nach und merkt die Werte für die Sitzung vor — nur an der
 * echten Konsole.
 */
final class SecretPrompt {

    private SecretPrompt() {}

    /**
     * Fragt die unaufgelösten Namen einmal ab und merkt die Werte für die Sitzung vor. {@code true},
     * wenn danach kein abgefragter Name mehr offen ist. Ohne Konsole, ohne Namen oder bei einer
     * fehlenden Eingabe: {@code false}.
     */
    static boolean ask(List<String> names, SecretResolver secrets, CliEnvironment env) {
        // Without a console nothing is asked, so a non-interactive run never waits for input.
        if (!env.interactiveConsole() || names.isEmpty()) {
            return false;
        }
        boolean all = true;
        // Every name is asked even after one is left empty; the values entered stay stored even
        // when the result is false.
        for (String name : names) {
            Optional<String> value = env.askHidden(Texts.get("abfrage", name));
            if (value.isPresent()) {
                secrets.putSessionValue(name, value.get());
            } else {
                all = false;
            }
        }
        return all;
    }
}
