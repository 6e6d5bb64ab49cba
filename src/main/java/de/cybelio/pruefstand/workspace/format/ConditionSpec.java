package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Bedingung eines Schritts: Quelle ({@link #json()}, {@link #xml()}, {@link #header()} oder
 * Status) mit erwarteten Werten, Code und Text.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ConditionSpec(
        @JsonProperty("json") String json,
        @JsonProperty("xml") String xml,
        @JsonProperty("header") String header,
        @JsonProperty("status") Boolean status,
        @JsonProperty("gleich") List<String> equalTo,
        @JsonProperty("code") String code,
        @JsonProperty("text") String text) {

    /** Einträge des „gleich"-Stücks; fehlend bedeutet leer. */
    public List<String> equalToOrEmpty() {
        // Lets callers iterate without a null check; a present list is returned as is.
        return equalTo != null ? equalTo : List.of();
    }

    /** {@code true}, wenn das Status-Stück auf {@code true} gesetzt ist. */
    public boolean onStatus() {
        // The field is a Boolean, so both absent and false mean the status branch is off.
        return status != null && status;
    }
}
