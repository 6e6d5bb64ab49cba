package de.cybelio.pruefstand.target.template;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * A template body that can be opened any number of times, each time from the beginning.
 * Opening never buffers a file completely: base64 parts stream-encode the underlying file
 * chunkwise, keeping only one chunk in memory.
 */
public interface BodySource {

    long length();

    InputStream open() throws IOException;

    /** Reports the structure of the body to the given description. */
    default void describe(Description description) {
        // By default the whole body is reported as one non-Base64 file of length() bytes.
        description.file(length(), false);
    }

    /** Receives the body structure: text parts as bytes, file parts only by size. */
    interface Description {
        void text(byte[] utf8);

        void file(long bytes, boolean base64);
    }

    static BodySource ofBytes(byte[] bytes) {
        // The copy keeps later changes to the caller's array out of the body; describe hands out a
        // further copy.
        byte[] copy = bytes.clone();
        return new BodySource() {
            @Override
            public long length() {
                return copy.length;
            }

            @Override
            public InputStream open() {
                return new ByteArrayInputStream(copy);
            }

            @Override
            public void describe(Description description) {
                description.text(copy.clone());
            }
        };
    }

    static BodySource ofFile(Path path, long size) {
        return new BodySource() {
            @Override
            public long length() {
                return size;
            }

            @Override
            public InputStream open() throws IOException {
                return Files.newInputStream(path);
            }
        };
    }

    static BodySource ofBase64File(Path path, long size) {
        return new BodySource() {
            @Override
            public long length() {
                // Padded encoded length is 4 characters per started 3-byte group; 10 bytes give 4
                // * 4 = 16, 0 bytes give 0. This must match what the encoding stream emits,
                // because concat sums these lengths.
                return 4 * ((size + 2) / 3);
            }

            @Override
            public InputStream open() throws IOException {
                return new Base64EncodingInputStream(Files.newInputStream(path));
            }

            @Override
            public void describe(Description description) {
                // Reports the raw file size, not the encoded length.
                description.file(size, true);
            }
        };
    }

    static BodySource concat(List<BodySource> parts) {
        var copy = List.copyOf(parts);
        // The total is computed once from the given sizes; the files are not measured again when
        // opened.
        long total = copy.stream().mapToLong(BodySource::length).sum();
        return new BodySource() {
            @Override
            public long length() {
                return total;
            }

            @Override
            public InputStream open() {
                return new ConcatInputStream(copy);
            }

            @Override
            public void describe(Description description) {
                copy.forEach(part -> part.describe(description));
            }
        };
    }
}
