package de.cybelio.pruefstand.run.selection;

import java.nio.file.Path;

/** Eine Quelle der Dateiauswahl: Datei oder Ordner, und ob ein Ordner rekursiv gelesen wird. */
public record Source(Path path, boolean recursive) {
}
