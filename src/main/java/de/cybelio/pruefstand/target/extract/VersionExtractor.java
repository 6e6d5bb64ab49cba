package de.cybelio.pruefstand.target.extract;

import de.cybelio.pruefstand.target.response.ExtractionException;
import de.cybelio.pruefstand.target.response.JsonPaths;
import de.cybelio.pruefstand.target.response.MimePart;
import de.cybelio.pruefstand.target.response.ResponseFile;
import de.cybelio.pruefstand.target.response.XmlPaths;
import de.cybelio.pruefstand.workspace.format.VersionSourceSpec;

import java.io.IOException;
import java.util.Optional;

/**
 * Lesen der Version eines Ziels aus einer Antwort (Kopfdaten-Ort oder optionaler
 * {@code Part}-Container + JSON/XML-Pfad). {@link #printable(String)} filtert den Wert auf
 * druckbare Zeichen und begrenzt seine Länge.
 */
public final class VersionExtractor {

    /** Grenze für den aufbereiteten Versionstext; Überzähliges wird abgeschnitten. */
    public static final int MAX_LENGTH = 100;

    private VersionExtractor() {
    }

    /**
     * Liest die Version aus der gegebenen Antwort.
     *
     * @param response Antwort, aus der gelesen wird.
     * @param source Angabe der Versionsquelle; entweder Kopfdaten-Name oder optional
     *     {@code Part} plus eine Angabe JSON/XML.
     * @param stepName Anzeigename für Meldungen (Schrittname).
     * @return der rohe (getrimmte) Versionstext.
     * @throws ExtractionException wenn die Version fehlt, leer ist oder die Antwort nicht lesbar ist.
     */
    public static String read(ResponseFile response, VersionSourceSpec source, String stepName)
            throws ExtractionException {
        Optional<String> value;
        try {
            value = find(response, source);
        } catch (IOException e) {
            throw new ExtractionException(Texts.get("antwort.lesefehler", e.getMessage()), e);
        }
        // An empty value after stripping counts as missing, just like an absent one.
        return value.map(String::strip)
                .filter(v -> !v.isEmpty())
                .orElseThrow(() -> new ExtractionException(
                        Texts.get("version.fehlt", label(source), stepName)));
    }

    /**
     * Behält nur druckbare Zeichen, trimmt und schneidet auf {@link #MAX_LENGTH} Code Points
     * ab. {@code null} ergibt eine leere Zeichenkette.
     */
    public static String printable(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Non-printable code points are dropped before stripping, so whitespace they were hiding
        // is also removed.
        text.codePoints().filter(VersionExtractor::isPrintable).forEach(out::appendCodePoint);
        String stripped = out.toString().strip();
        // Length is counted in code points, not chars, so a surrogate pair is never split.
        if (stripped.codePointCount(0, stripped.length()) <= MAX_LENGTH) {
            return stripped;
        }
        // With e.g. 150 code points the first 100 are kept and stripped again, because the cut may
        // leave trailing whitespace.
        return stripped.substring(0, stripped.offsetByCodePoints(0, MAX_LENGTH)).strip();
    }

    private static Optional<String> find(ResponseFile response, VersionSourceSpec source)
            throws ExtractionException, IOException {
        if (source.header() != null) {
            // A header source returns early, so part is ignored. The value is stripped by the
            // caller.
            return response.header(source.header().strip());
        }
        // The part is resolved before json or xml is checked, so a missing named part throws even
        // when neither path is set.
        MimePart part = part(response, source.part());
        if (source.json() != null) {
            return JsonPaths.readString(response, part, source.json().strip());
        }
        if (source.xml() != null) {
            return XmlPaths.find(response, part, source.xml().strip()).map(XmlPaths.XmlMatch::text);
        }
        return Optional.empty();
    }

    /** Wählt den Container des Teils {@code type}; ohne Angabe das Stammdokument selbst. */
    private static MimePart part(ResponseFile response, String type)
            throws ExtractionException, IOException {
        if (type == null || type.isBlank()) {
            return response.root();
        }
        return response.partByType(type.strip()).orElseThrow(() -> new ExtractionException(
                Texts.get("ergebnis.ohne.teil", type.strip())));
    }

    /** Anzeigename der Angabe für Meldungen (Kopfdaten-Name oder JSON/XML-Pfad). */
    private static String label(VersionSourceSpec source) {
        if (source.header() != null) {
            return source.header().strip();
        }
        // With json and xml both null, String.valueOf yields the label "null".
        return source.json() != null ? source.json().strip() : String.valueOf(source.xml()).strip();
    }

    /** Druckbar = alles außer Steuer-, Format-, nicht zugewiesenen, Surrogat- und Privatzeichen. */
    private static boolean isPrintable(int codePoint) {
        // isISOControl covers the C0 and C1 ranges. The surrogate check matters because codePoints
        // yields unpaired surrogates as separate code points.
        int type = Character.getType(codePoint);
        return !Character.isISOControl(codePoint)
                && type != Character.FORMAT
                && type != Character.UNASSIGNED
                && type != Character.SURROGATE
                && type != Character.PRIVATE_USE;
    }
}
