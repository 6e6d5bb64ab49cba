package de.cybelio.pruefstand.compare.input;

import de.cybelio.pruefstand.workspace.HostInfo;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.time.OffsetDateTime;

/** Die Angaben aus dem Bericht eines Laufs, die der Abgleich braucht. */
public record RunInfo(
        String id,
        String label,
        String state,
        TargetSpec target,
        OffsetDateTime start,
        OffsetDateTime end,
        RunReport.Parameters parameters,
        RunReport.Counters counters,
        Double p50,
        Double p95,
        Double p99,
        Double throughputPerHour,
        HostInfo host) {
}
