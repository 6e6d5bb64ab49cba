/*
 * Reads index.json in two stages: readBytes caps the file by reported size and by a
 * LimitedInputStream, then parse hands the bytes to BoundedJson and maps the tree to CorpusIndex
 * records. Problems with the whole index throw CorpusException with TOO_LARGE or INDEX_INVALID:
 * oversize, malformed JSON, a schema major version other than 1, a missing version, a bad date or
 * a missing packages array. Packages and files that fail their checks come back as null from their
 * helpers and are dropped, so the result can hold fewer entries than the JSON.
 */
package de.cybelio.pruefstand.corpus.index;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.CorpusException.Reason;
import de.cybelio.pruefstand.corpus.io.LimitExceededException;
import de.cybelio.pruefstand.corpus.io.LimitedInputStream;
import de.cybelio.pruefstand.corpus.json.BoundedJson;
import de.cybelio.pruefstand.corpus.text.Texts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;

/**
 * Liest sorgsam {@code index.json}.
 *
 * Fehlende Muss-Felder, ein unbekanntes Schema oder unlesbarer Inhalt machen den
 * Index ungültig. Unbrauchbare Paket- und Dateieinträge innerhalb eines gültigen
 * Index werden übersprungen. Optionale Felder werden nur übernommen, wenn sie
 * benutzbar sind.
 */
public final class CorpusIndexReader {

    /** Obergrenze für die Indexgröße. */
    public static final long MAX_BYTES = 64L * 1024 * 1024;

    /**
     * A name may contain no slash, backslash or control character, so it cannot reach into a
     * subdirectory; "." and ".." are rejected separately in parseFile.
     */
    private static final Pattern PLAIN_NAME = Pattern.compile("[^/\\\\\\x00-\\x1f]+");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");
    /**
     * Group 1 is the major version; any suffix must start with a dot, so ".../1.3" passes while
     * ".../2" and ".../1x" fail.
     */
    private static final Pattern SCHEMA = Pattern.compile("doconform-testkorpus-index/(\\d+)(\\..*)?");

    private CorpusIndexReader() {
    }

    /** Liest und parst den Index aus einer Datei unter {@link #MAX_BYTES}. */
    public static CorpusIndex read(Path file) throws CorpusException, IOException {
        return read(file, MAX_BYTES);
    }

    static CorpusIndex read(Path file, long maxBytes) throws CorpusException, IOException {
        // The file name is used only in error messages.
        return parse(readBytes(file, maxBytes), file.getFileName().toString());
    }

    /** Liest die begrenzten Bytes eines Index aus einer Datei. */
    public static byte[] readBytes(Path file) throws CorpusException, IOException {
        return readBytes(file, MAX_BYTES);
    }

    /** Liest begrenzte Bytes mit einer Obergrenze. */
    static byte[] readBytes(Path file, long maxBytes) throws CorpusException, IOException {
        String name = file.getFileName().toString();
        // Rejects by reported size before reading any bytes.
        if (Files.size(file) > maxBytes) {
            throw tooLarge(name, maxBytes);
        }
        try (InputStream in = new LimitedInputStream(Files.newInputStream(file), maxBytes)) {
            return in.readAllBytes();
        } catch (LimitExceededException e) {
            // Die Datei liefert mehr Bytes, als die Größenprüfung gemeldet hat.
            throw tooLarge(name, maxBytes);
        }
    }

    /** Parst begrenzte Indexbytes. */
    public static CorpusIndex parse(byte[] content, String name) throws CorpusException, IOException {
        JsonNode root;
        try {
            // The cap is applied again because callers of the public parse may pass bytes that did
            // not come through readBytes.
            root = BoundedJson.read(new ByteArrayInputStream(content), MAX_BYTES);
        } catch (LimitExceededException e) {
            throw tooLarge(name, MAX_BYTES);
        } catch (BoundedJson.Malformed e) {
            throw invalid("index.json.ungueltig", name);
        }
        return parse(root, name);
    }

