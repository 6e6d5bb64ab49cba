package de.cybelio.pruefstand.target.validation;

import com.jayway.jsonpath.JsonPath;

import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

/** Prüft die Syntax von Auswahlpfaden (JSONPath, eingeschränkter XPath). */
public final class PathSyntax {

    // eingeschränkter XPath-Profilausdruck: Namespace-frei, nur Elemente
    private static final Pattern SIMPLE_XML = Pattern.compile("[A-Za-z0-9_.-]+(/[A-Za-z0-9_.-]+)*");

    // beliebiges Präfix zulassen (Syntaxprüfung): alle Präfixe sind auflösbar,
    // sodass ein unbekanntes Präfix keinen Syntaxfehler auslöst.
    // Das xml-Präfix behält seinen Standard-Namespace.
    private static final NamespaceContext ANY_PREFIX = new NamespaceContext() {
        @Override
        public String getNamespaceURI(String prefix) {
            // Only "xml" keeps its namespace as fixed by the XML Namespaces rules. Every other
            // prefix maps to one fixed URN, so compiling never fails on an unbound prefix.
            return "xml".equals(prefix) ? "http://www.w3.org/XML/1998/namespace"
                    : "urn:pruefstand:pruefung";
        }

        @Override
        public String getPrefix(String namespaceUri) {
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceUri) {
            return Collections.emptyIterator();
        }
    };

    private PathSyntax() {}

    /** Ein Pfad ist JSONPath, wenn er mit {@code $} beginnt. */
    public static boolean isJsonPath(String path) {
        // Leading whitespace is ignored, so " $.a" counts as JSONPath.
        return path != null && path.strip().startsWith("$");
    }

    /** Prüft, ob ein eingeschränkter XPath-Ausdruck vorliegt (nur Elementnamen und {@code /}). */
    public static boolean isSimpleXml(String path) {
        // "order/item.id" matches. "order//item", "@id" or "ns:item" do not, and they fall through
        // to full XPath compilation.
        return path != null && SIMPLE_XML.matcher(path.strip()).matches();
    }

    /** Prüft einen JSONPath-Ausdruck syntaktisch; liefert eine Meldung oder leer. */
    public static Optional<String> checkJson(String path) {
        if (path == null || path.isBlank()) {
            return Optional.of("leer");
        }
        try {
            // Any runtime exception from compiling becomes the finding text. Only syntax is
            // checked, not whether the path matches anything.
            JsonPath.compile(path.strip());
            return Optional.empty();
        } catch (RuntimeException e) {
            return Optional.of(firstLine(e));
        }
    }

    /** Prüft einen Auswahlpfad je nach Form als eingeschränkte XPath- oder als vollständige Ausdrucksprüfung. */
    public static Optional<String> checkXml(String path) {
        if (path == null || path.isBlank()) {
            return Optional.of("leer");
        }
        // Simple paths are accepted without compiling.
        if (isSimpleXml(path)) {
            return Optional.empty();
        }
        try {
            // A new factory is made per call. If it rejects secure processing, the configuration
            // exception becomes this path's finding text.
            XPathFactory factory = XPathFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            XPath xpath = factory.newXPath();
            xpath.setNamespaceContext(ANY_PREFIX);
            xpath.compile(path.strip());
            return Optional.empty();
        } catch (XPathExpressionException | XPathFactoryConfigurationException e) {
            return Optional.of(firstLine(e));
        }
    }

    private static String firstLine(Exception e) {
        // A null message falls back to the class simple name. The text ends at the first newline
        // and is cut to 100 characters, so a 250-character single line keeps its first 100.
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        int end = message.indexOf('\n');
        message = end < 0 ? message : message.substring(0, end);
        return message.length() > 100 ? message.substring(0, 100) : message;
    }
}
