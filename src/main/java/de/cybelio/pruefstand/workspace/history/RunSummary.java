package de.cybelio.pruefstand.workspace.history;

import java.nio.file.Path;
import java.time.OffsetDateTime;

/**
 * Eine Zeile der Lauf-Historie.
 *
 * @param id         Name des Lauf-Ordners
 * @param label      Lauf-Beschriftung, sofern vergeben
 * @param state      Lauf-Status, z. B. {@code laeuft}
 * @param directory  Lauf-Ordner
 */
public record RunSummary(
        String id,
        String label,
        String target,
        OffsetDateTime start,
        OffsetDateTime end,
        double durationSeconds,
        int files,
        long jobs,
        long converted,
        long errors,
        long timeouts,
        long aborted,
        String state,
        Path directory,
        double throughputPerHour,
        /** Anteil gültiger Dateien am Ganzen (0…1), aus den fertigen Kennzahlen; sonst {@code null}. */
        Double validShare) {
}
