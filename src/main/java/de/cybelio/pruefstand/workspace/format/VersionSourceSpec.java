package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Woher die Version genommen wird: ein Antwort-Header, ein JSON-Pfad oder ein
 * XPath. {@code schritt} nennt den Schritt, dessen Antwort ausgewertet wird,
 * {@code teil} den Teil der Antwort.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VersionSourceSpec(
        @JsonProperty("schritt") String step,
        @JsonProperty("header") String header,
        @JsonProperty("json") String json,
        @JsonProperty("xml") String xml,
        @JsonProperty("teil") String part
) {

    /**
     * step and part pick the response to inspect. Header, json and xml are alternative sources,
     * and nothing here checks that only one is set.
     */
    @JsonProperty("schritt") public String step() { return step; }
    @JsonProperty("header") public String header() { return header; }
    @JsonProperty("json") public String json() { return json; }
    @JsonProperty("xml") public String xml() { return xml; }
    @JsonProperty("teil") public String part() { return part; }
}
