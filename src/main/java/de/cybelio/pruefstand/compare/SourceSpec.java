package de.cybelio.pruefstand.compare;

import java.nio.file.Path;

/** Eine Quelle: ihr Pfad und ob Unterordner einbezogen werden. */
public record SourceSpec(Path path, boolean subfolders) {}
