/*
 * Splits a stored multipart body into byte ranges without copying body bytes. parse checks the
 * media type and boundary, then a Scanner streams the file once. The scanner repeats three steps:
 * it searches for "\n--boundary" with a KMP automaton, classifies the bytes after each hit as an
 * opening, closing or false delimiter, and reads the header block of each opened part. Every read
 * goes through one buffer that tracks the absolute offset and the last LF seen, and these offsets
 * become each part's start and length. Text before the first delimiter and after the closing one
 * never becomes a part.
 */
package de.cybelio.pruefstand.target.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A bounded streaming parser for the small part of RFC 2046 that matters for evidence
 * responses: find the declared boundary, read part headers, and keep byte ranges.
 *
 * <p>It does not dechunk or unpack Content-Encoding. Byte offsets stay stable and
 * evidence remains exactly what came off the wire. Accepted boundary delimiters are LF or CRLF;
 * folded MIME headers are joined; body memory is bounded by the read buffer and a capped header
 * line. Huge header-only preambles/epilogues are skipped without retention.</p>
 */
final class MimeParts {
    /**
     * Boundary parameters longer than this, like empty ones or ones holding CR or LF, make parse
     * return no parts at all.
     */
    private static final int MAX_BOUNDARY = 200;
    /**
     * Budget for one part's whole header block, counted over all its lines without their LFs;
     * exceeding it ends the scan.
     */
    private static final int MAX_HEADER_BYTES = 64 * 1024;

    private MimeParts() {
    }

    /**
     * Returns an empty list for non-multipart types and unusable boundaries instead of throwing;
     * only opening or reading the file throws IOException.
     */
    static List<MimePart> parse(Path file, String contentType) throws IOException {
        if (!ContentTypes.mediaType(contentType).startsWith("multipart/")) {
            return List.of();
        }
        Optional<String> boundary = ContentTypes.parameter(contentType, "boundary");
        if (boundary.isEmpty() || boundary.get().isEmpty()
                || boundary.get().length() > MAX_BOUNDARY
                || boundary.get().indexOf('\n') >= 0 || boundary.get().indexOf('\r') >= 0) {
            return List.of();
        }
        try (InputStream stream = Files.newInputStream(file)) {
            return new Scanner(stream, boundary.get()).scan();
        }
    }

    /**
     * What classify found after a match: OPEN starts a part and CLOSE is the final "--". The two
     * false kinds mean the bytes only looked like a delimiter; the LF variant ended on a LF that
     * may begin the next one. END_OF_FILE means input ran out first.
     */
    private enum Delimiter { OPEN, CLOSE, FALSE_MATCH_AFTER_LF, FALSE_MATCH, END_OF_FILE }

    private static final class Scanner {
        private final InputStream in;
        private final byte[] buffer = new byte[65536];
        private final byte[] delimiter;
        /**
         * KMP failure table for delimiter; find falls back through it on a mismatch instead of
         * rereading bytes.
         */
        private final int[] fallback;
        private int pos;
        private int limit;
        /**
         * Bytes in all buffer fills before the current one, so consumed + pos is the absolute file
         * offset of the next byte.
         */
        private long consumed;

        private int previous = -1;
        /**
         * Absolute offset of the most recent LF read, or -1 until one is seen; together with the
         * CR flag below, scan uses it to cut the line break off a body.
         */
        private long lastLineFeed = -1;
        private boolean carriageReturnBeforeLastLineFeed;

