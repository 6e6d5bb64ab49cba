/*
 * Hands out newly configured StAX, DOM and XPath factories for parsing the target's responses,
 * each with DTD processing, external entities and external loading turned off. A configuration
 * failure becomes an IllegalStateException, so a factory without these settings is never returned.
 */
package de.cybelio.pruefstand.target.response;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

/**
 * Abgesicherte XML-Fabriken für Antworten des Ziels: keine DTD, keine externen Entitäten,
 * kein Nachladen. Jeder Aufruf liefert eine neue Fabrik, da die Fabriken nicht threadsicher sind.
 */
public final class XmlSecurity {

    private XmlSecurity() {
    }

    /** StAX-Fabrik: DTDs werden nicht verarbeitet, externe Entitäten nicht aufgelöst. */
    public static XMLInputFactory stax() {
        XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
        // The DTD event is still reported, so readers can refuse it; its content is not processed.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // With namespace awareness on, elements are matched by namespace URI and local name.
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        return factory;
    }

    /** DOM-Fabrik mit Namensräumen; ein Dokument mit DOCTYPE wird abgewiesen. */
    public static DocumentBuilderFactory dom() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        factory.setXIncludeAware(false);
        // Entity references are kept as nodes and are not replaced by their text.
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A document carrying any DOCTYPE fails to parse instead of being read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return factory;
    }

    /** XPath-Fabrik mit sicherer Verarbeitung: keine Erweiterungsfunktionen. */
    public static XPathFactory xpath() {
        XPathFactory factory = XPathFactory.newDefaultInstance();
        try {
            // If the implementation refuses the feature, the call throws and no factory is
            // returned.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (XPathFactoryConfigurationException e) {
            throw new IllegalStateException(e);
        }
        return factory;
    }
}
