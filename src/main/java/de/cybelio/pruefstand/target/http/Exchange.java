package de.cybelio.pruefstand.target.http;

import de.cybelio.pruefstand.target.response.ResponseFile;

import java.net.URI;
import java.util.List;
import java.util.Map;

// what came back: final uri, status, headers, the body in its file, and the
// byte counts and duration of the whole exchange
public record Exchange(
        URI finalUri,
        int status,
        Map<String, List<String>> headers,
        ResponseFile body,
        long bytesSent,
        long bytesReceived,
        long durationNanos
) {
}
