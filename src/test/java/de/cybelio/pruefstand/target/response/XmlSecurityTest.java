package de.cybelio.pruefstand.target.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class XmlSecurityTest {

    @TempDir
    Path dir;

    @Test
    void externalEntitiesAreNeverReadAndADtdIsRefused() throws Exception {
        Path secret = Files.writeString(dir.resolve("geheim.txt"), "GEHEIM");
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE a [<!ENTITY e SYSTEM \"" + secret.toUri() + "\">]>"
                + "<a><b>&e;</b></a>";
        StringBuilder text = new StringBuilder();
        try {
            XMLStreamReader reader = XmlSecurity.stax().createXMLStreamReader(new StringReader(xml));
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamReader.CHARACTERS) {
                    text.append(reader.getText());
                }
            }
        } catch (XMLStreamException refused) {
            // refusing the entity is as good as leaving it unread
        }
        assertFalse(text.toString().contains("GEHEIM"));
        assertThrows(SAXException.class,
                () -> XmlSecurity.dom().newDocumentBuilder().parse(new InputSource(new StringReader(xml))));

        ResponseFile evil = response(xml);
        for (String path : new String[] {"a/b", "//b"}) {
            ExtractionException e = assertThrows(ExtractionException.class,
                    () -> XmlPaths.find(evil, evil.root(), path));
            assertEquals("Die Antwort enthält eine DTD; sie wird nicht ausgewertet.", e.getMessage());
        }
        ResponseFile plain = response("<s:E xmlns:s=\"urn:s\"><s:B><r>JVBE</r><r>x</r></s:B></s:E>");
        assertEquals("JVBE", XmlPaths.find(plain, plain.root(), "B/r").orElseThrow().text());
        assertEquals("x", XmlPaths.find(plain, plain.root(), "//r[2]").orElseThrow().text());
    }

    private ResponseFile response(String xml) throws Exception {
        Path file = Files.createTempFile(dir, "r", ".xml");
        Files.writeString(file, xml, StandardCharsets.UTF_8);
        return new ResponseFile(file, "text/xml", Map.of(), 200);
    }
}
