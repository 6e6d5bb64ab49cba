package de.cybelio.pruefstand.target.response;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

/// `Content-Type` header parsing: the media type, a named parameter ([#parameter(String, String)]), and Content-ID
/// normalization for matching MIME parts.
final class ContentTypes {

    private ContentTypes() {
    }

    /// The media type of a `Content-Type` header value, lower-cased and without parameters; the empty string when the value is absent.
    static String mediaType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        // For example, "Text/HTML ; charset=utf-8" gives "text/html".
        String type = semicolon < 0 ? contentType : contentType.substring(0, semicolon);
        return type.strip().toLowerCase(Locale.ROOT);
    }

    /// The value of a named `Content-Type` parameter, unquoted and unescaped.
    static Optional<String> parameter(String contentType, String name) {
        if (contentType == null) {
            return Optional.empty();
        }
        int next;
        // i is always the position of a ';'; the loop ends when readValue finds no further ';'.
        for (int i = contentType.indexOf(';'); i >= 0 && i < contentType.length(); i = next) {
            int eq = contentType.indexOf('=', i + 1);
            if (eq < 0) {
                return Optional.empty();
            }
            // The key runs from the last ';' before '=', so a parameter without '=' is skipped: in
            // "; a; b=1" the key is "b".
            String key = contentType.substring(contentType.lastIndexOf(';', eq) + 1, eq).strip();
            StringBuilder value = new StringBuilder();
            next = readValue(contentType, eq + 1, value);
            // Names compare case-insensitively; the first matching parameter wins.
            if (key.equalsIgnoreCase(name)) {
                return Optional.of(value.toString());
            }
        }
        return Optional.empty();
    }

    /// The parameter value starting right after `=`: a quoted string (with `\` escapes) or a bare token (trimmed before `;`). Appends to `value`; returns the index of the next `;`, or -1 when there is none.
    private static int readValue(String s, int start, StringBuilder value) {
        int i = start;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        if (i < s.length() && s.charAt(i) == '"') {
            i++;
            while (i < s.length() && s.charAt(i) != '"') {
                // A backslash drops itself and keeps the next character literally, so "a\"b"
                // yields a"b; a backslash as the last character is kept.
                if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                    i++;
                }
                value.append(s.charAt(i++));
            }
            // The search starts at the closing quote, so a ';' inside quotes never ends the value;
            // an unterminated quote runs to the end and yields -1.
            return s.indexOf(';', Math.min(i, s.length()));
        }
        // A bare token: "b=  x y  ;" yields "x y", with leading whitespace skipped above and
        // trailing whitespace trimmed here.
        int end = s.indexOf(';', i);
        value.append(s, i, end < 0 ? s.length() : end);
        int len = value.length();
        while (len > 0 && Character.isWhitespace(value.charAt(len - 1))) {
            len--;
        }
        value.setLength(len);
        return end;
    }

    /// Normalizes a Content-ID for matching: strips a `cid:` prefix and `<>`, percent-decodes, trims.
    static String normalizeId(String id) {
        if (id == null) {
            return "";
        }
        String s = id.strip();
        // The prefix match ignores case; "cid:" comes off before the brackets, so "cid:<a>" gives
        // "a" but "<cid:a>" gives "cid:a".
        if (s.regionMatches(true, 0, "cid:", 0, 4)) {
            s = s.substring(4);
        }
        if (s.startsWith("<") && s.endsWith(">") && s.length() >= 2) {
            s = s.substring(1, s.length() - 1);
        }
        return percentDecode(s.strip());
    }

    /// Percent-decoding: `%XX` becomes one byte of a UTF-8 sequence, everything else passes through.
    static String percentDecode(String s) {
        // Without a '%' the string comes back unchanged.
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            // hi and lo stay -1 unless two characters follow i, so a '%' near the end passes
            // through literally.
            int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int lo = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
            if (s.charAt(i) == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 3;
            } else {
                // Literal characters go out as UTF-8 as well, so escaped bytes and plain text
                // decode as one stream: "a%C3%A9" gives "aé".
                int cp = s.codePointAt(i);
                out.writeBytes(Character.toString(cp).getBytes(StandardCharsets.UTF_8));
                i += Character.charCount(cp);
            }
        }
        // Byte sequences that are not valid UTF-8 decode to replacement characters instead of
        // failing.
        return out.toString(StandardCharsets.UTF_8);
    }
}
