package de.cybelio.pruefstand.run.record;

import java.time.OffsetDateTime;

/**
 * Eine Zeile aus dem laufenden Ablaufprotokoll.
 */
public record LogLine(OffsetDateTime time, String text) {
}
