/*
 * Unchecked exception carrying an HTTP status, a message and an optional hint, which
 * ApiExceptionHandler maps to the response code and an ApiError body.
 */
package de.cybelio.pruefstand.app.api;

import org.springframework.http.HttpStatus;

/**
 * Ausnahme, die der Zustellungsbereich in eine {@link ApiError}-Antwort übersetzt.
 */
public class ApiException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final HttpStatus status;
    private final String hint;

    public ApiException(final HttpStatus status, final String message, final String hint)
    {
        super(message);
        this.status = status;
        this.hint = hint;
    }

    public ApiException(final HttpStatus status, final String message)
    {
        // A null hint drops hinweis from the JSON, since ApiError writes only non-null fields.
        this(status, message, null);
    }

    public HttpStatus status()
    {
        return status;
    }

    public String hint()
    {
        return hint;
    }
}
