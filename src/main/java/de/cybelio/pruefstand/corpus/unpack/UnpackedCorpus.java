package de.cybelio.pruefstand.corpus.unpack;

import de.cybelio.pruefstand.corpus.manifest.CorpusManifest;

import java.nio.file.Path;

/**
 * Entpacktes Korpus im Korpuswurzelverzeichnis.
 *
 * @param dir das Zielverzeichnis {@code <paket>-<version>/}
 * @param packageName Paketname laut Authenticity
 * @param version Version laut Authenticity
 * @param manifest Korpus-Manifest des entpackten Korpus
 * @param reused {@code true}, wenn ein passendes vorhandenes Ziel ohne Dateisystemänderung
 *     wiederverwendet wurde
 */
public record UnpackedCorpus(Path dir, String packageName, String version,
    CorpusManifest manifest, boolean reused) {
}
