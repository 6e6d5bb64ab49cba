package de.cybelio.pruefstand.compare.assessment;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Der Inhalt der Bewertungsdatei. */
public record AssessmentFile(
        @JsonProperty("format") int format,
        @JsonProperty("identische_als_gleichwertig") Boolean identicalAsEquivalent,
        @JsonProperty("eintraege") List<AssessmentEntry> entries) {

    /** Das unterstützte Format; ein abweichender Stand wird gemeldet. */
    public static final int FORMAT = 1;

    public AssessmentFile {
        // Fehlt die Angabe, gelten identische Paare als gleichwertig.
        identicalAsEquivalent = identicalAsEquivalent == null || identicalAsEquivalent;
        // A missing list becomes empty, and List.copyOf makes the stored list immutable.
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    /**
     * This is the state used while no file exists yet.
     */
    public static AssessmentFile empty() {
        return new AssessmentFile(FORMAT, Boolean.TRUE, List.of());
    }
}
