/*
 * Reads one JSON tree from a caller-owned stream through a LimitedInputStream, turning parse
 * failures into the unchecked Malformed. I/O failures of the stream itself, such as a limit
 * overrun that Jackson wraps, come back out unwrapped as IOException.
 */
package de.cybelio.pruefstand.corpus.json;

import de.cybelio.pruefstand.corpus.io.LimitedInputStream;

import java.io.IOException;
import java.io.InputStream;

import tools.jackson.core.JacksonException;
import tools.jackson.core.StreamReadFeature;
import tools.jackson.core.exc.JacksonIOException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Liest JSON aus einem {@link InputStream} mit festem Größenlimit. Das Limit greift über
 * {@link LimitedInputStream} bereits am Lesestrom.
 */
public final class BoundedJson {

    /** Der Eingabestrom bleibt offen; ihn schließt der Aufrufer. */
    private static final JsonMapper MAPPER =
            JsonMapper.builder().disable(StreamReadFeature.AUTO_CLOSE_SOURCE).build();

    private BoundedJson() {}

    public static final class Malformed extends RuntimeException {

        private static final long serialVersionUID = 1L;

        Malformed(Throwable cause) {
            // The message is fixed, and only the cause carries the parser detail; suppression and
            // the stack trace are switched off.
            super("JSON ungültig", cause, false, false);
        }
    }

    public static JsonNode read(InputStream in, long limit) throws IOException {
        try {
            JsonNode node = MAPPER.readTree(new LimitedInputStream(in, limit));
            // Empty input yields no usable node and counts as malformed, with no cause attached.
            if (node == null || node.isMissingNode()) {
                throw new Malformed(null);
            }
            return node;
        } catch (JacksonIOException e) {
            // Unwrapping here lets callers catch a limit overrun by its own type instead of seeing
            // it as malformed JSON.
            if (e.getCause() instanceof IOException io) {
                throw io; // z. B. LimitExceededException
            }
            throw new Malformed(e);
        } catch (JacksonException e) {
            throw new Malformed(e);
        }
    }
}
