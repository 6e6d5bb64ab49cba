/*
 * Hashes a file with SHA-256 by streaming it in 64 KiB blocks, so even large files never sit whole
 * in memory, and returns the digest as text.
 */
package de.cybelio.pruefstand.analysis.hash;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 einer Datei, etwa als Schlüssel des Analyse-Caches und für Prüfsummenlisten. */
public final class Sha256 {

    private Sha256() {
    }

    /** SHA-256 der Datei, kleingeschrieben hexadezimal wie bei {@code sha256sum}. */
    public static String of(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime ships SHA-256.
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            // read blocks until at least one byte arrives and returns -1 at end of stream, so the
            // loop ends only at the end of the file.
            for (int read; (read = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
            }
        }
        // The 32 digest bytes become 64 hex digits, and HexFormat.of() writes them in lowercase.
        return HexFormat.of().formatHex(digest.digest());
    }
}
