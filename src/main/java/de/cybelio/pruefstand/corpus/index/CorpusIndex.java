package de.cybelio.pruefstand.corpus.index;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

/**
 * Inhalt des Korpus-Index {@code index.json}.
 */
public record CorpusIndex(String schema, String version, LocalDate date, List<IndexPackage> packages) {

    public CorpusIndex {
        // This copy is immutable, and a null list or null element throws.
        packages = List.copyOf(packages);
    }

    /** Das erste Paket, das {@code fileName} enthält. */
    public Optional<IndexPackage> packageOf(String fileName) {
        // Names must match exactly. If several packages list the file, the earliest in index order
        // wins.
        return packages.stream()
                .filter(pack -> pack.files().stream().anyMatch(file -> file.file().equals(fileName)))
                .findFirst();
    }
}
