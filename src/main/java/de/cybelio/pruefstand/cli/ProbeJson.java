package de.cybelio.pruefstand.cli;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.target.probe.ProbeReport;
import de.cybelio.pruefstand.target.probe.ResponseAnalysis;

import java.util.List;
import java.util.Map;

/**
 * Die maschinenlesbare Darstellung eines Probe-Berichts: die Schritte, das Ergebnis und die Analyse,
 * als echte JSON-Typen, sodass eine Maschine Zahlen als Zahlen und Listen als Listen bekommt.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
record ProbeJson(
        @JsonProperty("schritte") List<Step> steps, @JsonProperty("ergebnis_gefunden") boolean documentFound,
        @JsonProperty("ergebnis_bytes") long documentSize, @JsonProperty("grund") String reason,
        @JsonProperty("analyse") Analysis analysis) {

    /** Baut aus dem Bericht die maschinenlesbare Form; ein leerer Grund entfällt. */
    static ProbeJson of(ProbeReport report) {
        // Each report step is copied into Step, so the JSON names come from the annotations here
        // and not from the report's own types.
        List<Step> steps = report.steps().stream()
                .map(s -> new Step(s.name(), s.httpStatus(), s.seconds(), s.error(),
                        s.values(), s.headers(), s.preview())).toList();
        // An empty reason becomes null, so NON_NULL drops "grund" entirely instead of writing an
        // empty string.
        String reason = report.reason() != null && !report.reason().isEmpty()
                ? report.reason() : null;
        // documentFound and documentSize are primitives, so NON_NULL never drops them; they appear
        // even when no document was found.
        return new ProbeJson(steps, report.documentFound(), report.documentSize(),
                reason, analysis(report.analysis()));
    }

    /**
     * Without an analysis this returns null, and "analyse" is left out of the output.
     */
    private static Analysis analysis(ResponseAnalysis a) {
        if (a == null) {
            return null;
        }
        return new Analysis(a.status(), a.contentType(), a.headers(),
                a.parts().stream().map(p -> new Part(p.contentType(), p.contentId(), p.size())).toList(),
                a.candidates().stream().map(c -> new Candidate(c.kind(), c.path(), c.description())).toList(),
                a.serviceError());
    }

    /** Ein Schritt der Abfolge mit allem, was er liefert. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record Step(@JsonProperty("name") String name, @JsonProperty("http_status") int httpStatus,
            @JsonProperty("dauer_s") double seconds, @JsonProperty("fehler") String error,
            @JsonProperty("werte") Map<String, String> values,
            @JsonProperty("header") Map<String, List<String>> headers,
            @JsonProperty("vorschau") String preview) {}

    /** Die Analyse der Antwort: Status, Teile, Vorschläge und die Meldung des Dienstes. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    record Analysis(@JsonProperty("status") int status, @JsonProperty("content_type") String contentType,
            @JsonProperty("header") Map<String, List<String>> headers,
            @JsonProperty("teile") List<Part> parts,
            @JsonProperty("vorschlaege") List<Candidate> candidates,
            @JsonProperty("meldung_dienst") String serviceError) {}

    /**
     * Part and Candidate have no JsonInclude of their own, unlike the other records.
     */
    record Part(@JsonProperty("content_type") String contentType,
            @JsonProperty("content_id") String contentId, @JsonProperty("groesse") long size) {}

    record Candidate(@JsonProperty("art") String kind, @JsonProperty("pfad") String path,
            @JsonProperty("beschreibung") String description) {}
}
