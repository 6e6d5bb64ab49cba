/*
 * wraps a body stream so that every read, single-byte ones included, goes through the bulk read,
 * which keeps the running total and also stores the error it raises, so count() and mismatch() can
 * still be asked after the stream has failed or been closed.
 */
package de.cybelio.pruefstand.target.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// counts the bytes read from the body, and fails when that count does not
// match the length announced for it
final class CountingInputStream extends FilterInputStream {

    private final long expected;
    /**
     * volatile because the stream is read by the client while the count and error are fetched by
     * whoever waits on the exchange.
     */
    private volatile long count;
    private volatile IOException mismatch;

    CountingInputStream(InputStream in, long expected) {
        super(in);
        this.expected = expected;
    }

    long count() {
        return count;
    }

    IOException mismatch() {
        return mismatch;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        if (n < 0) {
            // end of stream before the announced length, e.g. 7 of 10 bytes read, fails as too
            // short.
            if (count < expected) {
                throw fail(Texts.get("http.laenge.kurz", count, expected));
            }
            return n;
        }
        count += n;
        // the read that pushes the total past the announced length throws instead of handing back
        // its bytes.
        if (count > expected) {
            throw fail(Texts.get("http.laenge.lang", expected));
        }
        return n;
    }

    private IOException fail(String message) {
        IOException error = new IOException(message);
        mismatch = error;
        return error;
    }

    @Override
    public long skip(long n) throws IOException {
        throw new IOException("skip wird nicht unterstützt");
    }
}
