/*
 * Maps exceptions from request handling to HTTP responses, with Spring choosing the handler whose
 * exception type matches most closely. ApiException and Findings.Rejected supply their own status
 * and body, unreadable request bodies become 400, and browser page requests for unknown paths are
 * forwarded to index.html. I/O failures during an event stream are only logged, because the
 * headers are already sent. Other I/O failures and all remaining exceptions become 500 with
 * generic ApiTexts, except Spring client errors, which keep their 4xx status with a fixed text.
 */
package de.cybelio.pruefstand.app.api;

import de.cybelio.pruefstand.app.config.ApiPaths;
import de.cybelio.pruefstand.target.secret.SecretResolver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * Zentraler Ausnahmebehelfer: übersetzt Fehler in {@code ApiError}-Antworten, ohne Interna oder Geheimnisse
 * preiszugeben.
 */
@RestControllerAdvice
public class ApiExceptionHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(ApiExceptionHandler.class);

    /** Schwärzt Geheimnisse in Protokolleinträgen unerwarteter Fehler. */
    private final SecretResolver secrets;

    ApiExceptionHandler(final SecretResolver secrets)
    {
        this.secrets = secrets;
    }

    @ExceptionHandler(ApiException.class)
    ResponseEntity<ApiError> api(final ApiException e)
    {
        return ResponseEntity.status(e.status())
                .contentType(MediaType.APPLICATION_JSON)
                .body(new ApiError(e.getMessage(), e.hint()));
    }

    /**
     * Asynchrones Timeout: es wird keine Fehlerantwort geschrieben.
     */
    @ExceptionHandler(AsyncRequestTimeoutException.class)
    void asyncTimeout()
    {
    }

    /**
     * Unbekannter Pfad: Seitenaufrufe des Browsers (GET oder HEAD mit {@code text/html} im Accept-Header, außerhalb
     * der API und der Assets) werden an {@code index.html} weitergeleitet; alles andere läuft über den allgemeinen
     * Fehlerweg.
     */
    @ExceptionHandler(NoResourceFoundException.class)
    Object notFound(final NoResourceFoundException e, final HttpServletRequest request)
    {
        // Non-page requests go to unexpected(), where NoResourceFoundException, a Spring
        // ErrorResponse with status 404, yields the adresse.fehlt texts.
        return isPageRequest(request) ? new ModelAndView("forward:/index.html") : unexpected(e);
    }

    private static boolean isPageRequest(final HttpServletRequest request)
    {
        final String method = request.getMethod();
        // Only GET and HEAD qualify, so a POST to an unknown path gets a JSON 404 instead of the
        // page.
        if (!"GET".equals(method) && !"HEAD".equals(method))
        {
            return false;
        }
        // A request carrying the forward URI attribute was already forwarded, so a missing
        // index.html ends in an error response rather than another forward; API paths always get
        // JSON errors.
        if (request.getAttribute("jakarta.servlet.forward.request_uri") != null || ApiPaths.isApi(request))
        {
            return false;
        }
        final String accept = request.getHeader("Accept");
        // The match is a case-insensitive substring test, so Accept:
        // text/html,application/xhtml+xml qualifies while Accept: application/json does not.
        if (accept == null || !accept.toLowerCase(Locale.ROOT).contains("text/html"))
        {
            return false;
        }
        final String path = request.getRequestURI();
        // Missing asset files such as /assets/app.js stay a 404 instead of receiving the HTML
        // page.
        return !path.startsWith("/assets/");
    }

    @ExceptionHandler(Findings.Rejected.class)
    ResponseEntity<Findings.Body> findings(final Findings.Rejected e)
    {
        // Rejected requests answer 422 with the findings body, which omits fehlende_variablen when
        // no variables are missing.
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_CONTENT).body(e.body());
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    ResponseEntity<ApiError> unreadable()
    {
        // Malformed request bodies get 400 with a fixed text, and the parser's own message is not
        // returned.
        return ResponseEntity.badRequest().body(
                new ApiError(ApiTexts.get("anfrage.ungueltig"), ApiTexts.get("anfrage.ungueltig.hinweis")));
    }

    /**
     * E/A-Fehler. Mitten im Ereignisstrom sind die Kopfzeilen längst gesendet: dann wird nur protokolliert
     * (Abbrüche durch den Client auf Debug-Ebene) und eine leere Antwort geliefert. Sonst gibt es eine
     * {@link ApiError}-Antwort.
     */
    @ExceptionHandler({IOException.class, UncheckedIOException.class})
    ResponseEntity<ApiError> io(final Exception e, final HttpServletResponse response)
    {
        // A content type starting with text/event-stream means the stream has already begun, so no
        // JSON body can follow, and the bodiless 500 only ends handling.
        if (response.getContentType() != null
                && response.getContentType().startsWith(MediaType.TEXT_EVENT_STREAM_VALUE))
        {
            if (isClientAbort(e))
            {
                LOG.debug("Client hat den Ereignisstrom beendet: {}", e.getClass().getSimpleName());
            }
            else
            {
                LOG.warn("E/A-Fehler im Ereignisstrom: {}", e.getClass().getName());
            }
            return ResponseEntity.internalServerError().build();
        }
        // Only the class name is logged, not the message.
        LOG.warn("E/A-Fehler in der API: {}", e.getClass().getName());
        return ResponseEntity.internalServerError().body(
                new ApiError(ApiTexts.get("intern.fehler"), ApiTexts.get("intern.fehler.hinweis")));
    }

    /**
     * Erkennt den vom Client erzwungenen Verbindungsabbruch an der Ausnahmekette: am Ausnahmetyp, am Klassennamen
     * {@code ClientAbortException} oder an den Meldungen {@code "Broken pipe"} und {@code "Connection reset"}.
     */
    private static boolean isClientAbort(final Throwable e)
    {
        // Walks the cause chain, so an abort wrapped in an UncheckedIOException still counts; the
        // walk stops once getCause() returns null.
        for (Throwable t = e; t != null; t = t.getCause())
        {
            final String message = t.getMessage();
            if (t instanceof AsyncRequestNotUsableException
                    || t.getClass().getSimpleName().equals("ClientAbortException")
                    || (message != null && (message.contains("Broken pipe") || message.contains("Connection reset"))))
            {
                return true;
            }
        }
        return false;
    }

    @ExceptionHandler(Exception.class)
    ResponseEntity<ApiError> unexpected(final Exception e)
    {
        // Spring's own exceptions with a 4xx status, such as 405 for a wrong method, keep that
        // status but get a fixed text instead of their internal message.
        if (e instanceof final ErrorResponse response && response.getStatusCode().is4xxClientError())
        {
            return ResponseEntity.status(response.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(clientError(response.getStatusCode().value()));
        }

        // String.valueOf turns a null message into the text null, so redact() never receives null.
        LOG.error("Unerwarteter Fehler in der API: {} {}", e.getClass().getName(),
                secrets.redactor().redact(String.valueOf(e.getMessage())));
        return ResponseEntity.internalServerError().body(
                new ApiError(ApiTexts.get("intern.fehler"), ApiTexts.get("intern.fehler.hinweis")));
    }

    /**
     * Spiegelt eine Spring-Client-Antwort ohne ihre interne Ausnahmemeldung. 404 meint die Adresse.
     */
    private static ApiError clientError(final int status)
    {
        // Example: 415 for a wrong content type yields format.unzulaessig, while any other 4xx,
        // such as 400 or 413, falls back to anfrage.ungueltig.
        return switch (status)
        {
            case 404 -> new ApiError(ApiTexts.get("adresse.fehlt"), ApiTexts.get("adresse.fehlt.hinweis"));
            case 405 -> new ApiError(ApiTexts.get("methode.unzulaessig"),
                    ApiTexts.get("anfrage.ungueltig.hinweis"));
            case 406, 415 -> new ApiError(ApiTexts.get("format.unzulaessig"),
                    ApiTexts.get("anfrage.ungueltig.hinweis"));
            default -> new ApiError(ApiTexts.get("anfrage.ungueltig"), ApiTexts.get("anfrage.ungueltig.hinweis"));
        };
    }
}
