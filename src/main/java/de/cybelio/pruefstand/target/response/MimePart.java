/*
 * Describes one part of a response by its headers and the byte range of its content in the
 * response file, without holding the bytes.
 */
package de.cybelio.pruefstand.target.response;

import java.util.List;
import java.util.Map;

/**
 * Ein Teil einer Antwort: seine Kopfzeilen und sein Bytebereich in der Antwortdatei.
 *
 * <p>Der Inhalt bleibt auf der Platte; {@link ResponseFile#open(MimePart)} liest ihn.</p>
 *
 * @param headers     Kopfzeilen des Teils (bei der ganzen Antwort die der Antwort)
 * @param contentType {@code Content-Type} des Teils, samt Parametern
 * @param contentId   {@code Content-ID} ohne spitze Klammern; leer, wenn keine angegeben ist
 * @param offset      Beginn des Inhalts in der Antwortdatei
 * @param length      Länge des Inhalts in Bytes
 */
public record MimePart(Map<String, List<String>> headers, String contentType, String contentId,
                       long offset, long length) {

    public MimePart {
        // Null inputs become empty values, so callers can test for emptiness instead of null. A
        // given header map is kept as passed, not copied here.
        headers = headers == null ? Map.of() : headers;
        contentType = contentType == null ? "" : contentType;
        contentId = contentId == null ? "" : contentId;
    }

    /** Medientyp in Kleinbuchstaben, ohne Parameter. */
    public String mediaType() {
        return ContentTypes.mediaType(contentType);
    }
}
