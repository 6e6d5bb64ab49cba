/*
 * Builds bounded text previews of a response body or part. render reads at most a byte cap,
 * reports PDF content as a size label, decodes the rest as UTF-8 and shortens long base64-like
 * runs. of returns that rendering as it is, while shortened and forMessage also collapse
 * whitespace and cut the text to a char limit. Read failures become a localized error text or, for
 * messages, an empty string.
 */
package de.cybelio.pruefstand.target.response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Bounded answer previews.
 *
 * <p>The detail preview is a compact top excerpt. The shortened preview flattens arbitrary
 * whitespace, replaces long base64-like values with a short head and their length, and keeps
 * the start when text is too long.</p>
 */
public final class Preview {
    /** Byte limit for previews of test calls. */
    public static final int TEST_CALL_BYTES = 20_000;

    /**
     * Char limits for the general and the per-message shortened previews.
     */
    static final int SHORT_CHARS = 300;
    static final int MESSAGE_CHARS = 100;
    /**
     * Bytes rendered before whitespace collapsing for shortened previews.
     */
    private static final int SHORT_BYTES = 4096;
    /**
     * A base64 run of at least RUN_MIN chars keeps its first RUN_KEEP chars plus a length note.
     */
    private static final int RUN_MIN = 300;
    private static final int RUN_KEEP = 40;
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private Preview() {
    }

    /** Human detail/test preview: a bounded top excerpt, without whitespace collapsing. */
    public static String of(ResponseFile response, int maxBytes) {
        try {
            return render(response, response.whole(), maxBytes);
        } catch (IOException e) {
            return ExtractionException.text("vorschau.fehler", e.getMessage());
        }
    }

    /** Whitespace-collapsed preview of at most {@link #SHORT_CHARS} characters. */
    public static String shortened(ResponseFile response) {
        try {
            return shortened(response, response.whole(), SHORT_CHARS);
        } catch (IOException e) {
            return ExtractionException.text("vorschau.fehler", e.getMessage());
        }
    }

    /**
     * Turns read errors into an empty string, so building a message never fails on a broken part.
     */
    static String forMessage(ResponseFile response, MimePart part) {
        try {
            return shortened(response, part, MESSAGE_CHARS);
        } catch (IOException e) {
            return "";
        }
    }

    static String shortened(ResponseFile response, MimePart part, int maxChars) throws IOException {
        String text = WHITESPACE.matcher(render(response, part, SHORT_BYTES)).replaceAll(" ").strip();
        if (text.length() <= maxChars) {
            return text;
        }
        // Steps back one char when the cut would split a surrogate pair. With maxChars 100 and a
        // high surrogate at index 99, 99 chars are kept before the ellipsis.
        int end = Character.isHighSurrogate(text.charAt(maxChars - 1)) ? maxChars - 1 : maxChars;
        return text.substring(0, end) + "\u2026";
    }

    private static String render(ResponseFile response, MimePart part, int maxBytes) throws IOException {
        byte[] bytes;
        try (InputStream in = response.open(part)) {
            bytes = in.readNBytes(maxBytes);
        }
        if (bytes.length >= 4 && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F') {
            // KB is rounded up from the part's full length: 1025 bytes gives (1025 + 1023) / 1024
            // = 2, shown as "[PDF, 2 KB]".
            return "[PDF, " + number((part.length() + 1023) / 1024) + " KB]";
        }
        // The part was only partly read when it is longer than the cap; then decoding holds back a
        // split multi-byte sequence and an ellipsis marks the cut.
        boolean truncated = part.length() > bytes.length;
        String text = shortenBase64(decode(bytes, truncated));
        return truncated ? text + "\u2026" : text;
    }

    private static String decode(byte[] bytes, boolean truncated) {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // UTF-8 never yields more chars than input bytes, replacements included, so this buffer
        // holds the whole result.
        CharBuffer out = CharBuffer.allocate(bytes.length + 1);
        // With endOfInput false for a truncated read, an incomplete trailing sequence stays
        // undecoded instead of becoming a replacement char.
        decoder.decode(ByteBuffer.wrap(bytes), out, !truncated);
        if (!truncated) {
            decoder.flush(out);
        }
        return out.flip().toString();
    }

    /**
     * Example: a 1200-char base64 value becomes its first 40 chars followed by "…[1.200 Zeichen]".
     * Runs under 300 chars, ordinary words included, are copied unchanged.
     */
    static String shortenBase64(String text) {
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            if (!isBase64(text.charAt(i))) {
                result.append(text.charAt(i++));
                continue;
            }
            int end = runEnd(text, i);
            if (end - i >= RUN_MIN) {
                result.append(text, i, i + RUN_KEEP)
                        .append("\u2026[")
                        .append(number(end - i))
                        .append(" Zeichen]");
            } else {
                result.append(text, i, end);
            }
            i = end;
        }
        return result.toString();
    }

    /**
     * Returns the index just after the run's last base64 char. Line breaks and the escapes \/, \n
     * and \r inside a run are spanned and counted in its length; trailing ones are left outside.
     */
    private static int runEnd(String text, int start) {
        int j = start;
        int end = start;
        while (j < text.length()) {
            char c = text.charAt(j);
            if (isBase64(c)) {
                end = ++j;
            } else if (c == '\r' || c == '\n') {
                j++;
            } else if (c == '\\' && j + 1 < text.length() && "/nr".indexOf(text.charAt(j + 1)) >= 0) {
                j += 2;
            } else {
                break;
            }
        }
        return end;
    }

    private static boolean isBase64(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '+' || c == '/' || c == '=';
    }

    /**
     * Uses German grouping, so 1200 prints as "1.200".
     */
    private static String number(long n) {
        return String.format(Locale.GERMAN, "%,d", n);
    }
}
