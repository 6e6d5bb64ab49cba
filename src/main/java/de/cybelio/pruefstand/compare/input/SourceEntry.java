package de.cybelio.pruefstand.compare.input;

import java.nio.file.Path;

/** Eine Datei einer Quelle mit relativem Pfad, Zustand und gegebenenfalls einer Meldung. */
public record SourceEntry(String relativePath, Path file, SourceEntry.State state, String message) {

    /**
     * The state of the entry filed under one match key.
     */
    public enum State {
        PRESENT,
        FAILED,
        AMBIGUOUS
    }
}
