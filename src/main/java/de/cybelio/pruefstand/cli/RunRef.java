/*
 * Turns a run reference from the command line into a run directory. A plain name is first looked
 * up in the workspace's runs folder. Anything else, including a plain name with no such run, is
 * read as a filesystem path. Results are absolute and normalized, and a missing directory or an
 * unusable path gives an empty Optional.
 */
package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Ein Lauf, wie er auf der Kommandozeile genannt wird: die ID eines gespeicherten Laufs im
 * Arbeitsordner oder der Pfad seines Ordners.
 */
final class RunRef {

    private RunRef() {
    }

    /** Ein bloßer Name ohne Pfadtrenner, weder {@code .} noch {@code ..} und ohne NUL. */
    static boolean isPlainName(String ref) {
        // These checks keep a name from leaving the runs folder when it is resolved there: "../x"
        // and "a/b" are rejected, so only a direct child can match.
        return ref != null && !ref.isBlank() && !ref.contains("/") && !ref.contains("\\")
                && !ref.equals(".") && !ref.equals("..") && ref.indexOf('\0') < 0;
    }

    /**
     * Der Laufordner zum Verweis: ein bloßer Name zuerst als Lauf im Arbeitsordner, sonst als Pfad;
     * leer, wenn dort kein Ordner liegt.
     */
    static Optional<RunDirectory> resolve(String ref, Workspace ws) {
        try {
            if (isPlainName(ref) && Files.isDirectory(ws.runsDir().resolve(ref))) {
                return Optional.of(new RunDirectory(ws.runsDir().resolve(ref).toAbsolutePath().normalize()));
            }
            // A relative path resolves against the working directory, so "lauf1" with no such run
            // in the workspace is tried as ./lauf1.
            Path dir = Path.of(ref).toAbsolutePath().normalize();
            return Files.isDirectory(dir) ? Optional.of(new RunDirectory(dir)) : Optional.empty();
        } catch (InvalidPathException e) {
            // An unusable path, such as one containing a NUL character on common platforms, is
            // reported as not found rather than thrown.
            return Optional.empty();
        }
    }
}
