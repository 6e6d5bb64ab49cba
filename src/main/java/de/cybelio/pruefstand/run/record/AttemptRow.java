package de.cybelio.pruefstand.run.record;

import de.cybelio.pruefstand.target.exec.AttemptStatus;

import java.time.OffsetDateTime;

/**
 * Eine Zeile der kompakten CSV-Protokolldatei, also ein Versuch eines
 * Auftrags.
 *
 * @param job       Auftragsnummer
 * @param worker    Arbeitspfad
 * @param files     durch {@code |} getrennte Pfade aller Eingangsdateien
 *                  des Auftrags
 * @param seconds   Dauer des Versuchs in Sekunden
 * @param stepDurations
 *                  die Dauer je Schritt, {@code schritt=Sekunden}, durch
 *                  {@code |} getrennt in Ablaufreihenfolge
 * @param polls     Statusabfragen des Versuchs
 * @param resultFile
 *                  der relative Pfad des gespeicherten Ergebnisses oder
 *                  Fehlerberichts, sobald einer gespeichert wurde, sonst leer
 */
public record AttemptRow(long job, int worker, String files, int attempt, OffsetDateTime start,
                  double seconds, AttemptStatus status, int httpStatus, String message,
                  long bytesSent, long bytesReceived, String stepDurations, int polls,
                  String resultFile) {
}
