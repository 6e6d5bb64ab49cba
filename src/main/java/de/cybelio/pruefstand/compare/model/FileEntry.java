/*
 * Describes one file row by its path, match key, status and per-source entries, with German JSON
 * names and null fields omitted.
 */
package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** One file row of a comparison result. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record FileEntry(@JsonProperty("pfad") String path, @JsonProperty("schluessel") String key,
        @JsonProperty("status") String status, @JsonProperty("je_quelle") List<SourceFile> perSource) {

    /**
     * A missing per-source list becomes empty, and a given list is copied as an unmodifiable list.
     */
    public FileEntry {
        perSource = perSource == null ? List.of() : List.copyOf(perSource);
    }
}
