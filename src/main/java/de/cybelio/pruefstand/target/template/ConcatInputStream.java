/*
 * Presents a list of body parts as one continuous stream. advance() opens the next part only when
 * the previous one is exhausted. read() drains that part, and finishCurrent() closes it before
 * moving on, so at most one part stream is open at a time. close() stops any further advancing.
 */
package de.cybelio.pruefstand.target.template;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/** Reads a sequence of {@link BodySource parts} as one stream, opening each part lazily on demand. */
final class ConcatInputStream extends InputStream {

    private final Iterator<BodySource> parts;
    private InputStream current;
    private boolean closed;

    ConcatInputStream(List<BodySource> parts) {
        this.parts = parts.iterator();
    }

    private boolean advance() throws IOException {
        while (current == null) {
            if (closed || !parts.hasNext()) {
                return false;
            }
            BodySource next = parts.next();
            // empty parts are skipped without being opened
            if (next.length() > 0) {
                current = next.open();
            }
        }
        return true;
    }

    private void finishCurrent() throws IOException {
        InputStream done = current;
        // current is cleared before closing, so if close throws, a later read moves on to the next
        // part instead of reading the closed one.
        current = null;
        done.close();
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Returns 0 for an empty request even after the end, as the InputStream contract requires
        // for a zero length.
        if (length == 0) {
            return 0;
        }
        while (advance()) {
            // A part whose length() is 0 was never opened, even if its stream would have yielded
            // bytes.
            int n = current.read(buffer, offset, length);
            if (n >= 0) {
                return n;
            }
            finishCurrent();
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (current != null) {
            finishCurrent();
        }
    }
}
