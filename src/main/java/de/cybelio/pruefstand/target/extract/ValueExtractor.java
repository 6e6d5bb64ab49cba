package de.cybelio.pruefstand.target.extract;

import de.cybelio.pruefstand.target.response.ExtractionException;
import de.cybelio.pruefstand.target.response.JsonPaths;
import de.cybelio.pruefstand.target.response.MimePart;
import de.cybelio.pruefstand.target.response.ResponseFile;
import de.cybelio.pruefstand.target.response.XmlPaths;
import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.ValueSpec;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Liest die Werte eines Schritts aus seiner Antwort. Für den Kopfdaten-Ort {@code Location}
 * wird ein relativer Wert gegen die URI der Schrittanfrage zu einem absoluten gemacht.
 */
public final class ValueExtractor {

    private ValueExtractor() {
    }

    /**
     * Extrahiert alle Werte des Schritts aus der Antwort.
     *
     * @param step das Schritt-Manifest.
     * @param stepUri URI der Schrittanfrage (für die Location-Auflösung), darf {@code null} sein.
     * @return Werte in Deklarationsreihenfolge.
     * @throws ExtractionException wenn ein deklarierter Wert nicht lesbar ist.
     */
    public static Map<String, String> extract(ResponseFile response, StepSpec step, URI stepUri)
            throws ExtractionException {
        // The map keeps declaration order. A repeated name overwrites the earlier value but keeps
        // its first position.
        Map<String, String> values = new LinkedHashMap<>();
        for (ValueSpec spec : step.valuesOrEmpty()) {
            // One missing value aborts the whole extraction, so callers never get a partial map.
            String value = read(response, spec, stepUri).orElseThrow(
                    () -> new ExtractionException(
                            Texts.get("wert.fehlt", spec.name(), step.name())));
            values.put(spec.name(), value);
        }
        return values;
    }

    private static Optional<String> read(ResponseFile response, ValueSpec spec, URI stepUri)
            throws ExtractionException {
        try {
            if (spec.header() != null) {
                // Only a header named Location, matched case-insensitively after stripping, is
                // resolved. All other headers are returned as read.
                return response.header(spec.header()).map(String::strip).map(v ->
                        "location".equalsIgnoreCase(spec.header().strip()) ? resolve(stepUri, v) : v);
            }
            MimePart root = response.root();
            if (spec.json() != null) {
                return JsonPaths.readString(response, root, spec.json()).map(String::strip);
            }
            if (spec.xml() != null) {
                return XmlPaths.find(response, root, spec.xml()).map(m -> m.text().strip());
            }
            return Optional.empty();
        } catch (IOException e) {
            throw new ExtractionException(Texts.get("antwort.lesefehler", e.getMessage()), e);
        }
    }

    /** Löst einen relativen Location-Wert gegen die Schrittanfrage-URI auf. */
    private static String resolve(URI base, String location) {
        try {
            // A null base leaves the value unchanged. Otherwise a relative value is resolved, e.g.
            // base "/jobs/7" with "status" gives "/jobs/status". An unparseable value is returned
            // as read.
            return base == null ? location : base.resolve(location.strip()).toString();
        } catch (IllegalArgumentException ignored) {
            return location;
        }
    }
}
