package de.cybelio.pruefstand.compare.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.workspace.HostInfo;
import de.cybelio.pruefstand.workspace.format.RunReport;

import java.time.OffsetDateTime;

import tools.jackson.databind.JsonNode;

/** The data of a run source, taken from its run report; the target is masked. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record RunData(
        @JsonProperty("beginn") @JsonFormat(pattern = RunReport.TIME_PATTERN) OffsetDateTime start,
        @JsonProperty("ende") @JsonFormat(pattern = RunReport.TIME_PATTERN) OffsetDateTime end,
        @JsonProperty("ziel") Target target,
        @JsonProperty("parameter") RunReport.Parameters parameters,
        @JsonProperty("zaehler") RunReport.Counters counters,
        @JsonProperty("antwortzeiten") ResponseTimes responseTimes,
        @JsonProperty("durchsatz_je_stunde") Double throughputPerHour,
        @JsonProperty("rechner") HostInfo host) {

    /** The target of the run: its name, the masked base address and the masked definition. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Target(
            @JsonProperty("name") String name,
            @JsonProperty("url") String url,
            @JsonProperty("definition") JsonNode definition) {
    }

    /** The response-time percentiles of the successful jobs, in seconds. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record ResponseTimes(
            @JsonProperty("p50_s") Double p50,
            @JsonProperty("p95_s") Double p95,
            @JsonProperty("p99_s") Double p99) {
    }
}
