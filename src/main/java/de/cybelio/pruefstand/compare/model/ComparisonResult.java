/*
 * Models one comparison result and stores it on disk. read parses a JSON file through the shared
 * mapper and rethrows Jackson failures as IOException. write hands serialization to AtomicFiles.
 * The compact constructor turns null source and file lists into empty ones and makes unmodifiable
 * copies. The with-methods return new records that keep every other component, and
 * withoutAssessments strips the summary-level assessment and the per-pair assessments in one step.
 */
package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.io.IOException;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;

import tools.jackson.core.JacksonException;

/**
 * The result of a comparison, written atomically as JSON: its state,
 * parameters, sources, summary, assessment and the per-file rows.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ComparisonResult(
        @JsonProperty("format") int format,
        @JsonProperty("erstellt_mit") String createdWith,
        @JsonProperty("id") String id,
        @JsonProperty("bezeichnung") String label,
        @JsonProperty("zustand") String state,
        @JsonProperty("meldung") String message,
        @JsonProperty("erstellt") @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX") OffsetDateTime created,
        @JsonProperty("versionen") Versions versions,
        @JsonProperty("parameter") ComparisonParameters parameters,
        @JsonProperty("quellen") List<Source> sources,
        @JsonProperty("zusammenfassung") Summary summary,
        @JsonProperty("bewertung") AssessmentSummary assessment,
        @JsonProperty("dateien") List<FileEntry> files) {

    /** Version of the file format. */
    public static final int FORMAT = 1;

    /** The lifecycle states. */
    public static final String FINISHED = "beendet";
    /**
     * These state strings are written to zustand; only FINISHED is tested here, through
     * finished().
     */
    public static final String CANCELLED = "abgebrochen";
    public static final String FAILED = "fehler";

    /**
     * With null lists replaced, callers such as withoutAssessments can stream files without a null
     * check.
     */
    public ComparisonResult {
        sources = sources == null ? List.of() : List.copyOf(sources);
        files = files == null ? List.of() : List.copyOf(files);
    }

    public static ComparisonResult read(Path file) throws IOException {
        try {
            return Mappers.json().readValue(file.toFile(), ComparisonResult.class);
        } catch (JacksonException e) {
            // getOriginalMessage gives the parser's text without the location suffix, and the
            // Jackson exception is kept as the cause.
            throw new IOException(e.getOriginalMessage(), e);
        }
    }

    public void write(Path file) throws IOException {
        // The JSON is written into the stream that AtomicFiles provides, not directly to the
        // target path.
        AtomicFiles.write(file, out -> Mappers.json().writeValue(out, this));
    }

    /** Whether the comparison finished. */
    public boolean finished() {
        // Putting the constant first makes a null state count as not finished instead of throwing.
        return FINISHED.equals(state);
    }

    /** The result with another file list. */
    public ComparisonResult withFiles(List<FileEntry> newFiles) {
        return new ComparisonResult(format, createdWith, id, label, state, message, created, versions,
                parameters, sources, summary, assessment, newFiles);
    }

    /** The result without the assessment summary and without every per-file assessment. */
    public ComparisonResult withoutAssessments() {
        // Each row is rebuilt with the same path, key and status, and withAssessment(null) is
        // called on every per-source pair.
        List<FileEntry> plain = files.stream()
                .map(entry -> new FileEntry(entry.path(), entry.key(), entry.status(), entry.perSource().stream()
                        .map(pair -> pair.withAssessment(null)).toList()))
                .toList();
        // Clearing the summary first and then swapping in the stripped rows gives one record with
        // both kinds of assessment removed.
        return withAssessment(null).withFiles(plain);
    }

    /** The result with another assessment summary (null clears it). */
    public ComparisonResult withAssessment(AssessmentSummary value) {
        return new ComparisonResult(format, createdWith, id, label, state, message, created, versions,
                parameters, sources, summary, value, files);
    }
}
