package de.cybelio.pruefstand.target.job;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Zu einer Quelldatei ermittelte Angaben: Variablen und Suchfelder.
 *
 * @param variables ermittelte Variablen; Reihenfolge bleibt erhalten
 * @param fields    eingesammelte Suchfelder; Reihenfolge bleibt erhalten
 */
public record FileDetails(Map<String, String> variables, Map<String, String> fields) {

    /** Leerer Satz Angaben. */
    public static final FileDetails NONE = new FileDetails(Map.of(), Map.of());

    public FileDetails {
        // Copying detaches the record from the caller's map, so later changes there do not show.
        // Null becomes an empty map.
        variables = copy(variables);
        fields = copy(fields);
    }

    /** {@code true}, wenn weder Variablen noch Suchfelder vorliegen. */
    public boolean isEmpty() {
        return variables.isEmpty() && fields.isEmpty();
    }

    /** Zeigt nur die Schlüssel, nicht die Werte. */
    @Override
    public String toString() {
        // Only keys are printed, so variable and field values stay out of logs.
        return "FileDetails[variables=" + variables.keySet() + ", fields=" + fields.keySet() + "]";
    }

    /** Unveränderliche Kopie unter Erhalt der Reihenfolge; {@code null} oder leer ergibt eine leere Map. */
    private static Map<String, String> copy(final Map<String, String> map) {
        // LinkedHashMap keeps the insertion order. The unmodifiable wrapper makes the record's
        // maps read-only.
        return map == null || map.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
