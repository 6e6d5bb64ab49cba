package de.cybelio.pruefstand.compare.input;

import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** Liest den Bericht eines Lauf-Ordners. */
public final class RunInfoReader {

    private RunInfoReader() {
    }

    /** Die Angaben des Laufs; leer, wenn kein Bericht da ist oder er nicht lesbar ist. */
    public static Optional<RunInfo> read(Path runDir) {
        // Missing statistics or counters leave the metrics null instead of failing the read.
        return readReport(runDir).map(r -> {
            // Leistungszahlen aus der Statistik der erfolgreichen Vorgänge.
            RunReport.Stats ok = r.statistics() == null ? null : r.statistics().successful();
            return new RunInfo(
                    runDir.getFileName().toString(),
                    r.label(),
                    RunDirectory.effectiveState(runDir, r.state()),
                    r.target(),
                    r.start(),
                    r.end(),
                    r.parameters(),
                    r.counters(),
                    ok == null ? null : ok.p50(),
                    ok == null ? null : ok.p95(),
                    ok == null ? null : ok.p99(),
                    r.counters() == null ? null : r.counters().throughputPerHour(),
                    r.host());
        });
    }

    /** Der rohe Bericht eines Laufs — leer, wenn keiner da ist oder er nicht lesbar ist. */
    static Optional<RunReport> readReport(Path runDir) {
        Path file = new RunDirectory(runDir).report();
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            // Any exception while reading, and a null report, both yield empty, so callers see one
            // unreadable case.
            return Optional.ofNullable(RunFiles.readReport(file));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }
}
