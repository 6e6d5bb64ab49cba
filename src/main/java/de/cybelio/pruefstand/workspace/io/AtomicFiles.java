/*
 * Writes a file by streaming the content into a temporary file beside the target and then renaming
 * that file over the target, so a reader sees either the old file or the complete new one wherever
 * the file system can rename atomically. writeString encodes text and delegates to write. write
 * fills the temporary file, closes it and then calls moveAtomically. On any failure it deletes the
 * temporary file and rethrows.
 */
package de.cybelio.pruefstand.workspace.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Schreibt Dateien über eine Tempdatei im selben Ordner und benennt sie atomar um. */
public final class AtomicFiles {

    /** Schreibt den Inhalt in den übergebenen Strom. */
    @FunctionalInterface
    public interface Content {
        void writeTo(OutputStream out) throws IOException;
    }

    private AtomicFiles() {
    }

    /** Schreibt Text als UTF-8. */
    public static void writeString(Path file, String text) throws IOException {
        write(file, out -> out.write(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Schreibt den Inhalt; ein Abbruch lässt eine vorhandene Datei unverändert. */
    public static void write(Path file, Content content) throws IOException {
        // The absolute path guarantees a parent even for a bare name such as "a.txt", whose own
        // getParent would be null.
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temporary file sits in the target's own directory so the rename stays on one file
        // system; for "daten.csv" it gets a name like "daten.csv.<random>.tmp".
        Path temp = Files.createTempFile(parent, file.getFileName() + ".", ".tmp");
        try {
            try (OutputStream raw = Files.newOutputStream(temp)) {
                // The content may close its stream; the real stream is closed here.
                content.writeTo(new FilterOutputStream(raw) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        // Forwards the whole range in one call; the inherited FilterOutputStream
                        // method would write it byte by byte.
                        out.write(b, off, len);
                    }

                    @Override
                    public void close() throws IOException {
                        // Pushes pending bytes through to raw but leaves raw open, so the
                        // try-with-resources stays the only place that closes it.
                        flush();
                    }
                });
            }
            // The move runs only after raw is closed, so every byte of the content is in the
            // temporary file before the target is replaced.
            moveAtomically(temp, file);
        } catch (IOException | RuntimeException | Error e) {
            // Runtime exceptions and errors are caught too, so a failing content callback leaves
            // no temporary file behind; the caught exception is then rethrown unchanged.
            Files.deleteIfExists(temp);
            throw e;
        }
    }

    /** Benennt atomar um und ersetzt ein vorhandenes Ziel. */
    public static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
