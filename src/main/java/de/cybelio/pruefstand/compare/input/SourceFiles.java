package de.cybelio.pruefstand.compare.input;

import de.cybelio.pruefstand.compare.SourceSpec;

import java.nio.file.Path;
import java.util.Map;

/** Die Dateien einer Quelle mit ihrem Wurzelordner, je Abgleichschlüssel ein Eintrag. */
public record SourceFiles(SourceSpec spec, Path root, boolean run, String sourceId, Map<String, SourceEntry> entries) {
}
