/*
 * Chooses an escaping for a template value from the target's Content-Type: JSON string content for
 * JSON types, character entities for XML types, and UTF-8 form encoding for form data. The media
 * type is compared without parameters and in lower case, so "Application/JSON; charset=utf-8"
 * counts as JSON.
 */
package de.cybelio.pruefstand.target.template;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Maskiert einen eingesetzten Wert passend zum Format des Ziels: JSON-Zeichenkette, XML-Text oder
 * Formularkodierung. Für alle anderen Formate und ohne Content-Type bleibt der Wert unverändert.
 */
final class Escaping {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Escaping() {
    }

    static String escape(String value, String contentType) {
        if (value == null || contentType == null) {
            return value;
        }
        String type = mediaType(contentType);
        // Structured suffixes count too, e.g. application/problem+json or application/soap+xml.
        if (type.equals("application/json") || type.endsWith("+json")) {
            return json(value);
        }
        // text/xml and application/xml both end in /xml.
        if (type.endsWith("/xml") || type.endsWith("+xml")) {
            return xml(value);
        }
        if (type.equals("application/x-www-form-urlencoded")) {
            // URLEncoder encodes a space as + and most other non-alphanumerics as percent-escaped
            // UTF-8 bytes, so "a b&c" gives "a+b%26c".
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
        return value;
    }

    private static String mediaType(String contentType) {
        int semicolon = contentType.indexOf(';');
        // Only the text before the first semicolon counts. A type without parameters is used
        // whole.
        String type = semicolon < 0 ? contentType : contentType.substring(0, semicolon);
        return type.strip().toLowerCase(Locale.ROOT);
    }

    /** Inhalt einer JSON-Zeichenkette, ohne die umgebenden Anführungszeichen. */
    private static String json(String value) {
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) {
                        out.append("\\u00").append(HEX[c >> 4]).append(HEX[c & 0xF]);
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }

    /** Text für Elementinhalt und Attributwerte. */
    private static String xml(String value) {
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                // Both quote kinds are replaced, so the result fits single- or double-quoted
                // attribute values.
                case '\'' -> out.append("&apos;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
