package de.cybelio.pruefstand.run.selection;

import de.cybelio.pruefstand.workspace.format.FieldsPerFileSpec;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Zusammenfassung der gelesenen Eintragsdatei.
 *
 * <ul>
 *   <li>{@code filesWithEntry} und {@code files}: wie viele der gewählten Dateien einen Eintrag
 *       bekommen haben.</li>
 *   <li>{@code entries}: die Anzahl der Einträge in der Eintragsdatei.</li>
 *   <li>{@code sha256}: der Byte-Hash der Eintragsdatei.</li>
 * </ul>
 */
public record FileDetailsSummary(FieldsPerFileSpec spec, String sha256,
                                 int filesWithEntry, int files, int entries) {

  public FileDetailsSummary {
    // Only spec and sha256 are required. The counts are taken as given.
    Objects.requireNonNull(spec, "spec");
    Objects.requireNonNull(sha256, "sha256");
  }

  /** Der Name der Eintragsdatei ohne ihren Ort. */
  public String fileName() {
    try {
      // "/data/x.json" gives "x.json". A path with no file name part, such as a filesystem root,
      // returns the stored string.
      Path name = Path.of(spec.file()).getFileName();
      return name == null ? spec.file() : name.toString();
    } catch (InvalidPathException e) {
      return spec.file();   // Ungültiger Pfad: der Name bleibt unverändert
    }
  }
}
