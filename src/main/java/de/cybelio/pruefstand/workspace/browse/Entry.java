package de.cybelio.pruefstand.workspace.browse;

import java.nio.file.Path;
import java.time.Instant;

/**
 * Ein Eintrag im Dateiauswahl-Panel (ein Ordner oder eine Datei).
 *
 * @param name       Anzeigename
 * @param path       Pfad des Eintrags
 * @param directory  {@code true} für einen Ordner
 * @param extension  Endung ohne Punkt, kleingeschrieben (leer für Ordner)
 * @param size       Größe in Byte (0 für Ordner)
 * @param modified   Zeitpunkt der letzten Änderung
 */
public record Entry(String name, Path path, boolean directory, String extension, long size, Instant modified) {
}
