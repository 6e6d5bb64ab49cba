/*
 * Streams a byte range of a file through a SeekableByteChannel positioned at the offset. The
 * remaining field counts the bytes still allowed and caps every read and skip. The stream owns the
 * channel, and close releases it.
 */
package de.cybelio.pruefstand.target.response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Liest einen Bytebereich einer Datei, etwa einen MIME-Teil der Antwort, ohne ihn zu kopieren.
 * Endet die Datei vor dem Bereich, endet auch der Strom früher.
 */
final class RangeInputStream extends InputStream {

    private final SeekableByteChannel channel;
    private long remaining;

    RangeInputStream(Path file, long offset, long length) throws IOException {
        if (offset < 0 || length < 0) {
            throw new IllegalArgumentException("offset und length dürfen nicht negativ sein");
        }
        this.channel = Files.newByteChannel(file);
        try {
            channel.position(offset);
        } catch (IOException | RuntimeException e) {
            // If positioning fails, the channel is closed before rethrowing, because no stream
            // object exists that the caller could close.
            channel.close();
            throw e;
        }
        this.remaining = length;
    }

    @Override
    public int read() throws IOException {
        // A single-byte read goes through the bulk read so the range limit applies. Masking to
        // 0..255 keeps a byte of 0xFF from reading as −1.
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        // The cast stays within int, because the value is at most len.
        ByteBuffer buffer = ByteBuffer.wrap(b, off, (int) Math.min(len, remaining));
        int n = channel.read(buffer);
        // A file shorter than the range ends the stream at its own end.
        if (n < 0) {
            remaining = 0;
            return -1;
        }
        remaining -= n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0 || remaining <= 0) {
            return 0;
        }
        long step = Math.min(n, remaining);
        // A channel may be positioned past the file end. Later reads there return −1, which ends
        // the stream.
        channel.position(channel.position() + step);
        remaining -= step;
        return step;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
