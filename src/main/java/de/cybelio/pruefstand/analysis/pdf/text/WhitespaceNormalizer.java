package de.cybelio.pruefstand.analysis.pdf.text;

import java.io.Writer;

/**
 * Fasst Leerraum zu einzelnen Leerzeichen zusammen, z&auml;hlt die W&ouml;rter und puffert
 * auf Wunsch den Text bis zu einer Obergrenze.
 */
final class WhitespaceNormalizer extends Writer {

    private final int maxChars;
    private StringBuilder text; // null, wenn nicht gepuffert wird oder die Obergrenze überschritten ist
    private boolean truncated;
    private int words;
    private boolean inWord;

    WhitespaceNormalizer(boolean keepText) {
        this(keepText, Integer.MAX_VALUE);
    }

    WhitespaceNormalizer(boolean keepText, int maxChars) {
        this.text = keepText ? new StringBuilder() : null;
        this.maxChars = maxChars;
    }

    @Override
    public void write(char[] buffer, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            char c = buffer[i];
            // Both checks are needed: isWhitespace misses the no-break spaces, and isSpaceChar
            // misses tab and line breaks.
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                inWord = false;
                continue;
            }
            if (!inWord) {
                inWord = true;
                if (words > 0) { // ein Leerzeichen zwischen zwei Wörtern
                    keep(' ');
                }
                words++;
            }
            keep(c);
        }
    }

    private void keep(char c) {
        if (text == null) {
            return;
        }
        // Über der Obergrenze wird der Text ganz verworfen; gezählt wird weiter.
        if (text.length() >= maxChars) {
            // Once discarded, the text stays null for good, and later writes only count words.
            // Example: with maxChars 3, "ab cd" buffers "ab ", drops the text at 'c', and words
            // still ends at 2.
            text = null;
            truncated = true;
            return;
        }
        text.append(c);
    }

    int words() {
        return words;
    }

    String text() {
        return text == null ? null : text.toString();
    }

    boolean truncated() {
        return truncated;
    }

    @Override
    public void flush() {
        // nichts zu tun
    }

    @Override
    public void close() {
        // nichts zu tun
    }
}
