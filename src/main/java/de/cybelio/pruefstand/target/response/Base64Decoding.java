/*
 * Decodes base64 text, fed in pieces through write and ended by finish, into an OutputStream via
 * an 8192-byte buffer. A lookup table sorts each character into an alphabet value, whitespace,
 * padding or invalid, and every four values yield three bytes. Up to HEAD_CHARS characters are
 * kept for the error built by invalid, with whitespace runs collapsed to one space. After a
 * failure, decoding stops but the head keeps filling until done turns true. finish must come last:
 * it decodes a trailing partial group, raises the error or flushes.
 */
package de.cybelio.pruefstand.target.response;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/// Incremental base64 decoder over characters: skips ASCII whitespace, accepts padding, and keeps the first
/// [#HEAD_CHARS] characters of its input for error messages.
final class Base64Decoding {

    static final int HEAD_CHARS = 100;

    private static final int WHITESPACE = -2;
    private static final int PAD = -3;
    /**
     * Indexed by ASCII code; -1 marks anything outside the alphabet, and accept gives chars of 128
     * and up the same -1.
     */
    private static final byte[] VALUES = new byte[128];

    static {
        Arrays.fill(VALUES, (byte) -1);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < alphabet.length(); i++) {
            VALUES[alphabet.charAt(i)] = (byte) i;
        }
        for (char c : new char[] { ' ', '\t', '\r', '\n', '\f', (char) 11 }) {
            VALUES[c] = WHITESPACE;
        }
        VALUES['='] = PAD;
    }

    private final OutputStream out;
    private final byte[] buffer = new byte[8192];
    private final StringBuilder head = new StringBuilder();
    private int buffered;
    /**
     * bits gathers six bits per alphabet character; count says how many (0 to 3) wait in the
     * current group.
     */
    private int bits;
    private int count;
    private int padding;
    private boolean seenText;
    private boolean failed;
    private boolean pendingSpace;

    Base64Decoding(OutputStream out) {
        this.out = out;
    }

    boolean done() {
        // Callers may stop feeding here, since nothing more can change the outcome or the head.
        return failed && head.length() >= HEAD_CHARS;
    }

    void write(CharSequence text) throws IOException {
        for (int i = 0; i < text.length(); i++) {
            accept(text.charAt(i));
            if (done()) {
                return;
            }
        }
    }

    void write(char[] chars, int offset, int length) throws IOException {
        for (int i = offset; i < offset + length; i++) {
            accept(chars[i]);
            if (done()) {
                return;
            }
        }
    }

    void finish(String path) throws IOException, ExtractionException {
        if (!seenText) {
            throw ExtractionException.of("ergebnis.leer", path);
        }
        if (!failed) {
            // A lone character carries only six bits, too few for one byte.
            if (count == 1) {
                failed = true;
            } else if (count == 2) {
                // Example "QQ==": bits = 16<<6|16 = 1040, and 1040>>4 = 65, one byte.
                emit(bits >> 4);
            } else if (count == 3) {
                emit(bits >> 10);
                emit(bits >> 2);
            }
        }
        if (failed) {
            throw invalid(path);
        }
        flush();
    }

    ExtractionException invalid(String path) {
        return ExtractionException.of("ergebnis.kein.base64", path, head.toString().strip());
    }

    private void accept(char c) throws IOException {
        int value = c < 128 ? VALUES[c] : -1;
        if (value == WHITESPACE) {
            // Whitespace before any text never reaches the head.
            pendingSpace = seenText;
            return;
        }
        remember(c);
        if (failed) {
            return;
        }
        if (value == PAD) {
            padding++;
            // "A=" fails because count is 1; "QQ===" fails at its third '=' because count+padding
            // becomes 5.
            if (count < 2 || count + padding > 4) {
                failed = true;
            }
        } else if (value < 0 || padding > 0) {
            failed = true;
        } else {
            bits = bits << 6 | value;
            if (++count == 4) {
                emit(bits >> 16);
                emit(bits >> 8);
                emit(bits);
                bits = 0;
                count = 0;
            }
        }
    }

    private void remember(char c) {
        seenText = true;
        if (head.length() < HEAD_CHARS && pendingSpace) {
            head.append(' ');
        }
        pendingSpace = false;
        if (head.length() < HEAD_CHARS) {
            head.append(c);
        }
    }

    private void emit(int b) throws IOException {
        if (buffered == buffer.length) {
            flush();
        }
        // The cast keeps only the low eight bits of the shifted group.
        buffer[buffered++] = (byte) b;
    }

    private void flush() throws IOException {
        out.write(buffer, 0, buffered);
        buffered = 0;
    }
}
