/*
 * Decides whether a file is a PDF by loading at most its first 1024 bytes and searching them for
 * the header text, so a short preamble before the header is tolerated and the file name plays no
 * part.
 */
package de.cybelio.pruefstand.analysis;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Erkennt ein PDF am Dateikopf, nicht an der Endung: {@code %PDF-} muss in den
 * ersten {@value #HEADER_WINDOW} Byte stehen, wie es auch PDF-Leser dulden.
 */
public final class PdfSniffer {

    /** So viele Byte am Dateibeginn werden nach dem Kopf durchsucht. */
    static final int HEADER_WINDOW = 1024;

    private static final String HEADER = "%PDF-";

    private PdfSniffer() {
    }

    public static boolean isPdf(Path file) throws IOException {
        byte[] head;
        try (InputStream in = Files.newInputStream(file)) {
            // readNBytes stops early at end of file, so a short file gives a shorter array, and an
            // empty file gives none and thus false.
            head = in.readNBytes(HEADER_WINDOW);
        }
        // ISO-8859-1 maps each byte to one char, so binary bytes cannot merge with the header.
        return new String(head, StandardCharsets.ISO_8859_1).contains(HEADER);
    }
}
