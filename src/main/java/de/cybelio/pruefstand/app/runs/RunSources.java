/*
 * Returns the source paths listed in a run's stored run spec. Results are cached per spec file and
 * keyed on its last-modified time. A change in that time forces a re-read. Any read or format
 * failure gives an empty list and is not cached.
 */
package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.SourceSpec;
import de.cybelio.pruefstand.workspace.history.RunSummary;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Quellpfade eines Laufs aus seiner gespeicherten Laufdatei, zwischengespeichert nach der Änderungszeit der Datei.
 */
@Component
class RunSources {

    private record Cached(long modified, List<String> paths) {
    }

    /**
     * Entries are keyed by spec file path and are never removed here, only replaced.
     */
    private final Map<Path, Cached> cache = new ConcurrentHashMap<>();

    /**
     * Quellpfade; jeder Lese- oder Formatfehler ergibt eine leere Liste.
     */
    List<String> of(RunSummary run) {
        var file = new RunDirectory(run.directory()).runSpec();
        try {
            // A missing spec file makes this throw an `IOException`, which ends in the empty list.
            long modified = Files.getLastModifiedTime(file).toMillis();
            var cached = cache.get(file);
            if (cached != null && cached.modified() == modified) {
                return cached.paths();
            }
            var paths = RunFiles.readRunSpec(file).sourcesOrEmpty().stream()
                    .map(SourceSpec::path).toList();
            // The cache is filled only after a successful read. Two concurrent misses both read
            // the file, and the last `put` wins.
            cache.put(file, new Cached(modified, paths));
            return paths;
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }
}
