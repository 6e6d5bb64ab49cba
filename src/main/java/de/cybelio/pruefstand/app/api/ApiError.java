package de.cybelio.pruefstand.app.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Fehlerantwort der API: ein Satz, der sagt was nicht geklappt hat, und ein zweiter, der sagt was zu tun ist.
 *
 * @param message die Meldung für die Weboberfläche
 * @param hint der Handlungshinweis
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ApiError(
        @JsonProperty("meldung") String message,
        @JsonProperty("hinweis") String hint)
{
}
