/*
 * Names one value taken from a step's response, located by an optional json, xml or header
 * selector. NON_NULL drops unset selectors when written, and the one-line accessors carry the same
 * keys as the components.
 */
package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Ein aus der Antwort eines Schritts ausgelesener Wert, per JSON-Pfad, XPath
 * oder Header.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ValueSpec(
        @JsonProperty("name") String name,
        @JsonProperty("json") String json,
        @JsonProperty("xml") String xml,
        @JsonProperty("header") String header
) {

    @JsonProperty("name") public String name() { return name; }
    @JsonProperty("json") public String json() { return json; }
    @JsonProperty("xml") public String xml() { return xml; }
    @JsonProperty("header") public String header() { return header; }
}
