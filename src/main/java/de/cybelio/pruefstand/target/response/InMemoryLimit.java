package de.cybelio.pruefstand.target.response;

/// Size limit for response parts that are read fully into memory.
///
/// Process-global, default [#DEFAULT_BYTES].
final class InMemoryLimit {

    /**
     * 268435456 bytes.
     */
    static final long DEFAULT_BYTES = 256L * 1024 * 1024;

    /**
     * volatile, so a value set in one thread is seen by checks in others.
     */
    private static volatile long bytes = DEFAULT_BYTES;

    private InMemoryLimit() {
    }

    static long bytes() {
        return bytes;
    }

    static void set(long limit) {
        bytes = limit;
    }

    static void check(MimePart part) throws ExtractionException {
        // A part of exactly the limit passes; only larger ones are refused.
        if (part.length() > bytes) {
            throw ExtractionException.of("antwort.zu.gross");
        }
    }
}
