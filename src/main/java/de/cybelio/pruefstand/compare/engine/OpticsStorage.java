package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;

import java.io.IOException;
import java.lang.System.Logger.Level;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves new difference images from the staging folder into the comparison
 * folder and writes the result, telling the writer whether the images are in
 * place.
 */
final class OpticsStorage {

    /**
     * How long a blocked rename is retried.
     */
    static final Duration MOVE_WAIT = Duration.ofSeconds(2);

    static final OpticsStorage DEFAULT = new OpticsStorage(
            (from, to) -> Files.move(from, to, StandardCopyOption.ATOMIC_MOVE),
            MOVE_WAIT);

    private static final System.Logger LOG = System.getLogger(OpticsStorage.class.getName());

    /**
     * The pause between attempts of a blocked rename.
     */
    private static final long RETRY_MILLIS = 100;

    /**
     * Renames a folder.
     */
    @FunctionalInterface
    interface Mover {
        void move(Path from, Path to) throws IOException;
    }

    /**
     * Writes the result; {@code newImages} is {@code false} when new
     * difference images exist but could not be put in place.
     */
    @FunctionalInterface
    interface Writer {
        void write(boolean newImages) throws IOException;
    }

    private final Mover mover;
    private final Duration moveWait;

    OpticsStorage(Mover mover, Duration moveWait) {
        this.mover = mover;
        this.moveWait = moveWait;
    }

    /**
     * Removes leftovers of earlier runs, sets the current images aside, moves
     * the staging folder into their place and writes the result. When writing
     * fails, the new images are discarded and the old ones put back;
     * otherwise the old ones are deleted.
     */
    void commit(ComparisonDirectory dir, Path staging, Writer write) throws IOException {
        // Runs before the current images are set aside, so the folder set aside by this run is not
        // deleted as a leftover.
        cleanLeftovers(dir, staging);
        Path current = dir.optics();
        // Without a real staging folder (null, or a link) there are no new images, and the current
        // ones are only replaced by nothing.
        boolean fresh = staging != null && Files.isDirectory(staging, LinkOption.NOFOLLOW_LINKS);
        Path old = null;
        if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
            // Named like a leftover, so a later run cleans it up after a crash.
            Path aside = dir.dir().resolve("optik.alt-" + Long.toUnsignedString(System.nanoTime(), 36));
            if (!moveWithRetry(current, aside)) {
                // The old images stay where they are.
                LOG.log(Level.WARNING,
                        "Alte Differenzbilder bleiben, das Ergebnis verweist auf keine: " + current);
                // Reports false only if new images existed; they stay in staging.
                write.write(!fresh);
                return;
            }
            old = aside;
        }
        boolean moved = false;
        if (fresh) {
            moved = moveWithRetry(staging, current);
            if (!moved) {
                LOG.log(Level.WARNING, "Neue Differenzbilder nicht übernommen: " + staging);
                putBack(old, current);
                // Cleared so the old images put back are not deleted at the end.
                old = null;
            }
        }
        try {
            // True when there were no new images or they are now in place.
            write.write(!fresh || moved);
        } catch (IOException | RuntimeException e) {
            // The result could not be written: undo the move.
            if (moved) {
                // The new images are deleted before the old ones go back, since both use the same
                // path.
                discard(current);
            }
            putBack(old, current);
            throw e;
        }
        // The old images are deleted only once the result is written.
        discard(old);
    }

    /**
     * Moves the old images back into place, if there are any.
     */
    private void putBack(Path old, Path current) {
        if (old != null && !moveWithRetry(old, current)) {
            LOG.log(Level.WARNING, "Alte Differenzbilder nicht wiederhergestellt: " + old);
        }
    }

    /**
     * Retries a failing rename until {@code moveWait} has passed.
     *
     * @return whether the rename succeeded.
     */
    private boolean moveWithRetry(Path from, Path to) {
        // At least one attempt is made, even with a zero wait.
        long deadline = System.nanoTime() + moveWait.toNanos();
        for (;;) {
            try {
                mover.move(from, to);
                return true;
            } catch (IOException | RuntimeException e) {
                if (System.nanoTime() >= deadline) {
                    LOG.log(Level.WARNING, "Umbenennen gescheitert: " + from + " -> " + to, e);
                    return false;
                }
                try {
                    Thread.sleep(RETRY_MILLIS);
                } catch (InterruptedException ie) {
                    // Interrupted: stop retrying and keep the flag.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    private static void cleanLeftovers(ComparisonDirectory dir, Path staging) {
        List<Path> leftovers = new ArrayList<>();
        try (DirectoryStream<Path> children = Files.newDirectoryStream(dir.dir())) {
            for (Path child : children) {
                String name = child.getFileName().toString();
                boolean ours = name.startsWith("optik.neu-") || name.startsWith("optik.alt-");
                // The staging folder of this run matches the prefixes too and must survive.
                if (ours && (staging == null || !child.getFileName().equals(staging.getFileName()))) {
                    leftovers.add(child);
                }
            }
        } catch (IOException | RuntimeException e) {
            // When the folder cannot be listed, no leftovers are removed and the commit goes on.
            LOG.log(Level.WARNING, "Reste der Optik nicht gelesen: " + dir.dir(), e);
        }
        leftovers.forEach(OpticsStorage::discard);
    }

    /**
     * Deletes a folder tree; failures are only logged.
     */
    static void discard(Path folder) {
        if (folder == null) {
            return;
        }
        try {
            deleteTree(folder);
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Ordner nicht gelöscht: " + folder, e);
        }
    }

    private static void deleteTree(Path folder) throws IOException {
        // Checked without following links; walkFileTree does not follow links by default either,
        // so a link is deleted itself and its target is left alone.
        if (!Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(folder, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException failure)
                    throws IOException {
                if (failure != null) {
                    // A directory whose contents could not be read is not deleted; discard logs
                    // the failure.
                    throw failure;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
