/*
 * An immutable JSON row for one file of one source, with German property names and null fields
 * left out. The compact constructor turns null lists into empty copies, so differences and both
 * word lists always appear, even as []. The with-methods return a new entry that differs only in
 * its assessment, or in its optics plus an optionally appended difference.
 */
package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.analysis.FileMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * One file of one source within a file row: its state, the file path relative to the source's
 * root with its link and message, the metrics, and for comparison sources the pair status with the
 * reference, the differences, the text counts and excerpts, the optics and the assessment.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SourceFile(
        @JsonProperty("kuerzel") String abbreviation,
        @JsonProperty("zustand") String state,
        @JsonProperty("datei") String file,
        @JsonProperty("link") String link,
        @JsonProperty("meldung") String message,
        @JsonProperty("kennzahlen") FileMetrics metrics,
        @JsonProperty("paarstatus") String pairStatus,
        @JsonProperty("unterschiede") List<DifferenceEntry> differences,
        @JsonProperty("woerter_fehlend_anzahl") Integer missingWordCount,
        @JsonProperty("woerter_neu_anzahl") Integer newWordCount,
        @JsonProperty("woerter_fehlend") List<String> missingWords,
        @JsonProperty("woerter_neu") List<String> newWords,
        @JsonProperty("optik") Optics optics,
        @JsonProperty("bewertung") Assessment assessment) {

    /** The states of a file in a source. */
    public static final String PRESENT = "vorhanden";
    /**
     * These values are written as "zustand"; KeyJob maps each SourceEntry state to one of them and
     * uses MISSING when a source has no entry.
     */
    public static final String MISSING = "fehlt";
    public static final String FAILED = "fehlgeschlagen";
    public static final String AMBIGUOUS = "mehrdeutig";

    /** Null lists become empty, so "unterschiede" and the word lists are always written. */
    public SourceFile {
        // List.copyOf yields unmodifiable copies, so later changes to a caller's list do not reach
        // the record; it throws on null elements.
        differences = differences == null ? List.of() : List.copyOf(differences);
        missingWords = missingWords == null ? List.of() : List.copyOf(missingWords);
        newWords = newWords == null ? List.of() : List.copyOf(newWords);
    }

    /** The entry with another assessment (null clears it). */
    public SourceFile withAssessment(Assessment value) {
        // The existing lists pass through the constructor again and are copied once more.
        return new SourceFile(abbreviation, state, file, link, message, metrics, pairStatus, differences,
                missingWordCount, newWordCount, missingWords, newWords, optics, value);
    }

    /** The entry with other optics; a given difference is added behind the existing ones. */
    public SourceFile withOptics(Optics value, DifferenceEntry difference) {
        // A mutable copy is needed because differences is unmodifiable and adding to it directly
        // would throw.
        List<DifferenceEntry> all = new ArrayList<>(differences);
        if (difference != null) {
            all.add(difference);
        }
        // With two existing differences and a given one, the result has three, the new one last;
        // with a null difference only the optics change.
        return new SourceFile(abbreviation, state, file, link, message, metrics, pairStatus, all,
                missingWordCount, newWordCount, missingWords, newWords, value, assessment);
    }
}
