package de.cybelio.pruefstand.target.probe;

import de.cybelio.pruefstand.target.response.MimePart;
import de.cybelio.pruefstand.target.response.ResponseFile;
import de.cybelio.pruefstand.target.response.XmlSecurity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.core.StreamReadConstraints;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.core.json.JsonFactoryBuilder;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Strukturscans, die Auffälligkeiten anbieten, ohne ein Urteil zu fällen: Base64-PDF-Inhalte
 * in JSON und XML, MTOM/XOP-Verweise und Mehrschritt-Felder in JSON. Fehlerhafter Text bricht
 * den Scan ab; die bis dahin gefundenen Kandidaten bleiben.
 */
final class Structures {

    /** Base64-Anfang eines PDF. */
    private static final String PDF_BASE64 = "JVBERi";

    /** Obergrenze je Scan, damit eine große Antwort keinen Kandidaten-Wildwuchs erzeugt. */
    private static final int MAX_CANDIDATES = 20;

    /** JSON-Felder, an denen ein Mehrschritt-Ziel erkannt wird. */
    private static final List<String> ID_FIELDS = List.of("id", "jobId", "taskId", "href", "url", "status");

    /**
     * Names matching this pattern are written as .name in the JSONPath; all others use the bracket
     * form.
     */
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** JSON-Leser ohne Größenlimit für Zeichenketten, damit auch große Base64-Inhalte lesbar sind. */
    private static final ObjectMapper JSON = JsonMapper.builder(
            JsonFactory.builder()
                    .streamReadConstraints(StreamReadConstraints.builder()
                            .maxStringLength(Integer.MAX_VALUE).build())
                    .build())
            .build();

    private static final String XOP_NAMESPACE = "http://www.w3.org/2004/08/xop/include"; //NON-NLS

    private Structures() {
    }

    /** Kopf und Medientyp sprechen für ein XML. */
    static boolean looksLikeXml(MimePart part, byte[] head) {
        return part.mediaType().contains("xml") || firstChar(head) == '<';
    }

    /** Kopf und Medientyp sprechen für ein JSON. */
    static boolean looksLikeJson(MimePart part, byte[] head) {
        char first = firstChar(head);
        return part.mediaType().contains("json") || first == '{' || first == '[';
    }

    /** Erstes sichtbares Zeichen des Kopfs (überspringt den UTF-8-BOM). */
    private static char firstChar(byte[] head) {
        // Bytes are read as single characters. An empty head, or one holding only a BOM and
        // whitespace, yields '\0', which matches none of '<', '{' or '['.
        int i = head.length >= 3
                && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF ? 3 : 0;
        while (i < head.length && Character.isWhitespace(head[i])) {
            i++;
        }
        return i < head.length ? (char) (head[i] & 0xFF) : '\0';
    }

    /** Ein offenes Objekt oder Array im JSON-Baum mit dem aktuellen Feldnamen bzw. Index. */
    private static final class Frame {
        final boolean array;
        String name = "";
        /**
         * Stays -1 until the first array element; the index is raised before each element, so the
         * first becomes 0.
         */
        int index = -1;

        Frame(boolean array) {
            this.array = array;
        }
    }

