package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Felder je Datei: Dateiname, Einträge, Pfad, Variablen und Felder.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record FieldsPerFileSpec(
        @JsonProperty("datei") String file,
        @JsonProperty("eintraege") String entries,
        @JsonProperty("pfad") String path,
        @JsonProperty("variablen") Map<String, String> variables,
        @JsonProperty("felder") String fields) {

    /** Variablen dieses Eintrags; fehlend bedeutet leer. */
    public Map<String, String> variablesOrEmpty() {
        // When present, the deserialised map is returned as is; otherwise an immutable empty map.
        return variables != null ? variables : Map.of();
    }

    /** Kopie mit anderem Dateinamen. */
    public FieldsPerFileSpec withFile(String newFile) {
        // All other fields, including the same variables map, are carried over unchanged.
        return new FieldsPerFileSpec(newFile, entries, path, variables, fields);
    }
}
