package de.cybelio.pruefstand.target.response;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.JsonPathException;
import com.jayway.jsonpath.PathNotFoundException;

import de.cybelio.pruefstand.target.validation.PathSyntax;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.core.Base64Variant;
import tools.jackson.core.Base64Variants;
import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.core.StreamReadConstraints;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.core.json.JsonFactoryBuilder;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectReader;
import tools.jackson.databind.json.JsonMapper;

/// JSONPath over a response part: a streaming path for simple paths, Jayway for the rest.
///
/// Simple paths consist only of `.name`/`['name']`/`["name"]` and `[n]` segments, so they are evaluated by walking the
/// token stream (skipping values via `skipChildren`, decoding strings through `readBinaryValue`).
/// Everything else is read into memory under [InMemoryLimit] and evaluated by Jayway.
public final class JsonPaths {

    /// Characters of a dot-notation name segment.
    private static final String NAME = "[\\p{L}\\p{N}_-]+";
    /**
     * Groups: 1 a dot name, 2 an index, 3 a single-quoted name, 4 a double-quoted name. Quoted
     * names cannot hold their quote or a backslash, so no unescaping is needed.
     */
    private static final Pattern SEGMENT = Pattern.compile(
            "\\.([\\p{L}\\p{N}_-]+)|\\[(\\d+)]|\\['([^'\\\\]*)']|\\[\"([^\"\\\\]*)\"]");
    /**
     * Must match the whole path: "$.a[0]['b c']" is simple; "$..a", "$.*", "$[-1]", filters and a
     * bare "$" are not.
     */
    private static final Pattern SIMPLE = Pattern.compile(
            "\\$(?:\\." + NAME + "|\\[\\d+]|\\['[^'\\\\]*']|\\[\"[^\"\\\\]*\"])+");

    /// Number of raw bytes read for the head shown when a base64 value turns out invalid.
    private static final int RAW_HEAD_BYTES = 408;

    /// Padding-allowing MIME base64 variant for the streaming decoder.
    private static final Base64Variant BASE64 = Base64Variants.MIME_NO_LINEFEEDS.withPaddingAllowed();

    /// The JSON engine: Jackson defaults except for an unlimited string length.
    static final ObjectMapper MAPPER = JsonMapper.builder(JsonFactory.builder()
            .streamReadConstraints(StreamReadConstraints.builder().maxStringLength(Integer.MAX_VALUE).build())
            .build()).build();

