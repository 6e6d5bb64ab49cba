package de.cybelio.pruefstand.target.extract;

import de.cybelio.pruefstand.target.response.ExtractionException;
import de.cybelio.pruefstand.target.response.JsonPaths;
import de.cybelio.pruefstand.target.response.MimePart;
import de.cybelio.pruefstand.target.response.ResponseFile;
import de.cybelio.pruefstand.target.response.XmlPaths;
import de.cybelio.pruefstand.target.validation.PathSyntax;

import java.io.IOException;
import java.util.Optional;

/**
 * Liest getrimmte Textwerte aus Antworten über JSON- oder XML-Pfade, auf Wunsch tolerant
 * gegenüber Fehlern.
 */
final class PathValues {

    private PathValues() {
    }

    /** Liest den Wert an {@code path}, wirft aber, wenn die Antwort nicht lesbar ist. */
    static Optional<String> read(ResponseFile response, String path) throws ExtractionException {
        try {
            MimePart root = response.root();
            // Any path that is not JSON syntax is treated as an XML path.
            if (PathSyntax.isJsonPath(path)) {
                return JsonPaths.readString(response, root, path).map(String::strip);
            }
            return XmlPaths.find(response, root, path).map(m -> m.text().strip());
        } catch (IOException e) {
            throw new ExtractionException(Texts.get("antwort.lesefehler", e.getMessage()), e);
        }
    }

    /** Wie {@link #read}, meldet aber {@link Optional#empty()}, wenn nicht lesbar oder leer. */
    static Optional<String> readQuietly(ResponseFile response, String path) {
        // A null or blank path yields empty without touching the response.
        if (path == null || path.isBlank()) {
            return Optional.empty();
        }
        try {
            // A whitespace-only value strips to "" and is treated as absent.
            return read(response, path).filter(s -> !s.isEmpty());
        } catch (ExtractionException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Formuliert eine Fehlermeldung aus einer Stellen-Kombination (code + text); leer, wenn
     * nichts gelesen wird.
     */
    static Optional<String> codeAndText(ResponseFile response, String codePath, String textPath) {
        Optional<String> code = readQuietly(response, codePath);
        Optional<String> text = readQuietly(response, textPath);
        // Only when both are present are they combined into one message. Otherwise code wins over
        // text, and both may be empty.
        if (code.isPresent() && text.isPresent()) {
            return Optional.of(Texts.get("fehler.code.text", code.get(), text.get()));
        }
        return code.isPresent() ? code : text;
    }
}
