package de.cybelio.pruefstand.target.extract;

import de.cybelio.pruefstand.target.response.ExtractionException;
import de.cybelio.pruefstand.target.response.JsonPaths;
import de.cybelio.pruefstand.target.response.MimePart;
import de.cybelio.pruefstand.target.response.ResponseFile;
import de.cybelio.pruefstand.target.response.XmlPaths;
import de.cybelio.pruefstand.workspace.format.ConditionSpec;

import java.io.IOException;
import java.util.Optional;

/**
 * Wertet eine {@link ConditionSpec} aus: ob der aus der Antwort gelesene Vergleichswert exakt
 * einem der {@code equal}-Einträge entspricht (beide getrimmt) und gegebenenfalls die
 * ausgewählte Fehlerangabe.
 */
public final class ConditionEvaluator {

    private ConditionEvaluator() {
    }

    /**
     * @return {@code true}, wenn die Bedingung erfüllt ist (der gelesene Wert steht in
     *     {@code equal}); {@code false}, wenn nichts passt oder die Stelle fehlt.
     * @throws ExtractionException wenn die Antwort nicht lesbar ist.
     */
    public static boolean matches(ResponseFile response, ConditionSpec c) throws ExtractionException {
        Optional<String> value = value(response, c);
        // An absent value never matches. Each entry is stripped and compared exactly,
        // case-sensitively, and null entries are skipped.
        return value.isPresent()
                && c.equalToOrEmpty().stream().anyMatch(e -> e != null && e.strip().equals(value.get()));
    }

    /**
     * Formuliert die Fehlermeldung für eine nicht eingetretene Bedingung: bevorzugt die
     * ausgewählte Fehlerangabe (code + text), sonst der gelesene Vergleichswert selbst.
     * Leere Zeichenkette, wenn nichts lesbar ist.
     */
    public static String failureMessage(ResponseFile response, ConditionSpec c) {
        // The code and text paths are read quietly, so an unreadable response falls through to the
        // comparison value.
        Optional<String> message = PathValues.codeAndText(response, c.code(), c.text());
        if (message.isPresent()) {
            return message.get();
        }
        try {
            return value(response, c).orElse("");
        } catch (ExtractionException ignored) {
            // Building the failure message never throws; a read error yields an empty string.
            return "";
        }
    }

    /** Liest den Vergleichswert aus der gewählten Stelle (leer, wenn nicht vorhanden). */
    private static Optional<String> value(ResponseFile response, ConditionSpec c) throws ExtractionException {
        // onStatus takes precedence over header, JSON and XML. The status is compared as a decimal
        // string, e.g. "404".
        if (c.onStatus()) {
            return Optional.of(String.valueOf(response.status()));
        }
        try {
            // Precedence is header, then JSON, then XML. With none of them set the value is empty
            // and the condition never matches.
            if (c.header() != null) {
                return response.header(c.header()).map(String::strip);
            }
            MimePart root = response.root();
            if (c.json() != null) {
                return JsonPaths.readString(response, root, c.json()).map(String::strip);
            }
            if (c.xml() != null) {
                return XmlPaths.find(response, root, c.xml()).map(m -> m.text().strip());
            }
            return Optional.empty();
        } catch (IOException e) {
            throw new ExtractionException(Texts.get("antwort.lesefehler", e.getMessage()), e);
        }
    }
}
