/*
 * Writes a refusal straight onto the servlet response, for filters that stop a request before it
 * reaches a handler. reject logs the method and path, sets the status, and writes an ApiError
 * holding the message, with null as its second component, as a UTF-8 JSON body. TEXTS gives
 * callers the refusal texts from the API's language tables.
 */
package de.cybelio.pruefstand.app.security;

import de.cybelio.pruefstand.app.api.ApiError;
import de.cybelio.pruefstand.workspace.text.Messages;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

import tools.jackson.databind.json.JsonMapper;

/**
 * Die Abweisung einer Anfrage durch einen Filter, noch vor jedem Behandler: Status und eine
 * {@link ApiError}-Antwort.
 */
final class Rejections {

    private static final Logger LOG = LoggerFactory.getLogger(Rejections.class);

    /** Die Texte der Abweisungen, aus den Sprachtabellen der API. */
    static final Messages TEXTS = new Messages("de.cybelio.pruefstand.app.api.messages");

    /**
     * One mapper instance is shared by all rejections.
     */
    private static final JsonMapper JSON = new JsonMapper();

    private Rejections() {
    }

    /** Beantwortet die Anfrage mit {@code status} und der Meldung als JSON. */
    static void reject(HttpServletRequest request, HttpServletResponse response, int status,
                       String message) throws IOException {
        // Only method and path are logged; the query may carry a token.
        LOG.info("Anfrage abgewiesen ({}): {} {}", status, request.getMethod(), request.getRequestURI());
        response.setStatus(status);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The encoding has to be set before getWriter is called; the servlet API ignores
        // setCharacterEncoding once the writer exists, and the body would then use the default
        // encoding.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(JSON.writeValueAsString(new ApiError(message, null)));
    }
}
