/*
 * Parses the corpus manifest into a CorpusManifest. The stream is read through BoundedJson under a
 * byte limit, and each entry of the cases array is then checked and reduced to a ManifestCase.
 * Size and parse failures become CorpusException with TOO_LARGE or MANIFEST_INVALID and localized
 * text, while a missing package or version becomes an empty string.
 */
package de.cybelio.pruefstand.corpus.manifest;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.io.LimitExceededException;
import de.cybelio.pruefstand.corpus.json.BoundedJson;
import de.cybelio.pruefstand.corpus.text.Texts;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import tools.jackson.databind.JsonNode;

/** Liest die {@code manifest.json} des Korpus in ein {@link CorpusManifest}. */
public final class ManifestReader {

    private ManifestReader() {}

    public static CorpusManifest read(InputStream in, long limit) throws CorpusException, IOException {
        JsonNode root;
        try {
            root = BoundedJson.read(in, limit);
        } catch (LimitExceededException e) {
            throw new CorpusException(
                    CorpusException.Reason.TOO_LARGE,
                    Texts.get("datei.zu.gross", "manifest.json", limit / (1024 * 1024)));
        } catch (BoundedJson.Malformed e) {
            throw invalid("manifest.json.ungueltig");
        }

        // A missing key yields a missing node, which is not an array. An empty array is accepted
        // and gives a manifest without cases.
        if (!root.path("cases").isArray()) {
            throw invalid("manifest.cases.fehlt");
        }
        List<ManifestCase> cases = new ArrayList<>();
        int position = 0;
        for (JsonNode node : root.path("cases").values()) {
            // The position counts from 1 so that the error message can name the offending entry.
            ++position;
            cases.add(parseCase(node, position));
        }
        return new CorpusManifest(
                root.path("package").asString(""), root.path("version").asString(""), cases);
    }

    private static ManifestCase parseCase(JsonNode node, int position) throws CorpusException {
        JsonNode id = node.path("id");
        JsonNode path = node.path("file").path("path");
        // Both values must be non-blank JSON strings, so a number as id is rejected rather than
        // converted.
        if (!id.isString() || id.asString().isBlank() || !path.isString() || path.asString().isBlank()) {
            throw invalid("manifest.fall.ungueltig", position);
        }
        String value = path.asString();
        // The path must lie under faelle/ and may contain neither ".." nor a backslash. This also
        // rejects harmless names such as "a..b".
        if (!value.startsWith("faelle/") || value.contains("..") || value.contains("\\")) {
            throw invalid("manifest.pfad.ungueltig", value);
        }
        JsonNode category = node.path("category");
        return new ManifestCase(
                id.asString(), value, category.isString() ? category.asString() : null);
    }

    private static CorpusException invalid(String key, Object... args) {
        return new CorpusException(CorpusException.Reason.MANIFEST_INVALID, Texts.get(key, args));
    }
}