    private static CorpusException tooLarge(String name, long maxBytes) {
        return new CorpusException(Reason.TOO_LARGE,
                Texts.get("datei.zu.gross", name, maxBytes / (1024 * 1024)));
    }

    private static CorpusException invalid(String key, Object... args) {
        return new CorpusException(Reason.INDEX_INVALID, Texts.get(key, args));
    }

    /**
     * A non-object root yields an empty schema string, which fails the pattern anyway.
     */
    private static CorpusIndex parse(JsonNode root, String name) throws CorpusException {
        String schema = root.path("schema").asString("");
        Matcher matcher = SCHEMA.matcher(schema);
        // The major version is compared as text, so ".../01" matches the pattern but is rejected.
        if (!root.isObject() || !matcher.matches() || !"1".equals(matcher.group(1))) {
            throw invalid("index.schema", name);
        }
        String version = text(root, "version", name);
        LocalDate date = null;
        // An absent or null date stays null; any other value must parse as an ISO date such as
        // 2024-03-01, or the index is invalid.
        if (root.hasNonNull("date")) {
            try {
                date = LocalDate.parse(root.path("date").asString(""));
            } catch (DateTimeParseException e) {
                throw invalid("index.feld.ungueltig", name, "date");
            }
        }
        if (!root.path("packages").isArray()) {
            throw invalid("index.feld.fehlt", name, "packages");
        }
        var packages = new ArrayList<IndexPackage>();
        // Array elements that are not objects have no name, so parsePackage drops them.
        for (JsonNode node : root.path("packages").values()) {
            IndexPackage pack = parsePackage(node);
            if (pack != null) {
                packages.add(pack);
            }
        }
        return new CorpusIndex(schema, version, date, packages);
    }

    /** Pakete ohne Namen werden übersprungen, ebenso ungültige Dateieinträge. */
    private static IndexPackage parsePackage(JsonNode node) {
        String name = string(node, "name");
        if (name == null) {
            return null;
        }
        var files = new ArrayList<IndexFile>();
        // A missing or non-array files field gives a package with an empty file list; the package
        // itself is still kept.
        if (node.path("files").isArray()) {
            for (JsonNode f : node.path("files").values()) {
                IndexFile file = parseFile(f);
                if (file != null) {
                    files.add(file);
                }
            }
        }
        // Case counts above Integer.MAX_VALUE become null rather than being truncated, e.g.
        // 3000000000 gives null.
        Long cases = number(node, "cases");
        return new IndexPackage(name, string(node, "version"),
                cases != null && cases <= Integer.MAX_VALUE ? cases.intValue() : null,
                number(node, "bytes"), string(node, "fingerprint"), files);
    }

    private static IndexFile parseFile(JsonNode node) {
        String file = string(node, "file");
        String sha256 = string(node, "sha256");
        Long bytes = number(node, "bytes");
        // All three fields are required; a byte count of 0 is allowed.
        if (file == null || sha256 == null || bytes == null
                || !PLAIN_NAME.matcher(file).matches()
                || file.equals(".") || file.equals("..")
                || !SHA256.matcher(sha256).matches()) {
            return null;
        }
        // The digest is lowercased so it compares directly with the lowercase digests ChecksumFile
        // returns.
        return new IndexFile(file, bytes, sha256.toLowerCase(Locale.ROOT));
    }

    private static String string(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Blank and non-string values count as absent.
        return value.isString() && !value.asString().isBlank() ? value.asString() : null;
    }

    private static Long number(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Only integral values within long range that are not negative are accepted; anything else
        // counts as absent.
        return value.isIntegralNumber() && value.canConvertToLong() && value.longValue() >= 0
                ? value.longValue()
                : null;
    }

    /**
     * Turns a missing required string into INDEX_INVALID naming the field.
     */
    private static String text(JsonNode node, String field, String name) throws CorpusException {
        String value = string(node, field);
        if (value == null) {
            throw invalid("index.feld.fehlt", name, field);
        }
        return value;
    }
}
