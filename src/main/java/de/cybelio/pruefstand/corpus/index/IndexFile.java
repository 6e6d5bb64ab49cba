package de.cybelio.pruefstand.corpus.index;

/** Ein Dateieintrag eines Pakets. */
public record IndexFile(String file, long bytes, String sha256) {
}
