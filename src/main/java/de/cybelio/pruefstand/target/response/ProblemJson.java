/*
 * Turns an application/problem+json body of at most MAX_BYTES into one message: the stripped
 * detail, or the title when detail is empty, prefixed by "code: " when a code is present. A wrong
 * type, an oversized or malformed body and non-object JSON all give an empty result; read errors
 * still throw.
 */
package de.cybelio.pruefstand.target.response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import tools.jackson.core.JacksonException;
import tools.jackson.core.exc.JacksonIOException;
import tools.jackson.databind.JsonNode;

/** RFC 9457 problem-json detail extraction. Unknown problem fields are never displayed. */
public final class ProblemJson {
    static final long MAX_BYTES = 1_048_576;

    private ProblemJson() {
    }

    public static Optional<String> message(ResponseFile response) throws IOException {
        if (!"application/problem+json".equals(ContentTypes.mediaType(response.contentType()))
                || response.size() > MAX_BYTES) {
            return Optional.empty();
        }
        JsonNode node;
        try (InputStream in = response.open(response.whole())) {
            node = JsonPaths.MAPPER.readTree(in);
        } catch (JacksonIOException e) {
            // Body-read failures surface as IOException instead of being masked as bad JSON.
            throw e.getCause() instanceof IOException io ? io : new IOException(e);
        } catch (JacksonException e) {
            // Malformed content is evidence, not an extraction failure.
            return Optional.empty();
        }
        if (node == null || !node.isObject()) {
            return Optional.empty();
        }
        String code = text(node.get("code"));
        String detail = text(node.get("detail"));
        // Example: {"code":"E12","title":"Bad"} gives "E12: Bad", a code alone gives "E12", and
        // neither gives empty.
        String message = detail.isEmpty() ? text(node.get("title")) : detail;
        if (message.isEmpty()) {
            return code.isEmpty() ? Optional.empty() : Optional.of(code);
        }
        return Optional.of(code.isEmpty() ? message : code + ": " + message);
    }

    private static String text(JsonNode node) {
        // Objects, arrays, JSON null and missing fields all count as empty.
        return node == null || !node.isValueNode() || node.isNull() ? "" : node.asString().strip();
    }
}
