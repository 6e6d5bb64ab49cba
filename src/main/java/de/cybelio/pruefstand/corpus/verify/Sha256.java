/*
 * Computes SHA-256 digests: newDigest supplies a fresh MessageDigest, and hex streams a file
 * through one to produce a lowercase hex string.
 */
package de.cybelio.pruefstand.corpus.verify;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 für Paketdateien und Prüfsummen. */
public final class Sha256 {

    private Sha256() {}

    /** Ein neuer SHA-256-Digest; jede Java-Laufzeit führt den Algorithmus. */
    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected. It is
            // rethrown unchecked so callers need no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256 einer Datei, kleingeschrieben hexadezimal. */
    public static String hex(Path file) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            // Draining into the null stream pushes every byte through the DigestInputStream. The
            // digest is read only after the try block has closed the file.
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
