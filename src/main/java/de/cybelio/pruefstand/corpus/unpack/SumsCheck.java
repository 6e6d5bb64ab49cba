package de.cybelio.pruefstand.corpus.unpack;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.text.Texts;

import java.nio.file.Path;

/**
 * Abgleich der mitgelieferten {@code SHA256SUMS} im entpackten Korpus gegen die beim Entpacken
 * von {@link ZipExtractor} {@linkplain ZipExtractor#fileHashes gesammelten} SHA-256-Werte.
 */
final class SumsCheck {

  /** Name der mitgelieferten Prüfsummendatei. */
  static final String FILE = "SHA256SUMS";

  private SumsCheck() {
  }

  /**
   * Gleicht {@link #FILE} gegen die gesammelten Prüfsummen ab: jeder Eintrag (ein führendes
   * {@code ./} wird entfernt) muss eine entpackte Datei treffen und mit deren SHA-256
   * übereinstimmen; jede entpackte Datei außer {@link #FILE} selbst muss aufgeführt sein.
   *
   * @throws CorpusException {@link CorpusException.Reason#LAYOUT LAYOUT}: fehlende
   *     Prüfsummendatei, aufgeführte, aber nicht entpackte Datei, nicht aufgeführte Datei
   * @throws CorpusException {@link CorpusException.Reason#CHECKSUM_MISMATCH
   *     CHECKSUM_MISMATCH} bei abweichender Prüfsumme
   */
  static void verify(Path dir, java.util.Map<String, String> actual)
      throws CorpusException, java.io.IOException {
    // SHA256SUMS must itself be among the extracted files, because it is read from the folder
    // below.
    if (!actual.containsKey(FILE)) {
      throw new CorpusException(CorpusException.Reason.LAYOUT,
          Texts.get("entpacken.summen.fehlt"));
    }
    java.util.Map<String, String> listed;
    try (java.io.InputStream in = java.nio.file.Files.newInputStream(dir.resolve(FILE))) {
      listed = de.cybelio.pruefstand.corpus.index.ChecksumFile.read(in, FILE);
    }
    for (java.util.Map.Entry<String, String> e : listed.entrySet()) {
      // "./data/a.json" is looked up as "data/a.json".
      String name = e.getKey().startsWith("./") ? e.getKey().substring(2) : e.getKey();
      String found = actual.get(name);
      if (found == null
          // eine Zeile für die Prüfsummendatei selbst ist nicht zulässig
          || name.equals(FILE)) {
        throw new CorpusException(CorpusException.Reason.LAYOUT,
            Texts.get("entpacken.summen.datei.fehlt", name));
      }
      // Hashes are compared as exact strings, so the case of the listed hash must match the
      // computed value.
      if (!found.equals(e.getValue())) {
        throw new CorpusException(CorpusException.Reason.CHECKSUM_MISMATCH,
            Texts.get("entpacken.summen.abweichung", name));
      }
    }
    for (String name : actual.keySet()) {
      // Both spellings are accepted here, so every extracted file except SHA256SUMS needs a line
      // in one of the two forms.
      if (!name.equals(FILE) && !listed.containsKey(name) && !listed.containsKey("./" + name)) {
        // entpackte Datei, die in der Prüfsummendatei fehlt
        throw new CorpusException(CorpusException.Reason.LAYOUT,
            Texts.get("entpacken.summen.unbekannt", name));
      }
    }
  }
}
