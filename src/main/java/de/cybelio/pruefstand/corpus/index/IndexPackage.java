/*
 * Package entry whose file list is copied into an unmodifiable list at construction.
 */
package de.cybelio.pruefstand.corpus.index;

import java.util.List;

/** Ein Paket des Index. */
public record IndexPackage(String name, String version, Integer cases, Long bytes,
        String fingerprint, List<IndexFile> files) {

    public IndexPackage {
        files = List.copyOf(files);
    }
}
