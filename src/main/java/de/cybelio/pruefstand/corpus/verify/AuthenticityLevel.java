package de.cybelio.pruefstand.corpus.verify;

/** Grundlage des Echtheitsnachweises, stärkste bis schwächste. */
public enum AuthenticityLevel {
  /** Index mit gültiger Sigstore-Signatur. */
  SIGNED_INDEX,
  /** Index ohne Signatur. */
  INDEX,
  /** Begleitende Prüfsummendatei. */
  CHECKSUM_FILE,
  /** Prüfsumme von Hand bestätigt. */
  CONFIRMED,
  /** Keine Quelle: kein Index, keine Prüfsumme, keine Bestätigung. */
  NONE
}
