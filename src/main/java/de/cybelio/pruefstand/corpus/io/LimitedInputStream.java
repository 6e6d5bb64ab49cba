/*
 * Wraps a stream and counts the bytes delivered by its read methods against a fixed limit,
 * throwing LimitExceededException once more than the limit has come through. Skipping goes through
 * read so skipped bytes count too, and mark is disabled.
 */
package de.cybelio.pruefstand.corpus.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Begrenzt einen Eingabestrom hart auf eine Byte-Anzahl.
 *
 * Wird mehr gelesen als erlaubt, wirft der Strom eine
 * {@link LimitExceededException}.
 */
public final class LimitedInputStream extends FilterInputStream {

    private final long limit;
    private long left;

    public LimitedInputStream(InputStream in, long limit) {
        super(in);
        this.limit = limit;
        this.left = limit;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream (-1) is not counted, so a stream of exactly limit bytes passes.
        if (b >= 0 && --left < 0) {
            throw new LimitExceededException(limit);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // Requests at most left+1 bytes, so one extra byte is enough to detect overflow; e.g. with
        // limit 10 and left 0 it asks for 1 byte, and if that byte arrives left becomes -1 and the
        // read throws.
        int n = super.read(buffer, off, (int) Math.min(len, left + 1));
        if (n > 0 && (left -= n) < 0) {
            throw new LimitExceededException(limit);
        }
        return n;
    }

    /** Überspringen darf die Grenze nicht umgehen. */
    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        byte[] buffer = new byte[(int) Math.min(Math.max(n, 0), 8 * 1024)];
        while (skipped < n) {
            int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (read < 0) {
                break;
            }
            skipped += read;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
