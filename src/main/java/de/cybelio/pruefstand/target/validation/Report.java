package de.cybelio.pruefstand.target.validation;

import de.cybelio.pruefstand.workspace.text.Messages;

import java.util.ArrayList;
import java.util.List;

/** Sammelt Befunde ohne Mehrfachnennung eines (Feld, Meldung)-Paares. */
final class Report {
    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.target.messages");

    private final List<Finding> findings = new ArrayList<>();

    void add(String field, String key, Object... args) {
        // Duplicates are detected after the message is resolved, so one key with different
        // arguments gives separate findings.
        Finding finding = new Finding(field, MESSAGES.get(key, args));
        if (!findings.contains(finding)) {
            findings.add(finding);
        }
    }

    /** Prüft einen Zahlenwert gegen einen inklusiven Bereich; fehlt der Wert, gibt es keinen Befund. */
    void range(String field, Number value, double min, double max, String minText, String maxText) {
        // Both bounds are inclusive: for 10..7200, 7200 passes and 7201 fails. NaN fails neither
        // test.
        if (value != null && (value.doubleValue() < min || value.doubleValue() > max)) {
            add(field, "bereich", field, minText, maxText);
        }
    }

    List<Finding> findings() {
        return List.copyOf(findings);
    }
}
