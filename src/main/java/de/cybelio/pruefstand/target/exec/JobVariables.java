package de.cybelio.pruefstand.target.exec;

import java.util.Map;

/** Gerenderte Auftragsvariablen: allgemein und je Typ. */
record JobVariables(Map<String, String> common, Map<String, Map<String, String>> byType) {
    /**
     * Shared empty instance for targets that have no job variables.
     */
    static final JobVariables NONE = new JobVariables(Map.of(), Map.of());
}