    /** Scan eines JSON-Bestandteils: Base64-PDF-Werte und Mehrschritt-Felder. */
    static List<ResponseAnalysis.Candidate> scanJson(ResponseFile response, MimePart part) throws IOException {
        List<ResponseAnalysis.Candidate> found = new ArrayList<>();
        List<String> topLevelNames = new ArrayList<>();
        // Stack aus Objekten/Arrays mit Position; beim Skalar steht der aktuelle Name
        // auf dem Parent-Frame.
        List<Frame> stack = new ArrayList<>();
        boolean rootIsObject = false;
        try (InputStream in = response.open(part); JsonParser parser = JSON.createParser(in)) {
            JsonToken token;
            // Stops after MAX_CANDIDATES (20) Base64 hits. The multi-step candidate may still be
            // added afterwards, giving at most 21.
            while ((token = parser.nextToken()) != null && found.size() < MAX_CANDIDATES) {
                if (token == JsonToken.PROPERTY_NAME) {
                    // A property name only occurs inside an object, so the stack is never empty
                    // here.
                    stack.getLast().name = parser.currentName();
                    // Only keys of a root object count as top-level names; a root array never
                    // contributes any.
                    if (stack.size() == 1 && rootIsObject) {
                        topLevelNames.add(parser.currentName());
                    }
                    continue;
                }
                if (token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY) {
                    stack.removeLast();
                    continue;
                }
                // Every element of an array is counted, scalar or container, so the index matches
                // the element position.
                if (!stack.isEmpty() && stack.getLast().array) {
                    stack.getLast().index++;
                }
                if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
                    // True only if the very first container, opened while the stack is empty, is
                    // an object.
                    rootIsObject |= stack.isEmpty() && token == JsonToken.START_OBJECT;
                    stack.add(new Frame(token == JsonToken.START_ARRAY));
                    continue;
                }
                // Leading whitespace is ignored. For example, {"a":[1,"JVBERi…"]} yields the path
                // $.a[1].
                if (token == JsonToken.VALUE_STRING && parser.getString().stripLeading().startsWith(PDF_BASE64)) {
                    String path = jsonPath(stack);
                    found.add(new ResponseAnalysis.Candidate("json", path, Texts.get("analyse.json", path)));
                }
            }
        } catch (JacksonException broken) {
            // Fehlerhaftes JSON: die bis hierher gefundenen Kandidaten bleiben.
            return found;
        }
        // Malformed JSON returns before this point, so a broken body never yields a multi-step
        // candidate.
        multiStep(response, rootIsObject ? topLevelNames : List.of()).ifPresent(found::add);
        return found;
    }

    /** Mehrschritt: Bestätigung oder Location-Kopf und ein bekanntes Feld auf oberster Ebene. */
    private static Optional<ResponseAnalysis.Candidate> multiStep(ResponseFile response, List<String> topLevelNames) {
        // Unlike isAccepted in the analyzer, a Location header alone is enough here, whatever the
        // status.
        boolean triggersStep = response.status() == 201 || response.status() == 202
                || response.header("Location").isPresent();
        if (!triggersStep) {
            return Optional.empty();
        }
        // The first entry of ID_FIELDS that is present wins, in list order rather than document
        // order.
        return ID_FIELDS.stream().filter(topLevelNames::contains).findFirst()
                .map(field -> new ResponseAnalysis.Candidate("mehrstufig", "$." + field,
                        Texts.get("analyse.mehrstufig", field)));
    }

    /** JSONPath aus dem Parser-Stack. */
    private static String jsonPath(List<Frame> stack) {
        StringBuilder path = new StringBuilder("$");
        for (Frame frame : stack) {
            if (frame.array) {
                path.append('[').append(frame.index).append(']');
            } else if (PLAIN_NAME.matcher(frame.name).matches()) {
                path.append('.').append(frame.name);
            } else {
                // Backslashes are doubled before quotes are escaped. For example, the name it's
                // becomes $['it\'s'] and a-b becomes $['a-b'].
                path.append("['")
                        .append(frame.name.replace("\\", "\\\\").replace("'", "\\'"))
                        .append("']");
            }
        }
        return path.toString();
    }

    /**
     * Scan eines XML-Bestandteils: MTOM/XOP-Verweise und Elemente, deren Inhalt mit dem
     * Base64-Anfang eines PDF beginnt.
     */
    static List<ResponseAnalysis.Candidate> scanXml(ResponseFile response, MimePart part) throws IOException {
        List<ResponseAnalysis.Candidate> found = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<StringBuilder> text = new ArrayList<>();
        try (InputStream in = response.open(part)) {
            XMLStreamReader reader = XmlSecurity.stax().createXMLStreamReader(in);
            try {
                while (reader.hasNext() && found.size() < MAX_CANDIDATES) {
                    switch (reader.next()) {
                        case XMLStreamConstants.START_ELEMENT -> {
                            // The path shows the enclosing elements, because Include is checked
                            // before its own name is pushed.
                            if (XOP_NAMESPACE.equals(reader.getNamespaceURI())
                                    && "Include".equals(reader.getLocalName())) { //NON-NLS
                                found.add(new ResponseAnalysis.Candidate("mtom", tail(names),
                                        Texts.get("analyse.mtom", tail(names),
                                                reader.getAttributeValue(null, "href"))));
                            }
                            names.add(reader.getLocalName());
                            text.add(new StringBuilder());
                        }
                        case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> {
                            // Text outside any element is ignored.
                            if (!text.isEmpty()) {
                                lead(text.getLast(), reader.getText());
                            }
                        }
                        case XMLStreamConstants.END_ELEMENT -> {
                            // lead keeps at most as many characters as PDF_BASE64 has, so longer
                            // content whose start matches still compares equal here.
                            if (text.removeLast().toString().equals(PDF_BASE64)) {
                                found.add(new ResponseAnalysis.Candidate("xml", tail(names),
                                        Texts.get("analyse.xml", tail(names))));
                            }
                            names.removeLast();
                        }
                        default -> {
                            // Übrige Ereignisse sind ohne Belang.
                        }
                    }
                }
            } finally {
                // XMLStreamReader is not AutoCloseable, hence the explicit close; the outer try
                // closes the input stream.
                reader.close();
            }
        } catch (XMLStreamException broken) {
            // Fehlerhaftes XML: was bis hierher erkannt wurde, bleibt.
        }
        return found;
    }

    /** Sammelt die ersten Zeichen des Inhalts ohne führenden Leerraum. */
    private static void lead(StringBuilder value, String chunk) {
        // Collects at most PDF_BASE64.length() (6) characters. Text split across several events
        // continues where the previous chunk stopped.
        for (int i = 0; i < chunk.length() && value.length() < PDF_BASE64.length(); i++) {
            char c = chunk.charAt(i);
            if (value.length() > 0 || !Character.isWhitespace(c)) {
                value.append(c);
            }
        }
    }

    /** Letzte zwei Ebenen des Elementnamens, für den Kandidaten-Wert. */
    private static String tail(List<String> names) {
        // For the names Envelope, Body, Doc this gives "Body/Doc"; with fewer than two names it
        // gives one name or an empty string.
        int from = Math.max(0, names.size() - 2);
        return String.join("/", names.subList(from, names.size()));
    }
}
