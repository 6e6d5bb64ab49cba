/*
 * Sets the pdfbox.fontcache system property once per process and leaves a non-blank value that is
 * already set untouched. ensure builds a preferred directory named pdfbox beside the settings file
 * and looks up the current user. fontCacheDirectory accepts that directory only after usable has
 * created or checked it, and otherwise creates a fresh directory under java.io.tmpdir.
 */
package de.cybelio.pruefstand.analysis.pdf;

import de.cybelio.pruefstand.workspace.layout.Settings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

/**
 * Setzt das Verzeichnis des PDFBox-Schriftcaches vor dem ersten PDF-Zugriff,
 * sofern es nicht schon gesetzt ist. Bevorzugt wird ein nur für den Besitzer
 * zugängliches Verzeichnis neben den Einstellungen, sonst ein neues
 * Temp-Verzeichnis.
 */
public final class PdfBoxSetup {

    static final String FONT_CACHE = "pdfbox.fontcache";
    /**
     * Entry inside the chosen directory that removeLinkedCacheFile deletes when it is anything
     * other than a regular file.
     */
    static final String CACHE_FILE = ".pdfbox.cache";

    private static final Set<PosixFilePermission> OWNER_ONLY =
            PosixFilePermissions.fromString("rwx------");
    private static final LinkOption NOFOLLOW = LinkOption.NOFOLLOW_LINKS;

    /**
     * Read outside the lock as a fast path and checked again inside it, so only one thread picks
     * the directory; if directory creation throws, it stays false and the next call tries again.
     */
    private static volatile boolean done;

    private PdfBoxSetup() {
    }

    public static void ensure() {
        if (done) {
            return;
        }
        synchronized (PdfBoxSetup.class) {
            if (done) {
                return;
            }
            String existing = System.getProperty(FONT_CACHE);
            if (existing == null || existing.isBlank()) {
                Path dir = fontCacheDirectory(
                        preferredDirectory(Settings.defaultFile()),
                        Path.of(System.getProperty("java.io.tmpdir")),
                        currentUser());
                System.setProperty(FONT_CACHE, dir.toString());
            }
            done = true;
        }
    }

    /**
     * Needs a settings path that has a parent; for a file a/b the result is a/pdfbox.
     */
    static Path preferredDirectory(Path settingsFile) {
        return settingsFile.getParent().resolve("pdfbox");
    }

    /**
     * A failed lookup yields null, which makes usable reject the preferred directory on POSIX file
     * systems, so the temp fallback is used.
     */
    static UserPrincipal currentUser() {
        try {
            return Path.of("").getFileSystem()
                    .getUserPrincipalLookupService()
                    .lookupPrincipalByName(System.getProperty("user.name"));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static Path fontCacheDirectory(Path preferred, Path temporary, UserPrincipal expected) {
        try {
            // An exception from checking the directory or from deleting the cache entry lands in
            // the fallback below instead of failing. For example, a DirectoryNotEmptyException is
            // thrown when that entry is a non-empty directory.
            if (usable(preferred, expected)) {
                removeLinkedCacheFile(preferred);
                return preferred;
            }
        } catch (IOException | RuntimeException ignored) {
            // Fällt unten auf ein neues Temp-Verzeichnis zurück.
        }
        try {
            // Each call creates a new, uniquely named directory, and a failure here reaches the
            // caller unchecked.
            return Files.createTempDirectory(temporary, "pruefstand-pdfbox-");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean usable(Path dir, UserPrincipal expected) throws IOException {
        boolean posix = dir.getFileSystem().supportedFileAttributeViews()
                .contains("posix");
        Files.createDirectories(dir.getParent());
        // Links are not followed, so a symlink at this path counts as existing and is then
        // rejected by the directory check below.
        if (!Files.exists(dir, NOFOLLOW)) {
            try {
                if (posix) {
                    Files.createDirectory(
                            dir, PosixFilePermissions.asFileAttribute(OWNER_ONLY));
                } else {
                    Files.createDirectory(dir);
                }
            } catch (FileAlreadyExistsException concurrent) {
                // Ein paralleler Start hat das Verzeichnis angelegt.
            }
        }
        if (!Files.isDirectory(dir, NOFOLLOW)) {
            return false;
        }
        // On POSIX the directory must belong to the current user, and its permissions are
        // tightened to owner-only if they differ; other file systems only need a writable
        // directory.
        if (posix) {
            if (expected == null
                    || !expected.equals(Files.getOwner(dir, NOFOLLOW))) {
                return false;
            }
            if (!Files.getPosixFilePermissions(dir, NOFOLLOW).equals(OWNER_ONLY)) {
                Files.setPosixFilePermissions(dir, OWNER_ONLY);
            }
        }
        return Files.isWritable(dir);
    }

    private static void removeLinkedCacheFile(Path dir) throws IOException {
        Path cache = dir.resolve(CACHE_FILE);
        if (Files.exists(cache, NOFOLLOW) && !Files.isRegularFile(cache, NOFOLLOW)) {
            // Alles außer einer regulären Datei (etwa ein Symlink) wird entfernt.
            Files.delete(cache);
        }
    }
}
