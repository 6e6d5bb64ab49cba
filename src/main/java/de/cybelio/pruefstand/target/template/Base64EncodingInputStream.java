/*
 * Turns the bytes of the wrapped stream into Base64 text on demand. fill() reads up to CHUNK raw
 * bytes, encodes them with the standard encoder and serves the result from encoded at position.
 * Every read path goes through fill(), so at most one encoded chunk is held. Because every chunk
 * except the last is a full multiple of 3 bytes, chunks join without inner padding, and the output
 * equals encoding the whole input at once.
 */
package de.cybelio.pruefstand.target.template;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

/**
 * Lazily encodes a stream to Base64 without buffering it: raw input is consumed in chunks
 * of a multiple of 3 bytes, so no padding occurs mid-stream and each encoded chunk can be
 * emitted independently — only one chunk (~8 KiB) is ever in memory.
 */
public final class Base64EncodingInputStream extends FilterInputStream {

    /**
     * 6144 raw bytes, a multiple of 3, encode to exactly 8192 characters with no padding.
     */
    private static final int CHUNK = 3 * 2048;

    private final byte[] raw = new byte[CHUNK];
    private byte[] encoded = new byte[0];
    private int position;
    private boolean finished;

    public Base64EncodingInputStream(InputStream in) {
        super(in);
    }

    private boolean fill() throws IOException {
        while (position >= encoded.length) {
            if (finished) {
                return false;
            }
            int total = 0;
            // Keeps reading until the chunk is full or the input ends, because a short read in
            // mid-stream would put padding inside the output. Example: a last chunk of 10 bytes
            // encodes to 16 characters ending in ==.
            while (total < CHUNK) {
                int n = in.read(raw, total, CHUNK - total);
                if (n < 0) {
                    finished = true;
                    break;
                }
                total += n;
            }
            // Empty input ends here on the first pass: encoding zero bytes gives an empty array,
            // so the loop runs again and returns false because finished is set.
            encoded = Base64.getEncoder().encode(Arrays.copyOf(raw, total));
            position = 0;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return encoded[position++] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        Objects.checkFromIndexSize(offset, length, buffer.length);
        if (length == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(length, encoded.length - position);
        System.arraycopy(encoded, position, buffer, offset, n);
        position += n;
        return n;
    }

    @Override
    public long skip(long count) throws IOException {
        long skipped = 0;
        while (skipped < count && read() >= 0) {
            skipped++;
        }
        return skipped;
    }

    @Override
    public int available() {
        // Counts only encoded bytes already buffered, so it is 0 before the first read and at each
        // chunk boundary.
        return encoded.length - position;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readLimit) {
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }
}
