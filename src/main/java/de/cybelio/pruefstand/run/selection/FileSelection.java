package de.cybelio.pruefstand.run.selection;

import de.cybelio.pruefstand.target.job.InputFile;

import java.util.List;

/**
 * Das Ergebnis der Auswahl: die Dateien und ihre Herkunft. {@code sourceIndexes.get(i)} nennt
 * für {@code files.get(i)} den 0-basierten Index der Quelle in der Quellenliste; beide Listen
 * müssen darum gleich lang sein.
 *
 * @param skipped Übersprungene Dateien oder Ordner mit Grund
 */
public record FileSelection(List<InputFile> files, List<Integer> sourceIndexes,
                            List<String> skipped) {

  public FileSelection {
    // The lists are copied so the record cannot change later. List.copyOf rejects null lists and
    // null elements.
    files = List.copyOf(files);
    sourceIndexes = List.copyOf(sourceIndexes);
    skipped = List.copyOf(skipped);
    // The check runs on the copies, so the sizes compared are the ones stored.
    if (files.size() != sourceIndexes.size()) {
      throw new IllegalArgumentException("Je Datei ist genau ein Quellindex nötig.");
    }
  }

  /** Der 0-basierte Index der Quelle von {@code files.get(fileIndex)}. */
  public int sourceIndex(int fileIndex) {
    return sourceIndexes.get(fileIndex);
  }
}
