/*
 * Records carry run data between the JSON interface and the engine and history types. Jackson
 * reads the German property names from the annotations and writes timestamps with millisecond
 * precision and an offset. The static factories copy engine or history objects field by field, so
 * the controllers never build a response by hand. The one parsing path is the protocol row reader
 * `fromCsv`, which turns a row of text fields back into an attempt row. Records marked NON_NULL
 * leave out null fields, so optional parts such as the file-details preview simply disappear from
 * the JSON.
 */
package de.cybelio.pruefstand.app.runs;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.run.record.AttemptRow;
import de.cybelio.pruefstand.run.record.LogLine;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.history.RunFilesReader;
import de.cybelio.pruefstand.workspace.history.RunSummary;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Optional;

import tools.jackson.databind.JsonNode;

/**
 * Lauf-Nutzlasten der JSON-Schnittstelle.
 */
final class RunDtos {

    /**
     * The private constructor keeps the class a pure holder of nested records, so it can never be
     * instantiated.
     */
    private RunDtos() {
    }

    /** Anfrage zum Laufstart. */
    record StartRequest(@JsonProperty("lauf") RunSpec run) {
    }

    /** Antwort auf den Laufstart: Kennung des gestarteten Laufs. */
    record Started(@JsonProperty("id") String id) {
    }

    /** Einzelansicht eines Laufs: Übersicht, Laufdatei und Bericht. */
    record Detail(@JsonProperty("uebersicht") RunDtos.Summary summary, @JsonProperty("lauf") JsonNode run,
            @JsonProperty("bericht") JsonNode report) {
    }

    /** Anfrage zum Öffnen einer Laufdatei: absoluter Pfad der Datei. */
    record OpenRequest(
            @JsonProperty("pfad") String path) {
    }

    /**
     * Ergebnis der Schnellprüfung einer Laufdatei: aufgelöste Laufdatei, Vorschau und Befunde.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record Opened(
            @JsonProperty("pfad") String path,
            @JsonProperty("lauf") JsonNode run,
            @JsonProperty("vorschau") Preview preview,
            @JsonProperty("befunde") List<Findings.Entry> findings,
            @JsonProperty("fehlende_variablen") List<String> missingVariables) {
    }

    /** Angaben-je-Datei-Vorschau. */
    record FileDetailsPreview(
            @JsonProperty("datei") String file,
            @JsonProperty("dateien_mit_angaben") int filesWithEntry,
            @JsonProperty("dateien") int files) {
    }

    /** Quellenauswahl-Vorschau (Dateianzahl); auch im Fehlerfall mitgeführt. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record Preview(
            @JsonProperty("dateien") int files,
            @JsonProperty("angaben_je_datei") FileDetailsPreview fileDetails) {
    }

    /** Übersichtsfelder eines Laufs. */
    record Summary(
            @JsonProperty("id") String id,
            @JsonProperty("bezeichnung") String label,
            @JsonProperty("ziel") String target,
            @JsonProperty("beginn")
            @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX") OffsetDateTime start,
            @JsonProperty("ende")
            @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX") OffsetDateTime end,
            @JsonProperty("dauer_s") double durationSeconds,
            @JsonProperty("dateien") int files,
            @JsonProperty("auftraege") long jobs,
            @JsonProperty("konvertiert") long converted,
            @JsonProperty("fehler") long errors,
            @JsonProperty("zeitueberschreitungen") long timeouts,
            @JsonProperty("abgebrochen") long aborted,
            @JsonProperty("zustand") String state,
            @JsonProperty("ordner") String directory,
            @JsonProperty("quellen") List<String> sources,
            @JsonProperty("durchsatz_je_stunde") double throughputPerHour,
            @JsonProperty("pdfa_gueltig_anteil") Double validShare) {

        /** Baut die Übersicht aus der Historienzeile und den Quellen. */
        static Summary of(RunSummary s, List<String> sources) {
            // Copies the history row one to one, except that the directory `Path` becomes its
            // string form and the separately loaded source list is added in. `validShare` stays a
            // boxed `Double`, so a missing share is serialised as null rather than 0.
            return new Summary(s.id(), s.label(), s.target(), s.start(), s.end(),
                    s.durationSeconds(), s.files(), s.jobs(), s.converted(), s.errors(), s.timeouts(),
                    s.aborted(), s.state(), s.directory().toString(), sources, s.throughputPerHour(),
                    s.validShare());
        }
    }

    /** Eine Versuchszeile des Laufprotokolls. */
    record AttemptRowDto(
            @JsonProperty("auftrag") long job,
            @JsonProperty("worker") int worker,
            @JsonProperty("dateien") String files,
            @JsonProperty("versuch") int attempt,
            @JsonProperty("start")
            @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX") OffsetDateTime start,
            @JsonProperty("dauer_s") double seconds,
            @JsonProperty("status") String status,
            @JsonProperty("http_status") int httpStatus,
            @JsonProperty("meldung") String message,
            @JsonProperty("ergebnis") String result) {

        static AttemptRowDto of(AttemptRow r) {
            // The status enum is sent as its `code()` string, and the row's result file fills the
            // "ergebnis" field.
            return new AttemptRowDto(r.job(), r.worker(), r.files(), r.attempt(), r.start(), r.seconds(),
                    r.status().code(), r.httpStatus(), r.message(), r.resultFile());
        }

        /** Liest eine Versuchszeile der eigenen Protokolldatei; unvollständige/defekte Zeilen ergeben {@link Optional#empty()}. */
        static Optional<AttemptRowDto> fromCsv(List<String> f) {
            // Rows with fewer than 14 fields count as incomplete and are dropped. Only columns 0
            // to 8 and column 13 are read; columns 9 to 12 are skipped.
            if (f.size() < 14) {
                return Optional.empty();
            }
            try {
                // A blank HTTP status column becomes 0. For example, a row whose column 7 is empty
                // yields `httpStatus` 0 instead of a parse error.
                int httpStatus = f.get(7).isBlank() ? 0 : Integer.parseInt(f.get(7));
                // Column order: 0 job, 1 worker, 2 files, 3 attempt, 4 ISO timestamp with offset,
                // 5 seconds, 6 status, 8 message, 13 result. Column 5 accepts a decimal comma, so
                // "1,5" becomes 1.5.
                return Optional.of(new AttemptRowDto(Long.parseLong(f.get(0)), Integer.parseInt(f.get(1)),
                        f.get(2), Integer.parseInt(f.get(3)), OffsetDateTime.parse(f.get(4)),
                        Double.parseDouble(f.get(5).replace(',', '.')), f.get(6), httpStatus, f.get(8), f.get(13)));
            } catch (NumberFormatException | DateTimeParseException e) {
                // A bad number or timestamp drops only this row, so one broken line does not fail
                // the whole protocol listing.
                return Optional.empty();
            }
        }
    }

    /** Eine Logzeile. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record LogDto(
            @JsonProperty("zeit")
            @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX") OffsetDateTime time,
            @JsonProperty("text") String text) {

        /**
         * A line from a live run and an entry read from stored run files both map to the same JSON
         * shape. A null time leaves out "zeit" because of NON_NULL.
         */
        static LogDto of(LogLine line) {
            return new LogDto(line.time(), line.text());
        }

        static LogDto of(RunFilesReader.LogEntry entry) {
            return new LogDto(entry.time(), entry.text());
        }
    }
}