    /// Subtree reads inherit [#MAPPER]'s constraints but accept trailing tokens.
    private static final ObjectReader SUBTREE = MAPPER.readerFor(JsonNode.class)
            .without(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /// Jayway's default configuration; without `ALWAYS_RETURN_LIST`, so `isDefinite` tells a wildcard/filter apart from a single leaf.
    private static final Configuration JAYWAY = Configuration.defaultConfiguration();

    private JsonPaths() {
    }

    /// Whether the path is simple and evaluates by streaming (anything else materializes in memory under [InMemoryLimit]).
    public static boolean isSimple(String path) {
        return path != null && SIMPLE.matcher(path.strip()).matches();
    }

    /// The text of the matched value: a string as such, a number/boolean in its text rendering, an object/array serialized as JSON; empty when the path matches nothing or a null value.
    public static Optional<String> readString(ResponseFile response, MimePart part, String path) throws ExtractionException {
        // Stripped once, so isSimple, segments and messages all see the same path.
        var p = path.strip();
        if (isSimple(p)) {
            return streamed(response, part, p, false, JsonPaths::scalarText);
        }
        return inMemory(response, part, p).map(JsonPaths::text);
    }

    /// Decodes the matched base64 string into `out` as raw bytes; false when the path matches nothing.
    /// On the streaming path the string is decoded without materializing it.
    public static boolean decodeBase64To(ResponseFile response, MimePart part, String path, OutputStream out) throws ExtractionException {
        var p = path.strip();
        if (isSimple(p)) {
            // keepNull is true so that decodeAt sees a null and reports it as an empty value; no
            // match yields false.
            return streamed(response, part, p, true, parser -> decodeAt(response, part, p, parser, out)).orElse(false);
        }
        Optional<Object> value = inMemory(response, part, p);
        // On this path a null match also arrives as empty, so it yields false.
        if (value.isEmpty()) {
            return false;
        }
        try {
            var decoding = new Base64Decoding(out);
            if (!(value.get() instanceof String s)) {
                decoding.write(text(value.get()));
                throw decoding.invalid(p); // a non-string value is never accepted as base64
            }
            decoding.write(s);
            decoding.finish(p);
            return true;
        } catch (IOException e) {
            throw ExtractionException.of(e, "ergebnis.schreibfehler", e.getMessage());
        }
    }

    /// Walks a fresh streaming parser to the path's value and applies `action`; empty when the path walks off the document.
    ///
    /// `keepNull` separates the two readers: [#readString] treats a JSON `null` as absence, [#decodeBase64To] passes it on so that it is reported as an empty value.
    private static <T> Optional<T> streamed(ResponseFile response, MimePart part, String path, boolean keepNull,
                                            AtValue<T> action) throws ExtractionException {
        var segments = segments(path);
        // Each call opens the part anew; the parser and stream are closed on every exit, also when
        // the action throws.
        try (InputStream in = response.open(part); JsonParser parser = MAPPER.createParser(in)) {
            if (parser.nextToken() == null) { // empty document
                throw notJson(response, part, null);
            }
            // && binds tighter than ||: empty when seek fails, or when the value is null and nulls
            // are not kept.
            if (!seek(parser, segments, 0) || parser.currentToken() == JsonToken.VALUE_NULL && !keepNull) {
                return Optional.empty();
            }
            // An action that returns null also yields empty.
            return Optional.ofNullable(action.apply(parser));
        } catch (JacksonException e) {
            throw notJson(response, part, e);
        } catch (IOException e) {
            throw ExtractionException.of(e, "antwort.lesefehler", e.getMessage());
        }
    }

    /// Advances until the current token carries `segments[index..]`; false when it cannot (missing key, index past the end) — also false on a structural mismatch (scalar where an object is expected).
    private static boolean seek(JsonParser parser, List<Object> segments, int index) {
        if (index == segments.size()) {
            return true;
        }
        Object segment = segments.get(index);
        if (segment instanceof String name) {
            if (parser.currentToken() != JsonToken.START_OBJECT) {
                parser.skipChildren(); // skips a mismatched array; no-op for a scalar
                return false;
            }
            // Names compare exactly and case-sensitively; with duplicate keys the first occurrence
            // wins.
            while (parser.nextToken() == JsonToken.PROPERTY_NAME) {
                boolean hit = name.equals(parser.currentName());
                parser.nextToken(); // the property's value
                if (hit) {
                    // Recursion depth equals the number of segments; after false the parser is
                    // left where the walk stopped, and the caller does not read on.
                    return seek(parser, segments, index + 1);
                }
                parser.skipChildren(); // jump over the value in O(value) bytes
            }
            return false;
        }
        int wanted = (Integer) segment;
        if (parser.currentToken() != JsonToken.START_ARRAY) {
            parser.skipChildren();
            return false;
        }
        // i counts elements; an index past the last one reaches END_ARRAY and yields false.
        for (int i = 0; parser.nextToken() != JsonToken.END_ARRAY; i++) {
            if (i == wanted) {
                return seek(parser, segments, index + 1);
            }
            parser.skipChildren();
        }
        return false;
    }

    private static String scalarText(JsonParser parser) {
        JsonToken token = parser.currentToken();
        if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) { // a subtree the walk stopped at
            return ((JsonNode) SUBTREE.readValue(parser)).toString();
        }
        // Numbers and booleans render in their JSON text (1.0 stays "1.0").
        return parser.getString();
    }

    /// Decodes the base64 string at the parser into `out`; errors carry the raw head.
    private static Boolean decodeAt(ResponseFile response, MimePart part, String path, JsonParser parser,
                                    OutputStream out) throws ExtractionException {
        JsonToken token = parser.currentToken();
        if (token == JsonToken.VALUE_NULL) {
            throw ExtractionException.of("ergebnis.leer", path);
        }
        // The offset points at the token's first byte, which is the opening quote for a string; -1
        // when the parser cannot tell.
        long offset = parser.currentTokenLocation().getByteOffset();
        if (token != JsonToken.VALUE_STRING) {
            // a non-string value: report its text (or its raw head) as invalid base64
            var head = new Base64Decoding(OutputStream.nullOutputStream());
            // Scalars show their own text; a structure shows the raw head from the document, so no
            // subtree is read.
            writeQuietly(head, token.isScalarValue() ? parser.getString() : rawHead(response, part, offset, false));
            throw head.invalid(path);
        }
        // A failure of the sink is a write error, not invalid base64.
        var guarded = new GuardedOutput(out);
        int written;
        try {
            written = parser.readBinaryValue(BASE64, guarded);
            guarded.flush();
        } catch (JacksonException | IOException e) {
            // A recorded sink failure takes precedence over the invalid-base64 report.
            if (guarded.failure != null) {
                throw ExtractionException.of(guarded.failure, "ergebnis.schreibfehler", guarded.failure.getMessage());
            }
            var head = new Base64Decoding(OutputStream.nullOutputStream());
            // The head comes from re-reading raw bytes, since the parser has already consumed the
            // string.
            writeQuietly(head, rawHead(response, part, offset, true));
            throw head.invalid(path);
        }
        if (written == 0) { // an empty string decodes to nothing
            throw ExtractionException.of("ergebnis.leer", path);
        }
        return Boolean.TRUE;
    }

    /// Feeds text into a decoder that writes to a null sink, so that it collects the head for its error message.
    private static void writeQuietly(Base64Decoding head, String text) {
        try {
            head.write(text);
        } catch (IOException e) {
            throw new IllegalStateException(e); // null sink: the decoding cannot write
        }
    }

