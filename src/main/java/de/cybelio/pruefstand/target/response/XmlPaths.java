/*
 * Pulls one value out of an XML response part by path. A simple slash path is matched while
 * streaming, against the tail of a stack of local element names; any other expression is checked,
 * parsed into a DOM and run as XPath. Either way the caller gets the text (capped at TEXT_LIMIT)
 * and the first xop:Include content id, or the text is Base64-decoded straight into a stream. A
 * DTD is refused on both paths; the DOM path first streams the part up to its root element for
 * this, so the part is opened twice.
 */
package de.cybelio.pruefstand.target.response;

import de.cybelio.pruefstand.target.validation.PathSyntax;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathNodes;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Pfadextraktion für XML; Aufrufer unterscheiden mit {@link #isSimple(String)}.
 *
 * <p>Einfache Pfade ({@code a/b/c}) suchen EIN Element per Stream — im Speicher bleibt nur
 * der Stapel der Elementnamen, so groß das Dokument auch ist; ein XOP-Verweis wird auch auf
 * diesem Weg erkannt ({@link #find}, {@link #decodeBase64To}). Ausdrücke außerhalb dieser
 * Grammatik laufen als XPath über ein DOM.
 */
public final class XmlPaths {

    /** Obergrenze für extrahierten Text (1 MiB). */
    static final int TEXT_LIMIT = 1_048_576;

    /**
     * Together with the local name Include, this namespace marks the XOP references looked for
     * inside a match.
     */
    private static final String XOP_NAMESPACE = "http://www.w3.org/2004/08/xop/include";

    /** Treffer: der Text und ein evtl. XOP-Verweis (Content-ID). */
    public record XmlMatch(String text, Optional<String> xopHref) {}

    /** Werkzeug eines Stream-Besuchs: erhält den auf dem gesuchten Element stehenden Reader. */
    @FunctionalInterface
    private interface AtElement<T> {
        /**
         * Called only when the reader sits on the matching START_ELEMENT; the reader is closed by
         * streamed right after this returns.
         */
        T apply(XMLStreamReader reader) throws XMLStreamException, ExtractionException;
    }

    private XmlPaths() {}

    /** Ob der Pfad der einfachen Grammatik folgt — sonst läuft ein DOM-XPath. */
    public static boolean isSimple(String path) {
        return PathSyntax.isSimpleXml(path);
    }

    /**
     * Findet {@code path}: streamend bei einfachem Pfad, über den DOM-XPath sonst.
     * {@link Optional#empty()} heißt: gültiger Pfad, aber kein Treffer — ein defekter Pfad
     * oder ein Nicht-XML-Dokument werfen vorher.
     */
    public static Optional<XmlMatch> find(ResponseFile response, MimePart part, String path)
            throws ExtractionException {
        // Stripping comes before the test and the split, so " a/b " behaves as a/b; "Body/Value"
        // splits into two segments matched as a suffix, so the match may sit at any depth.
        String p = path.strip();
        if (isSimple(p)) {
            return streamed(response, part, p.split("/"), XmlPaths::collect);
        }
        return evaluate(response, part, p).map(XmlPaths::match);
    }

    /**
     * Sucht {@code path} und schreibt dessen Text Base64-dekodiert nach {@code out};
     * bei einfachem Pfad streamend. {@code false}: kein Treffer.
     */
    public static boolean decodeBase64To(ResponseFile response, MimePart part,
                                         String path, OutputStream out)
            throws ExtractionException {
        String p = path.strip();
        // One decoder serves both branches; finish runs only after a hit has been written to it.
        Base64Decoding decoding = new Base64Decoding(out);
        try {
            if (isSimple(p)) {
                // feed hands text chunks to the decoder as they arrive, so nothing is buffered and
                // TEXT_LIMIT does not apply here; an empty Optional means no element matched.
                if (streamed(response, part, p.split("/"), reader -> feed(reader, decoding))
                        .isEmpty()) {
                    return false;
                }
            } else {
                Optional<Hit> hit = evaluate(response, part, p);
                if (hit.isEmpty()) {
                    return false;
                }
                // The tree branch writes the element's full, uncapped text content.
                decoding.write(hit.get().fullText());
            }
            decoding.finish(p);
            return true;
        } catch (IOException e) {
            throw ExtractionException.of(e, "ergebnis.schreibfehler", e.getMessage());
        }
    }

    /** Liest streamend bis zum ersten Element, dessen Pfad auf {@code segments} endet. */
    private static <T> Optional<T> streamed(ResponseFile response, MimePart part,
                                            String[] segments, AtElement<T> action)
            throws ExtractionException {
        try (InputStream in = response.open(part)) {
            // A fresh reader over a freshly opened stream on each call; the XML input factory
            // comes from XmlSecurity.
            XMLStreamReader reader = XmlSecurity.stax().createXMLStreamReader(in);
            try {
                // The action runs only when advanceTo stopped on a match, so the first match in
                // document order wins.
                return advanceTo(reader, segments) ? Optional.of(action.apply(reader))
                                                   : Optional.empty();
            } finally {
                // Closing the stream reader does not close the underlying stream, which the
                // try-with-resources closes afterwards.
                reader.close();
            }
        } catch (XMLStreamException e) {
            throw notXml(response, part, e);
        } catch (IOException e) {
            throw ExtractionException.of(e, "antwort.lesefehler", e.getMessage());
        }
    }

    /** Geht vor, bis der Elementpfad auf {@code segments} endet; eine DTD wird abgewiesen. */
    private static boolean advanceTo(XMLStreamReader reader, String[] segments)
            throws XMLStreamException, ExtractionException {
        // Only local names are stacked, so namespaces and prefixes play no part in simple-path
        // matching.
        List<String> stack = new ArrayList<>();
        while (reader.hasNext()) {
            int event = reader.next();
            // A DTD comes before the root element, so it is refused before any element could
            // match.
            if (event == XMLStreamConstants.DTD) {
                throw ExtractionException.of("antwort.dtd");
            }
            if (event == XMLStreamConstants.START_ELEMENT) {
                // The suffix is tested on every start tag; with zero segments the root element
                // already matches.
                stack.add(reader.getLocalName());
                if (endsWith(stack, segments)) {
                    return true;
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                // In well-formed input each end tag pops the name its start tag pushed, so the
                // stack is never empty here.
                stack.remove(stack.size() - 1);
            }
        }
        return false;
    }

    private static boolean endsWith(List<String> stack, String[] segments) {
        // Example: stack [Envelope, Body, Resp, Value] and segments [Resp, Value] give offset 2,
        // so stack entries 2 and 3 are compared.
        int offset = stack.size() - segments.length;
        // The stack is shallower than the path, so no suffix can match yet.
        if (offset < 0) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            if (!segments[i].equals(stack.get(offset + i))) {
                return false;
            }
        }
        return true;
    }

    /** Sammelt Text bis TEXT_LIMIT und merkt sich den ersten XOP-Verweis. */
    private static XmlMatch collect(XMLStreamReader reader) throws XMLStreamException {
        StringBuilder text = new StringBuilder();
        String href = null;
        // Depth starts at 1 because the reader sits on the matched start tag; the loop ends at its
        // own end tag, consuming all descendants.
        int depth = 1;
        while (depth > 0) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                // Only the first xop:Include below the match supplies an href; the null namespace
                // asks for an unqualified href attribute.
                if (href == null
                        && isXopInclude(reader.getNamespaceURI(), reader.getLocalName())) {
                    href = reader.getAttributeValue(null, "href");
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            } else if (isText(event) && text.length() < TEXT_LIMIT) {
                int n = Math.min(reader.getTextLength(), TEXT_LIMIT - text.length());
                text.append(reader.getTextCharacters(), reader.getTextStart(), n);
            }
        }
        // Stripping follows truncation, so the result may be shorter than the limit.
        return new XmlMatch(text.toString().strip(),
                            java.util.Optional.ofNullable(href).map(XmlPaths::contentId));
    }

    /** Speist die Textereignisse eines Elements in einen bereits laufenden Dekoder ein. */
    private static Boolean feed(XMLStreamReader reader, Base64Decoding decoding)
            throws XMLStreamException, ExtractionException {
        int depth = 1;
        // Stops early once the decoder reports done, leaving the reader inside the element;
        // streamed closes it anyway.
        while (depth > 0 && !decoding.done()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            } else if (isText(event)) {
                try {
                    decoding.write(reader.getTextCharacters(), reader.getTextStart(),
                                   reader.getTextLength());
                } catch (IOException e) {
                    throw ExtractionException.of(e, "ergebnis.schreibfehler", e.getMessage());
                }
            }
        }
        // The value only signals to decodeBase64To that the element was found.
        return Boolean.TRUE;
    }

    /** Textinhalt eines Elements — CDATA eingeschlossen, Kommentare und Prozessanweisungen nicht. */
    private static boolean isText(int event) {
        // SPACE (ignorable whitespace) counts too, so whitespace between chunks reaches the Base64
        // decoder as well.
        return event == XMLStreamConstants.CHARACTERS
                || event == XMLStreamConstants.CDATA
                || event == XMLStreamConstants.SPACE;
    }

    private static boolean isXopInclude(String namespace, String localName) {
        return XOP_NAMESPACE.equals(namespace) && "Include".equals(localName);
    }

    /** {@code href="cid:…"} gibt den reinen Content-ID-Wert; Prozentfolgen ({@code %3D}) dekodiert. */
    private static String contentId(String href) {
        String s = href.strip();
        // The cid: scheme is removed case-insensitively, so "CID:part1" and "cid:part1" both give
        // part1 before percent-decoding.
        if (s.regionMatches(true, 0, "cid:", 0, 4)) {
            s = s.substring(4);
        }
        return ContentTypes.percentDecode(s);
    }

    // ── Baumauswertung für Pfade außerhalb der Grammatik ───────────────────────

    /** Ein Treffer des Baums — ein Knoten oder ein Zeichenkettenwert. */
    private record Hit(Node node, String value) {
        /** Text des Knotens — eines Elements inklusive seiner Nachfahren. */
        String fullText() {
            // value is set only for results that are not nodes, e.g. the string form of count(...)
            // or a boolean.
            return node == null ? value : node.getTextContent();
        }
    }

    private static XmlMatch match(Hit hit) {
        // Unlike the streaming path, this text is stripped before it is cut to TEXT_LIMIT.
        String text = hit.fullText().strip();
        text = text.length() > TEXT_LIMIT ? text.substring(0, TEXT_LIMIT) : text;
        java.util.Optional<String> href = java.util.Optional.empty();
        // XOP references are searched below an element or in the whole document; attribute or text
        // node hits give no href.
        NodeList includes = (hit.node() instanceof Element e)
              ? e.getElementsByTagNameNS(XOP_NAMESPACE, "Include")
              : (hit.node() instanceof Document d)
                      ? d.getElementsByTagNameNS(XOP_NAMESPACE, "Include") : null;
        if (includes != null && includes.getLength() > 0) {
            // A missing href attribute yields an empty string in DOM, which then passes through
            // contentId.
            href = java.util.Optional.of(
                    contentId(((Element) includes.item(0)).getAttribute("href")));
        }
        return new XmlMatch(text, href);
    }

    private static java.util.Optional<Hit> evaluate(ResponseFile response, MimePart part, String path)
            throws ExtractionException {
        // The syntax check runs before the part is read, so a bad path fails without touching the
        // response.
        java.util.Optional<String> problem = PathSyntax.checkXml(path);
        if (problem.isPresent()) {
            throw ExtractionException.of("ergebnis.pfad.ungueltig", path, problem.get());
        }
        // Checked before the whole part is parsed into memory as a DOM.
        InMemoryLimit.check(part);
        Document document = parse(response, part);
        XPath xpath = XmlSecurity.xpath().newXPath();
        // Prefixes in the expression resolve to the namespaces the document itself declares.
        xpath.setNamespaceContext(namespaces(document));
        try {
            XPathExpression expression = xpath.compile(path);
            XPathEvaluationResult<?> result = expression.evaluateExpression(document);
            // A node set yields its first node, an empty one no hit; any other result type is
            // evaluated again as a string, so count(//item) with three items gives "3".
            return switch (result.type()) {
                case NODESET -> {
                    XPathNodes nodes = (XPathNodes) result.value();
                    yield nodes.size() == 0 ? java.util.Optional.empty()
                                            : java.util.Optional.of(new Hit(nodes.get(0), null));
                }
                case NODE -> java.util.Optional.ofNullable((Node) result.value())
                        .map(n -> new Hit(n, null));
                default -> java.util.Optional.of(new Hit(null,
                        (String) expression.evaluate(document, XPathConstants.STRING)));
            };
        } catch (XPathException e) {
            // Compilation and evaluation errors are reported as an invalid path, with only a short
            // first line of the message.
            throw ExtractionException.of(e, "ergebnis.pfad.ungueltig", path, firstLine(e));
        }
    }

    private static Document parse(ResponseFile response, MimePart part) throws ExtractionException {
        // The DOM builder runs only after the streaming pre-pass has confirmed the prolog holds no
        // DTD.
        rejectDtd(response, part);
        try (InputStream in = response.open(part)) {
            DocumentBuilder builder = XmlSecurity.dom().newDocumentBuilder();
            // With STRICT, warnings and recoverable errors are ignored and only fatal errors
            // abort, surfacing as notXml.
            builder.setErrorHandler(STRICT);
            return builder.parse(in);
        } catch (SAXException e) {
            throw notXml(response, part, e);
        } catch (IOException e) {
            throw ExtractionException.of(e, "antwort.lesefehler", e.getMessage());
        } catch (ParserConfigurationException e) {
            // A parser configuration failure is not caused by the response, so it is thrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Liest streamend bis zum Wurzelelement und weist dabei eine DTD ab. */
    private static void rejectDtd(ResponseFile response, MimePart part) throws ExtractionException {
        // Zero segments match the root element, so only the prolog is read and any DTD in it
        // throws.
        streamed(response, part, new String[0], reader -> Boolean.TRUE);
    }

    /**
     * Sammelt die im Dokument deklarierten Präfixe ({@code xmlns:x="…"}); bei mehrfacher
     * Deklaration gilt die erste. Der Standard-Namensraum erhält kein Präfix.
     */
    private static NamespaceContext namespaces(Document document) {
        Map<String, String> prefixes = new HashMap<>();
        // Elements come in document order, so with putIfAbsent the first declaration of a prefix
        // wins even where a nested element rebinds it.
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            NamedNodeMap attributes = elements.item(i).getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                Attr attribute = (Attr) attributes.item(j);
                // Only xmlns:x declarations qualify; a default xmlns has no prefix, so unprefixed
                // names in the path select elements in no namespace.
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
                        && XMLConstants.XMLNS_ATTRIBUTE.equals(attribute.getPrefix())) {
                    prefixes.putIfAbsent(attribute.getLocalName(), attribute.getValue());
                }
            }
        }
        return new NamespaceContext() {
            @Override public String getNamespaceURI(String prefix) {
                // Unknown prefixes map to the empty namespace URI instead of null, and xml always
                // maps to its fixed namespace.
                return XMLConstants.XML_NS_PREFIX.equals(prefix) ? XMLConstants.XML_NS_URI
                        : prefixes.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
            }
            @Override public String getPrefix(String namespaceUri) { return null; }
            @Override public Iterator<String> getPrefixes(String namespaceUri) {
                return Collections.emptyIterator();
            }
        };
    }

    private static final ErrorHandler STRICT = new ErrorHandler() {
        @Override public void warning(SAXParseException exception) {}
        @Override public void error(SAXParseException exception) {}
        @Override public void fatalError(SAXParseException exception) throws SAXException { throw exception; }
    };

    private static ExtractionException notXml(ResponseFile response, MimePart part, Exception cause) {
        return ExtractionException.of(cause, "antwort.kein.xml", Preview.forMessage(response, part));
    }

    private static String firstLine(Exception e) {
        // Without a message the class name is used; the text is cut at the first line break and at
        // 100 characters.
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        int end = message.indexOf('\n');
        message = end < 0 ? message : message.substring(0, end);
        return message.length() > 100 ? message.substring(0, 100) : message;
    }
}
