/*
 * Builds the XMP metadata packet of a PDF/A file as UTF-8 bytes by appending fixed RDF
 * descriptions to one StringBuilder: Dublin Core format and title, the xmp creator tool and dates,
 * the pdf producer, and the pdfaid part and conformance from the claim. The pdfuaid part and the
 * extension schema block describing it are added only when the claim promises universal
 * accessibility. Title, creator and producer are escaped. The claim values and the date are
 * inserted as they stand.
 */
package de.cybelio.pruefstand.report.pdf;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Das XMP-Paket eines PDF/A-Dokuments: Titel, Erzeuger, Zeitpunkte und die
 * PDF/A-Kennung, bei UA-Zusage dazu die PDF/UA-Kennung samt der
 * Erweiterungsschema-Beschreibung, die PDF/A für {@code pdfuaid} verlangt.
 *
 * <p>Die Werte stimmen mit der Dokumentinformation überein, die
 * {@link PdfaDocument} schreibt (Zeitpunkt in UTC auf Sekunden).
 */
final class XmpPacket {

    private XmpPacket() {}

    /** Das Paket als UTF-8. */
    static byte[] build(String title, String creator, String producer, Instant created,
            PdfaClaim claim) {
        // All three xmp dates get this one value, cut to whole seconds and written in UTC. An
        // instant at 45.678 seconds is written as 45 seconds, matching the document information.
        String date = DateTimeFormatter.ISO_INSTANT.format(created.truncatedTo(ChronoUnit.SECONDS));
        StringBuilder x = new StringBuilder();
        // The header holds a byte order mark character, which is encoded as UTF-8 with the rest.
        // The packet id is a fixed literal.
        x.append("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n")
                .append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n")
                .append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n");
        x.append("<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n")
                .append("<dc:format>application/pdf</dc:format>\n")
                .append("<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">").append(escape(title))
                .append("</rdf:li></rdf:Alt></dc:title>\n")
                .append("</rdf:Description>\n");
        x.append("<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">\n")
                .append("<xmp:CreatorTool>").append(escape(creator)).append("</xmp:CreatorTool>\n")
                .append("<xmp:CreateDate>").append(date).append("</xmp:CreateDate>\n")
                .append("<xmp:ModifyDate>").append(date).append("</xmp:ModifyDate>\n")
                .append("<xmp:MetadataDate>").append(date).append("</xmp:MetadataDate>\n")
                .append("</rdf:Description>\n");
        x.append("<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n")
                .append("<pdf:Producer>").append(escape(producer)).append("</pdf:Producer>\n")
                .append("</rdf:Description>\n");
        x.append("<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n")
                .append("<pdfaid:part>").append(claim.part()).append("</pdfaid:part>\n")
                .append("<pdfaid:conformance>").append(claim.conformance())
                .append("</pdfaid:conformance>\n")
                .append("</rdf:Description>\n");
        // PDF/A does not predefine pdfuaid, so the property is emitted only together with
        // UA_EXTENSION, which declares it. The part value is always 1.
        if (claim.universalAccessibility()) {
            x.append("<rdf:Description rdf:about=\"\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\">\n")
                    .append("<pdfuaid:part>1</pdfuaid:part>\n")
                    .append("</rdf:Description>\n");
            x.append(UA_EXTENSION);
        }
        // end="w" marks the packet as writable. The header and the close must bracket the whole
        // RDF body.
        x.append("</rdf:RDF>\n</x:xmpmeta>\n<?xpacket end=\"w\"?>");
        return x.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Beschreibung des Schemas {@code pdfuaid}, das PDF/A nicht vorab kennt. */
    private static final String UA_EXTENSION = """
            <rdf:Description rdf:about="" xmlns:pdfaExtension="http://www.aiim.org/pdfa/ns/extension/" \
            xmlns:pdfaSchema="http://www.aiim.org/pdfa/ns/schema#" \
            xmlns:pdfaProperty="http://www.aiim.org/pdfa/ns/property#">
            <pdfaExtension:schemas><rdf:Bag><rdf:li rdf:parseType="Resource">
            <pdfaSchema:schema>PDF/UA Universal Accessibility Schema</pdfaSchema:schema>
            <pdfaSchema:namespaceURI>http://www.aiim.org/pdfua/ns/id/</pdfaSchema:namespaceURI>
            <pdfaSchema:prefix>pdfuaid</pdfaSchema:prefix>
            <pdfaSchema:property><rdf:Seq><rdf:li rdf:parseType="Resource">
            <pdfaProperty:name>part</pdfaProperty:name>
            <pdfaProperty:valueType>Integer</pdfaProperty:valueType>
            <pdfaProperty:category>internal</pdfaProperty:category>
            <pdfaProperty:description>Part of ISO 14289 the document conforms to</pdfaProperty:description>
            </rdf:li></rdf:Seq></pdfaSchema:property>
            </rdf:li></rdf:Bag></pdfaExtension:schemas>
            </rdf:Description>
            """;

    /**
     * & is replaced first so the entities produced for < and > are not escaped again. Quotes stay
     * as they are, because all three escaped values appear only as element content.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
