/*
 * Defines the JSON records of the probe API, with German property names, and converts the engine's
 * ProbeReport into the Report that is sent back. Conversion maps each step and gives failing steps
 * a hint from NextStep; when no document was found the report as a whole gets a hint as well. The
 * optional response analysis is flattened into plain records with the same field names for parts
 * and candidates.
 */
package de.cybelio.pruefstand.app.probe;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.target.advice.NextStep;
import de.cybelio.pruefstand.target.probe.ProbeReport;
import de.cybelio.pruefstand.target.probe.ResponseAnalysis;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;

/** Anfragen und Antworten der Testaufrufe. */
final class ProbeDtos {

    private ProbeDtos() {}

    /**
     * Either field may be null after deserialization; the controller rejects a null target and a
     * missing or blank file.
     */
    record Request(@JsonProperty("ziel") TargetSpec target, @JsonProperty("datei") String file) {}

    /**
     * Carries the UUID string from ProbeJobs.start that the client then polls with.
     */
    record Started(String id) {}

    /** {@code zustand}: laeuft | fertig | fehler. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record State(
            @JsonProperty("zustand") String state,
            @JsonProperty("bericht") JsonNode report,
            @JsonProperty("meldung") String message,
            @JsonProperty("hinweis") String hint) {}

    record Step(
            String name,
            @JsonProperty("http_status") int httpStatus,
            @JsonProperty("dauer_s") double seconds,
            @JsonProperty("fehler") String error,
            /** Was Sie jetzt tun können - nur bei einem Fehler. */
            @JsonProperty("hinweis") String hint,
            @JsonProperty("werte") Map<String, String> values,
            @JsonProperty("header") Map<String, List<String>> headers,
            @JsonProperty("vorschau") String preview) {}

    record Part(
            @JsonProperty("content_type") String contentType,
            @JsonProperty("content_id") String contentId,
            @JsonProperty("groesse") long size) {}

    record Candidate(
            @JsonProperty("art") String kind,
            @JsonProperty("pfad") String path,
            @JsonProperty("beschreibung") String description,
            @JsonProperty("beilage") boolean attachment) {}

    record Analysis(
            String status,
            @JsonProperty("content_type") String contentType,
            @JsonProperty("teile") List<Part> parts,
            @JsonProperty("kandidaten") List<Candidate> candidates,
            @JsonProperty("dienst_fehler") String serviceError) {}

    record Report(
            @JsonProperty("schritte") List<Step> steps,
            @JsonProperty("dokument_gefunden") boolean documentFound,
            @JsonProperty("dokument_groesse") long documentSize,
            @JsonProperty("grund") String reason,
            /** Was Sie tun können, wenn kein Dokument kam. */
            @JsonProperty("hinweis") String hint,
            @JsonProperty("analyse") Analysis analysis) {}

    /**
     * The report-level hint is computed only when no document was found; the analysis stays null
     * when the report has none.
     */
    static Report of(ProbeReport report) {
        var steps = report.steps().stream().map(ProbeDtos::step).toList();
        var hint = report.documentFound() ? null : hintOf(report);
        return new Report(steps, report.documentFound(), report.documentSize(), report.reason(), hint,
                analysis(report.analysis()));
    }

    /** Hinweis zum ersten fehlgeschlagenen Schritt, sonst zum letzten Schritt bzw. zum Grund. */
    private static String hintOf(ProbeReport report) {
        // Chooses the first step with an error, else the last step, else null. Steps ok, error
        // "x", error "y" pick the "x" step; steps ok, ok pick the last one, whose error is null.
        ProbeReport.ProbeStep failing = report.steps().stream().filter(s -> s.error() != null).findFirst()
                .orElse(report.steps().isEmpty() ? null : report.steps().getLast());
        // Without a failing step the report's reason is what NextStep is asked about.
        String chain = failing == null || failing.error() == null ? report.reason() : failing.error();
        // Status 0 stands for "no step at all"; otherwise the chosen step's HTTP status is passed
        // along.
        int status = failing == null ? 0 : failing.httpStatus();
        // An empty Optional from NextStep yields no hint, and NON_NULL is not set on Report, so
        // the field is simply null.
        return NextStep.forFailure(chain, status).orElse(null);
    }

    private static Step step(ProbeReport.ProbeStep s) {
        // Steps without an error never get a hint; a failing step gets whatever NextStep derives
        // from its error text and HTTP status.
        String hint = s.error() == null ? null : NextStep.forFailure(s.error(), s.httpStatus()).orElse(null);
        return new Step(s.name(), s.httpStatus(), s.seconds(), s.error(), hint, s.values(), s.headers(), s.preview());
    }

    private static Analysis analysis(ResponseAnalysis a) {
        if (a == null) {
            return null;
        }
        return new Analysis(
                String.valueOf(a.status()),
                a.contentType(),
                a.parts().stream()
                        .map(p -> new Part(p.contentType(), p.contentId(), p.size()))
                        .toList(),
                a.candidates().stream()
                        .map(c -> new Candidate(c.kind(), c.path(), c.description(), c.jsonAttachments()))
                        .toList(),
                a.serviceError());
    }
}