    /// The raw document text where the value begins (skipping the opening quote of a string value), at most [#RAW_HEAD_BYTES] bytes.
    private static String rawHead(ResponseFile response, MimePart part, long offset, boolean string) {
        if (offset < 0) { // offset unknown
            return "";
        }
        try (InputStream in = response.open(part)) {
            // skipNBytes throws EOFException when the part is shorter, which ends in an empty
            // head.
            in.skipNBytes(offset + (string ? 1 : 0));
            // A multibyte character cut at the byte limit decodes to a replacement character;
            // Base64Decoding then keeps only its first HEAD_CHARS characters.
            var raw = new String(in.readNBytes(RAW_HEAD_BYTES), StandardCharsets.UTF_8);
            if (string) { // cut at the closing quote, stepping over escapes
                // Escapes stay raw, so "\/" shows as two characters; without a closing quote among
                // the bytes read, the whole text is returned.
                for (int i = 0; i < raw.length(); i++) {
                    if (raw.charAt(i) == '\\') {
                        i++;
                    } else if (raw.charAt(i) == '"') {
                        return raw.substring(0, i);
                    }
                }
            }
            return raw;
        } catch (IOException e) {
            return "";
        }
    }

    // --- in-memory path --------------------------------------------------------------

    /// Evaluates the path with Jayway over the fully read document; empty when nothing matches.
    private static Optional<Object> inMemory(ResponseFile response, MimePart part, String path) throws ExtractionException {
        // The path is checked before anything is read, so a bad path fails without touching the
        // response.
        Optional<String> problem = PathSyntax.checkJson(path);
        if (problem.isPresent()) {
            throw ExtractionException.of("ergebnis.pfad.ungueltig", path, problem.get());
        }
        // Checked before reading, so an oversized part is refused without being loaded.
        InMemoryLimit.check(part);
        Object document;
        try (InputStream in = response.open(part)) {
            // Objects read as Map and arrays as List, which text serializes back as JSON.
            document = MAPPER.readValue(in, Object.class);
        } catch (JacksonException e) {
            throw notJson(response, part, e);
        } catch (IOException e) {
            throw ExtractionException.of(e, "antwort.lesefehler", e.getMessage());
        }
        // A top-level null literal reads as null and counts as not JSON.
        if (document == null) {
            throw notJson(response, part, null);
        }
        JsonPath compiled = JsonPath.compile(path);
        Object value;
        try {
            value = compiled.read(document, JAYWAY);
        } catch (PathNotFoundException e) {
            return Optional.empty();
        } catch (JsonPathException e) {
            throw ExtractionException.of(e, "ergebnis.pfad.ungueltig", path, e.getMessage());
        }
        // A definite path ending at an array, such as "$.items", keeps the whole List, which
        // renders as JSON.
        if (!compiled.isDefinite() && value instanceof List<?> list) {
            // Wildcards/filters answer a list; the first non-null match is the value. Jayway keeps the null matches: drop
            // them, so an explicit null - like an absent leaf - stays absence.
            value = list.stream().filter(v -> v != null).findFirst().orElse(null);
        }
        // A null leaf on a definite path becomes empty, like no match.
        return Optional.ofNullable(value);
    }

    /// Scalars render as text; structures as JSON.
    private static String text(Object value) {
        if (value instanceof Map || value instanceof List) {
            return MAPPER.writeValueAsString(value);
        }
        // Numbers come from Jackson's untyped read, so a floating value renders through
        // Double.toString: 1e2 gives "100.0".
        return String.valueOf(value);
    }

    /// `OutputStream` passthrough that records a write failure of the wrapped stream.
    private static final class GuardedOutput extends FilterOutputStream {
        /**
         * The last write failure of the wrapped stream; null while writes succeed.
         */
        private IOException failure;

        GuardedOutput(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                failure = e;
                throw e;
            }
        }

        @Override
        public void write(int b) throws IOException {
            try {
                out.write(b);
            } catch (IOException e) {
                failure = e;
                throw e;
            }
        }
    }

    private static ExtractionException notJson(ResponseFile response, MimePart part, Throwable cause) {
        var preview = Preview.forMessage(response, part);
        return cause == null ? ExtractionException.of("antwort.kein.json", preview)
                : ExtractionException.of(cause, "antwort.kein.json", preview);
    }

    // --- segments for the streaming path ---------------------------------------------

    /// Segments of a simple path (already matched by [#SIMPLE]): field names as Strings, indices as Integers.
    private static List<Object> segments(String path) {
        var result = new ArrayList<Object>();
        Matcher m = SEGMENT.matcher(path);
        // Starts after "$" and requires each match to begin where the previous one ended, so
        // "$.a[2]['b']" gives ["a", 2, "b"].
        for (int at = 1; at < path.length() && m.find(at) && m.start() == at; at = m.end()) {
            if (m.group(2) != null) {
                // Only digits match here, so an index is never negative.
                result.add(Integer.valueOf(m.group(2)));
            } else {
                result.add(m.group(1) != null ? m.group(1) : m.group(3) != null ? m.group(3) : m.group(4));
            }
        }
        return result;
    }

    /**
     * Lets the action throw ExtractionException, which the java.util.function types cannot.
     */
    @FunctionalInterface
    private interface AtValue<T> {
        T apply(JsonParser parser) throws ExtractionException;
    }
}
