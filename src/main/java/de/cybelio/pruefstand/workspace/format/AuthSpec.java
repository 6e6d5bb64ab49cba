/*
 * Holds one step's authentication settings, read from and written to JSON with German field names.
 * kind selects which of the other fields apply, and null fields are omitted when writing. The
 * OrDefault accessors map null or blank values to "keine" and "basic", so callers always get a
 * value.
 */
package de.cybelio.pruefstand.workspace.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Auth-Stück eines Schritts: {@link #kind()} bestimmt, welche Felder gelten.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AuthSpec(
        @JsonProperty("art") String kind,
        @JsonProperty("name") String name,
        @JsonProperty("wert") String value,
        @JsonProperty("token") String token,
        @JsonProperty("benutzer") String user,
        @JsonProperty("passwort") String password,
        @JsonProperty("token_url") String tokenUrl,
        @JsonProperty("client_id") String clientId,
        @JsonProperty("client_secret") String clientSecret,
        @JsonProperty("scope") String scope,
        @JsonProperty("parameter") Map<String, String> parameters,
        @JsonProperty("client_auth") String clientAuth) {

    /** Art des Auth-Stücks; fehlend bedeutet „keine". */
    public String kindOrDefault() {
        // Blank counts as missing, so "  " also yields "keine".
        return kind == null || kind.isBlank() ? "keine" : kind;
    }

    /** Client-Authentifizierung am Token-Endpunkt; fehlend bedeutet „basic". */
    public String clientAuthOrDefault() {
        return clientAuth == null || clientAuth.isBlank() ? "basic" : clientAuth;
    }
}
