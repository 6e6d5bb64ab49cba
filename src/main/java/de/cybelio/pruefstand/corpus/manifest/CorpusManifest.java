/*
 * Holds the parsed corpus manifest as an immutable record and counts its cases per category.
 */
package de.cybelio.pruefstand.corpus.manifest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inhalt der {@code manifest.json} eines Korpus: Paket, Version und die Fälle.
 *
 * @param packageName Paketname laut Manifest, {@code ""}, wenn er fehlt
 * @param version Version laut Manifest, {@code ""}, wenn sie fehlt
 * @param cases die Fälle in Manifest-Reihenfolge
 */
public record CorpusManifest(String packageName, String version, List<ManifestCase> cases) {

    public CorpusManifest {
        // List.copyOf makes the list unmodifiable and detaches it from the caller's list. It
        // rejects a null list or null entries.
        cases = List.copyOf(cases);
    }

    /**
     * Fallzahl je Kategorie, in der Reihenfolge des ersten Auftretens; ein Fall ohne Kategorie
     * zählt als {@code sonstige}.
     */
    public Map<String, Integer> countByCategory() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ManifestCase c : cases) {
            // Null and blank both map to "sonstige" and merge with an explicit "sonstige". For
            // example, categories A, null, A give {A=2, sonstige=1}.
            String category = c.category() == null || c.category().isBlank() ? "sonstige" : c.category();
            counts.merge(category, 1, Integer::sum);
        }
        return counts;
    }
}