        Scanner(InputStream in, String boundary) {
            this.in = in;
            // ISO-8859-1 gives one byte per char, so the pattern compares byte for byte with the
            // body.
            this.delimiter = ("\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            this.fallback = prefixFunction(delimiter);
        }

        List<MimePart> scan() throws IOException {
            List<MimePart> parts = new ArrayList<>();
            Map<String, List<String>> headers = null;
            long bodyStart = 0;
            int state = 1; // The leading LF counts as matched, so "--boundary" right at the start is found.

            while (find(state)) {
                // A CRLF or LF before the delimiter belongs to the delimiter, not to the body.
                long endOfPreviousBody = lastLineFeed < 0
                        ? 0
                        : lastLineFeed - (carriageReturnBeforeLastLineFeed ? 1 : 0);
                Delimiter kind = classify();
                // A false match leaves the current part open; bytes already consumed by classify
                // are not rescanned.
                if (kind == Delimiter.FALSE_MATCH || kind == Delimiter.FALSE_MATCH_AFTER_LF) {
                    // A LF read while classifying may already start the next delimiter.
                    state = kind == Delimiter.FALSE_MATCH_AFTER_LF ? 1 : 0;
                    continue;
                }

                // The part before this delimiter ends at endOfPreviousBody. Example: a body
                // starting at 40 whose delimiter CRLF sits at 50 and 51 gives lastLineFeed 51, the
                // CR flag set, end 50 and length 10.
                if (headers != null) {
                    parts.add(part(headers, bodyStart, endOfPreviousBody));
                    headers = null;
                }
                // CLOSE and END_OF_FILE both end the scan, so bytes after a closing delimiter are
                // never read.
                if (kind != Delimiter.OPEN) {
                    return parts;
                }
                headers = readHeaders();
                // Null means the header block hit EOF or the byte budget; the part it opened is
                // dropped and the earlier parts are returned.
                if (headers == null) {
                    return parts;
                }
                bodyStart = position();
                // The blank line's LF counts as the leading LF, so a delimiter right after the
                // headers is found. In that case lastLineFeed lies before bodyStart, and part()
                // clamps the negative length to 0.
                state = 1;
            }
            // Without a closing delimiter, the last open part runs to the end of the file.
            if (headers != null) {
                parts.add(part(headers, bodyStart, position()));
            }
            return parts;
        }

        /**
         * A missing Content-Type defaults to text/plain and a missing Content-ID to an empty id;
         * names match case-insensitively through first.
         */
        private static MimePart part(Map<String, List<String>> headers, long start, long end) {
            String type = first(headers, "content-type").orElse("text/plain");
            String id = first(headers, "content-id").map(MimeParts::stripAngles).orElse("");
            return new MimePart(headers, type, id, start, Math.max(0, end - start));
        }

        /** Reads the "--" or CRLF that follows a matched "\n--boundary". */
        private Delimiter classify() throws IOException {
            int b = read();
            if (b == '-') {
                int second = read();
                if (second == '-') {
                    return Delimiter.CLOSE;
                }
                if (second < 0) {
                    return Delimiter.END_OF_FILE;
                }
                return second == '\n'
                        ? Delimiter.FALSE_MATCH_AFTER_LF
                        : Delimiter.FALSE_MATCH;
            }
            // Spaces, tabs and CRs between the boundary and its LF are skipped, so LF, CRLF and
            // trailing padding all open a part; any other byte is a false match.
            while (b == ' ' || b == '\t' || b == '\r') {
                b = read();
            }
            if (b == '\n') {
                return Delimiter.OPEN;
            }
            return b < 0 ? Delimiter.END_OF_FILE : Delimiter.FALSE_MATCH;
        }

        private Map<String, List<String>> readHeaders() throws IOException {
            Map<String, List<String>> headers = new LinkedHashMap<>();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            String lastName = null;
            long budget = MAX_HEADER_BYTES;
            while (true) {
                line.reset();
                int b;
                while ((b = read()) >= 0 && b != '\n') {
                    if (--budget < 0) {
                        return null; // Refuse malformed/hostile headers instead of retaining them.
                    }
                    line.write(b);
                }
                // EOF before the blank line that ends the block also discards the part.
                if (b < 0) {
                    return null;
                }
                // ISO-8859-1 turns each byte into one char, so non-ASCII header bytes come through
                // unchanged.
                String text = line.toString(StandardCharsets.ISO_8859_1);
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }
                if (text.isEmpty()) {
                    return headers;
                }
                lastName = addHeaderLine(headers, text, lastName);
            }
        }

        private static String addHeaderLine(Map<String, List<String>> headers, String line, String lastName) {
            // A line starting with space or tab continues the last value of the previous header,
            // joined by one space; it is dropped when no header came before it.
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && lastName != null) {
                List<String> values = headers.get(lastName);
                int last = values.size() - 1;
                values.set(last, (values.get(last) + " " + line.strip()).strip());
                return lastName;
            }
            int colon = line.indexOf(':');
            // Lines with no colon or with an empty name are skipped but keep lastName, so a later
            // folded line still attaches to the earlier header.
            if (colon <= 0) {
                return lastName;
            }
            String name = line.substring(0, colon).strip();
            // Repeated names collect their values in arrival order; keys keep their received case.
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(line.substring(colon + 1).strip());
            return name;
        }

        /**
         * Returns true with the stream just past the boundary text, or false at EOF; state is how
         * many delimiter bytes count as already matched.
         */
        private boolean find(int state) throws IOException {
            int j = state;
            int b;
            while ((b = read()) >= 0) {
                // The (byte) casts are needed because delimiter holds signed bytes while read
                // returns 0 to 255.
                while (j > 0 && delimiter[j] != (byte) b) {
                    j = fallback[j - 1];
                }
                if (delimiter[j] == (byte) b) {
                    j++;
                }
                if (j == delimiter.length) {
                    return true;
                }
            }
            return false;
        }

        private int read() throws IOException {
            if (pos == limit) {
                consumed += limit;
                pos = 0;
                // A -1 from in.read becomes limit 0 and ends input; consumed already includes the
                // previous fill, so position() stays right across refills.
                limit = Math.max(0, in.read(buffer));
                if (limit == 0) {
                    return -1;
                }
            }
            int b = buffer[pos++] & 0xff;
            if (b == '\n') {
                lastLineFeed = position() - 1;
                // previous survives refills, so a CR at the end of one fill and a LF at the start
                // of the next still count as CRLF.
                carriageReturnBeforeLastLineFeed = previous == '\r';
            }
            previous = b;
            return b;
        }

        private long position() {
            return consumed + pos;
        }

        /**
         * parse rejects boundaries containing LF, so the delimiter's only LF is its first byte.
         * Every entry therefore comes out zero, and a mismatch restarts matching at that LF.
         */
        private static int[] prefixFunction(byte[] pattern) {
            int[] result = new int[pattern.length];
            int k = 0;
            for (int i = 1; i < pattern.length; i++) {
                while (k > 0 && pattern[k] != pattern[i]) {
                    k = result[k - 1];
                }
                if (pattern[k] == pattern[i]) {
                    k++;
                }
                result[i] = k;
            }
            return result;
        }
    }

    /**
     * Returns the first value under the first matching name, in insertion order, comparing names
     * case-insensitively.
     */
    private static Optional<String> first(Map<String, List<String>> headers, String name) {
        return headers.entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(name))
                .flatMap(e -> e.getValue().stream())
                .findFirst();
    }

    /**
     * Removes one pair of surrounding angle brackets, so " <a@b> " gives "a@b"; other ids are only
     * trimmed.
     */
    private static String stripAngles(String id) {
        String s = id.strip();
        return s.startsWith("<") && s.endsWith(">") && s.length() >= 2
                ? s.substring(1, s.length() - 1).strip()
                : s;
    }
}
