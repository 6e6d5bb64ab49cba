package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

/**
 * Fehlerbericht eines gescheiterten Laufs: Status, Meldung, Fehlerkette, Auftrag, Versuch,
 * Zeitpunkt, Dauer und die einzelnen Schritte. Leere Felder entfallen.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record FailureReport(
        @JsonProperty("format") int format,
        @JsonProperty("status") String status,
        @JsonProperty("meldung") String message,
        @JsonProperty("fehlerkette") String errorChain,
        @JsonProperty("auftrag") String job,
        @JsonProperty("versuch") int attempt,
        @JsonProperty("zeitpunkt")
        @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX") OffsetDateTime time,
        @JsonProperty("dauer_s") double durationSeconds,
        @JsonProperty("schritte") List<Step> steps) {

    /**
     * Ein Schritt des Laufs mit Anfrage, Antwortstatus, Headern, Dauer und Antwortinhalt.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Step(
            @JsonProperty("name") String name,
            @JsonProperty("methode") String method,
            @JsonProperty("url") String url,
            @JsonProperty("http_status") Integer httpStatus,
            @JsonProperty("header") Map<String, String> headers,
            @JsonProperty("dauer_s") double durationSeconds,
            @JsonProperty("polling_abfragen") int pollingRequests,
            @JsonProperty("body") String body,
            @JsonProperty("body_kodierung") String bodyEncoding,
            @JsonProperty("gekuerzt") boolean truncated) {
    }
}
