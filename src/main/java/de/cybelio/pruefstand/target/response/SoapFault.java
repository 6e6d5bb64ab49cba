/*
 * Finds a SOAP Fault in a response's root part and returns its message. find first checks the
 * media type or sniffs the leading bytes for '<', then streams the part through a StAX reader.
 * scan stops at a DTD or at the first element named Fault in any namespace, and faultText walks
 * that element's subtree collecting text. Malformed XML yields an empty result or the text read
 * before the error; only I/O failures throw.
 */
package de.cybelio.pruefstand.target.response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Streaming extraction of a SOAP Fault message.
 *
 * <p>Only content that looks like XML is parsed, with the hardened StAX factory; documents with a
 * DTD are ignored. The text of a faultstring/Text element wins; otherwise all text of the Fault is
 * used. Collected character data is bounded.</p>
 */
public final class SoapFault {
    /**
     * Final message length after whitespace collapsing; raw collection in each builder already
     * stops at 4000 chars.
     */
    static final int MAX_CHARS = 1000;
    /**
     * Leading bytes checked when the media type does not mention xml.
     */
    private static final int SNIFF_BYTES = 64;

    private SoapFault() {
    }

    public static Optional<String> find(ResponseFile response) throws IOException {
        MimePart part = response.root();
        if (!looksLikeXml(response, part)) {
            return Optional.empty();
        }
        try (InputStream in = response.open(part)) {
            XMLStreamReader reader = XmlSecurity.stax().createXMLStreamReader(in);
            try {
                return scan(reader);
            } finally {
                // XMLStreamReader.close does not close the underlying stream, which the enclosing
                // try closes.
                reader.close();
            }
        } catch (XMLStreamException e) {
            // Malformed XML is ordinary endpoint evidence, not a fault.
            return Optional.empty();
        }
    }

    private static boolean looksLikeXml(ResponseFile response, MimePart part) throws IOException {
        if (part.mediaType().contains("xml")) {
            return true;
        }
        byte[] head;
        try (InputStream in = response.open(part)) {
            head = in.readNBytes(SNIFF_BYTES);
        }
        // Skips a UTF-8 byte order mark and then leading whitespace, so a body starting with a BOM
        // and spaces before '<' still counts as XML.
        int i = head.length >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb
                && (head[2] & 0xff) == 0xbf ? 3 : 0;
        while (i < head.length && Character.isWhitespace(head[i])) {
            i++;
        }
        return i < head.length && head[i] == '<';
    }

    private static Optional<String> scan(XMLStreamReader reader) throws XMLStreamException {
        while (reader.hasNext()) {
            int event = reader.next();
            // Any DTD causes the whole document to be ignored.
            if (event == XMLStreamConstants.DTD) {
                return Optional.empty();
            }
            if (event == XMLStreamConstants.START_ELEMENT && "Fault".equals(reader.getLocalName())) {
                return Optional.of(faultText(reader));
            }
        }
        return Optional.empty();
    }

    private static String faultText(XMLStreamReader reader) {
        StringBuilder all = new StringBuilder();
        StringBuilder preferred = new StringBuilder();
        // depth 1 stands for the Fault element itself; the loop ends when its END_ELEMENT brings
        // depth back to 0.
        int depth = 1;
        // 0 while searching, the depth of an open faultstring or Text element while collecting
        // from it and its children, and -1 once non-empty preferred text is locked in.
        int preferredDepth = 0;
        try {
            while (depth > 0 && reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    depth++;
                    String name = reader.getLocalName();
                    if (preferredDepth == 0 && ("faultstring".equals(name) || "Text".equals(name))) {
                        preferredDepth = depth;
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    if (depth == preferredDepth) {
                        // An empty faultstring or Text reopens the search, so a later one can
                        // still supply the message.
                        preferredDepth = normalize(preferred).isEmpty() ? 0 : -1;
                    }
                    depth--;
                } else if (isText(event)) {
                    append(all, reader);
                    if (preferredDepth > 0) {
                        append(preferred, reader);
                    }
                }
            }
        } catch (XMLStreamException e) {
            // Keep the fault text found before a malformed tail.
        }
        String text = normalize(preferred);
        return text.isEmpty() ? normalize(all) : text;
    }

    private static boolean isText(int event) {
        return event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
                || event == XMLStreamConstants.SPACE;
    }

    private static void append(StringBuilder target, XMLStreamReader reader) {
        // Caps each builder at 4000 raw chars, so text from huge faults stays bounded before
        // normalization.
        int room = 4000 - target.length();
        if (room > 0) {
            target.append(reader.getTextCharacters(), reader.getTextStart(),
                    Math.min(room, reader.getTextLength()));
        }
    }

    private static String normalize(StringBuilder text) {
        String s = text.toString().replaceAll("\\s+", " ").strip();
        // Example: a 1500-char fault text keeps its first 1000 chars plus an ellipsis.
        return s.length() > MAX_CHARS ? s.substring(0, MAX_CHARS) + '\u2026' : s;
    }
}
