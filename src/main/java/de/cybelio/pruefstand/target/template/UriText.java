package de.cybelio.pruefstand.target.template;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes, as UTF-8 bytes, every character of a URL outside the URI-permissible ASCII
 * set (letters, digits, {@code -._~/?#@:!$&'()*+,;=} and the {@code %} escape introducer).
 * Permitted characters are emitted verbatim. {@code [} and {@code ]} are kept only inside the
 * authority, where they may appear in an IPv6 literal; elsewhere they are encoded.
 */
public final class UriText {

    /**
     * '%' passes unchanged so existing escapes like %20 are not encoded twice; a stray '%' also
     * passes unchanged.
     */
    private static final String ALLOWED = "-._~/?#@:!$&'()*+,;=%";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UriText() {
    }

    public static String encodeIllegal(String url) {
        var authority = authority(url);
        // Stays null until the first character needs encoding, so a URL that needs nothing is
        // returned as the same instance.
        StringBuilder out = null;
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (allowed(c) || ((c == '[' || c == ']') && i >= authority[0] && i < authority[1])) {
                if (out != null) {
                    out.append(c);
                }
                continue;
            }
            if (out == null) {
                // Copies the untouched prefix before the first encoded character.
                out = new StringBuilder(url.length() + 16).append(url, 0, i);
            }
            // A codepoint above U+FFFF is a UTF-16 surrogate pair — encode the whole pair,
            // otherwise it degrades to two lone surrogates that become replacement bytes on getBytes.
            int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
            for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                // Each UTF-8 byte becomes %XX, e.g. 'ä' gives %C3%A4 and a space gives %20;
                // masking with 0xF handles negative bytes.
                out.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
            // Skips the low surrogate already encoded, since the loop adds one.
            i = end - 1;
        }
        return out == null ? url : out.toString();
    }

    /**
     * The authority span {@code [start, end)} of {@code url} — between {@code scheme://} and
     * the next path/query/fragment delimiter ({@code / ? #}) — or an empty span when the URL
     * has no {@code scheme://} authority. Only the authority may hold literal brackets, e.g.
     * the {@code [2001:db8::1]} of an IPv6 host.
     */
    private static int[] authority(String url) {
        int marker = url.indexOf("://");
        if (marker <= 0 || url.substring(0, marker).chars().anyMatch(c -> c == '/' || c == '?' || c == '#')) {
            return new int[]{0, 0};
        }
        int start = marker + 3;
        int end = start;
        // The authority runs to the first / ? or # or to the end, and includes userinfo and port.
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return new int[]{start, end};
    }

    private static boolean allowed(char c) {
        return c < 0x80
                && ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || ALLOWED.indexOf(c) >= 0);
    }
}
