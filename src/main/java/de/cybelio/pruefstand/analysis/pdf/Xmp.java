/*
 * Reads three optional values from a PDF's XMP stream. parse builds a namespace-aware DOM through
 * a restricted factory. title then reads dc:title with its language alternatives. property looks
 * for a pdfaid value first as an attribute of any rdf:Description and only then as an element.
 * Every value found passes through blankToNull, so callers see either stripped text or null.
 */
package de.cybelio.pruefstand.analysis.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Die Angaben der XMP-Metadaten, die der Inspektor liest: Titel
 * ({@code dc:title}) und PDF/A-Kennung ({@code pdfaid:part},
 * {@code pdfaid:conformance}). Fehlt eine Angabe oder ist sie leer, steht
 * {@code null}.
 */
record Xmp(String title, String pdfaPart, String pdfaConformance) {

    /** Keine Metadaten. */
    static final Xmp EMPTY = new Xmp(null, null, null);

    /**
     * Elements are matched by namespace URI rather than by prefix, so a document that binds other
     * prefixes to these URIs is still read.
     */
    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String DC = "http://purl.org/dc/elements/1.1/";
    private static final String PDFAID = "http://www.aiim.org/pdfa/ns/id/";

    /**
     * Liest den Metadatenstrom; ohne Strom {@link #EMPTY}.
     *
     * @throws UncheckedIOException     wenn der Strom nicht lesbar ist
     * @throws IllegalArgumentException wenn er kein wohlgeformtes XML ist
     */
    static Xmp parse(PDMetadata metadata) {
        if (metadata == null) {
            return EMPTY;
        }
        Document doc;
        // try-with-resources closes the metadata stream even when parsing fails.
        try (InputStream in = metadata.createInputStream()) {
            doc = parser().newDocumentBuilder().parse(in);
        } catch (IOException e) {
            // A read failure and malformed XML map to different unchecked exceptions, so callers
            // can tell a broken stream from broken content.
            throw new UncheckedIOException(e);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IllegalArgumentException(e);
        }
        return new Xmp(title(doc), property(doc, PDFAID, "part"), property(doc, PDFAID, "conformance"));
    }

    /** XMP kennt keine DTD: Doctype und externe Entitäten sind gesperrt. */
    private static DocumentBuilderFactory parser() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        // Without namespace awareness, getElementsByTagNameNS and getAttributeNS would match
        // nothing, and every value would come out null.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Any DOCTYPE makes parse fail with a SAXException, which parse reports as
        // IllegalArgumentException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /** Eine einfache Eigenschaft, als Attribut oder als Element einer {@code rdf:Description}. */
    private static String property(Document doc, String namespace, String name) {
        // The attribute form wins and the first Description carrying it is used: for example,
        // rdf:Description pdfaid:part="2" yields "2" even if a pdfaid:part element appears
        // elsewhere.
        NodeList descriptions = doc.getElementsByTagNameNS(RDF, "Description");
        for (int i = 0; i < descriptions.getLength(); i++) {
            Element description = (Element) descriptions.item(i);
            if (description.hasAttributeNS(namespace, name)) {
                return blankToNull(description.getAttributeNS(namespace, name));
            }
        }
        NodeList elements = doc.getElementsByTagNameNS(namespace, name);
        // For the element form only the first match in document order counts, and getTextContent
        // joins all text nested inside it.
        return elements.getLength() == 0 ? null : blankToNull(elements.item(0).getTextContent());
    }

    /** Der Titel in der Standardsprache {@code x-default}, sonst der erste Eintrag. */
    private static String title(Document doc) {
        NodeList titles = doc.getElementsByTagNameNS(DC, "title");
        if (titles.getLength() == 0) {
            return null;
        }
        // Only the first dc:title element is considered.
        Element title = (Element) titles.item(0);
        // rdf:li entries are searched at any depth below the title, which covers the usual rdf:Alt
        // wrapper.
        NodeList entries = title.getElementsByTagNameNS(RDF, "li");
        if (entries.getLength() == 0) {
            // A title without list entries is taken as plain text.
            return blankToNull(title.getTextContent());
        }
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            // xml:lang is read by its namespace URI. With entries "de" = "Bericht" and "x-default"
            // = "Report", the result is "Report".
            if ("x-default".equals(entry.getAttributeNS(XMLConstants.XML_NS_URI, "lang"))) {
                return blankToNull(entry.getTextContent());
            }
        }
        // If no entry is marked x-default, the first entry is used whatever its language.
        return blankToNull(entries.item(0).getTextContent());
    }

    private static String blankToNull(String text) {
        // Empty or whitespace-only text becomes null; otherwise surrounding whitespace is
        // stripped, so " 2 " becomes "2".
        return text == null || text.isBlank() ? null : text.strip();
    }
}
