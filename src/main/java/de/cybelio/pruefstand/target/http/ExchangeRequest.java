package de.cybelio.pruefstand.target.http;

import de.cybelio.pruefstand.target.template.BodySource;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

// one request, ready to leave the machine
public record ExchangeRequest(
        String method,
        URI uri,
        Map<String, String> headers,
        BodySource body,
        Duration timeout,
        // send the sensitive headers only while the redirects stay on the
        // origin the request started on
        boolean sameOriginOnlyHeaders,
        Set<String> sensitiveHeaders
) {

    /**
     * Method, uri and timeout must be set. Null headers or null sensitive headers become empty.
     */
    public ExchangeRequest {
        Objects.requireNonNull(method, "method");
        Objects.requireNonNull(uri, "uri");
        Objects.requireNonNull(timeout, "timeout");
        // The headers are copied in their order, then made read-only, so later changes to the
        // caller's map do not reach the request.
        headers = headers == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        // Set.copyOf rejects null entries.
        sensitiveHeaders = sensitiveHeaders == null ? Set.of() : Set.copyOf(sensitiveHeaders);
    }
}
