/*
 * Streams HTML into an Appendable through fluent methods that each return the writer, so calls
 * chain. Every method ends in raw, the only place that touches the target and turns IOException
 * into UncheckedIOException. Attribute values and text pass through escape. Tag names, attribute
 * names and raw markup pass unchanged.
 */
package de.cybelio.pruefstand.report.html;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Schreibt HTML fortlaufend in ein Ziel: Elemente mit Attributen, maskierten Text und
 * unveränderte Bausteine. Attribute folgen als Paare aus Name und Wert; ein Paar mit
 * {@code null} als Name oder Wert entfällt. Schreibfehler kommen als
 * {@link UncheckedIOException}.
 */
public final class HtmlWriter {

    private final Appendable out;

    public HtmlWriter(Appendable out) {
        this.out = out;
    }

    /** Öffnet ein Element mit seinen Attributen. */
    public HtmlWriter open(String tag, String... attributes) {
        StringBuilder start = new StringBuilder("<").append(tag);
        // Pairs are read two at a time, and a trailing name without a value is ignored: ("class",
        // "x", "id") writes only class="x".
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i] != null && attributes[i + 1] != null) {
                start.append(' ').append(attributes[i]).append("=\"")
                        .append(escape(attributes[i + 1])).append('"');
            }
        }
        return raw(start.append('>').toString());
    }

    /** Schließt ein Element. */
    public HtmlWriter close(String tag) {
        return raw("</" + tag + ">");
    }

    /** Ein ganzes Element mit Text als Inhalt. */
    public HtmlWriter el(String tag, String text, String... attributes) {
        // A null text still yields an empty element, because text writes nothing for null.
        return open(tag, attributes).text(text).close(tag);
    }

    /** Text, maskiert; {@code null} schreibt nichts. */
    public HtmlWriter text(String text) {
        return text == null ? this : raw(escape(text));
    }

    /** Ein Symbol aus dem Symbol-Bündel der Seite. */
    public HtmlWriter icon(String id) {
        // Only the id is escaped. The referenced symbol must exist in the page's symbol bundle for
        // anything to show.
        return raw("<svg class=\"ico\" aria-hidden=\"true\"><use href=\"#" + escape(id) + "\"/></svg>");
    }

    /** Unverändert, etwa fertiges Markup. */
    public HtmlWriter raw(String html) {
        try {
            out.append(html);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Maskiert Text für Inhalt und Attributwerte. */
    public static String escape(String text) {
        // Quotes are escaped too, so one routine serves both element content and quoted attribute
        // values. The text must not be null.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
