package de.cybelio.pruefstand.workspace.history;

import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tools.jackson.databind.JsonNode;

/**
 * Wertet die Läufe im Arbeitsbereich über ihre Berichte aus. Ein Lauf ohne
 * lesbaren Bericht gehört nicht in die Historie. Die Reihenfolge kommt von der
 * Startzeit, nicht von der Ordner-Benennung; die Konformitäts-Quote stammt aus
 * den Kennzahlen des Laufs.
 */
public final class RunHistory {

    private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.workspace.messages");

    /** Neueste zuerst; bei gleicher Startzeit entscheidet die ID. */
    private static final Comparator<RunSummary> NEWEST_FIRST =
            Comparator.comparing(RunSummary::start, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(RunSummary::id)
                    .reversed();

    private final Workspace ws;

    public RunHistory(Workspace ws) {
        this.ws = ws;
    }

    /** Alle Läufe mit lesbarem Bericht, neueste zuerst. */
    public List<RunSummary> list() {
        // With no runs directory, the history is empty rather than an error.
        Path runs = ws.runsDir();
        if (!Files.isDirectory(runs)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(runs)) {
            // Symlinked folders are skipped, and runs without a readable report drop out. Nulls
            // sort first before the reversal, so runs without a start time end up last.
            return children
                    .filter(dir -> Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS))
                    .map(RunHistory::summarize)
                    .flatMap(Optional::stream)
                    .sorted(NEWEST_FIRST)
                    .toList();
        } catch (IOException e) {
            // A listing failure gives an empty history instead of an exception.
            return List.of();
        }
    }

    /** Ein Lauf über seine ID; leer, wenn es ihn nicht gibt. */
    public Optional<RunSummary> find(String id) {
        return directory(id).flatMap(RunHistory::summarize);
    }

    /** Der Bericht eines Laufs. */
    public Optional<RunReport> report(String id) {
        return directory(id).flatMap(RunHistory::readReport);
    }

    /**
     * Die Vorgaben, mit denen der Lauf gestartet wurde; leer, wenn sie fehlen
     * oder nicht lesbar sind.
     */
    public Optional<RunSpec> spec(String id) {
        // Any read failure, unchecked ones included, yields empty.
        return directory(id).flatMap(dir -> {
            try {
                return Optional.ofNullable(
                        RunFiles.readRunSpec(new RunDirectory(dir).runSpec()));
            } catch (IOException | RuntimeException e) {
                return Optional.empty();
            }
        });
    }

    /**
     * Der nächstältere Lauf über dieselben Eingabedateien (gleiche Menge der
     * Pfade); leer, wenn es keinen gibt.
     */
    public Optional<RunSummary> previousWithSameSources(String id) {
        // This relies on list() being newest first: every candidate after the run's own entry is
        // older, or has the same start time and a smaller ID. Each such candidate's report is read
        // again.
        Optional<RunReport> own = report(id);
        if (own.isEmpty()) {
            return Optional.empty();
        }
        Set<String> paths = inputPaths(own.get());
        boolean seen = false;
        for (RunSummary candidate : list()) {
            if (seen) {
                if (report(candidate.id())
                        .map(r -> inputPaths(r).equals(paths))
                        .orElse(false)) {
                    return Optional.of(candidate);
                }
                continue;
            }
            if (candidate.id().equals(id)) {
                seen = true;
            }
        }
        return Optional.empty();
    }

    private static Set<String> inputPaths(RunReport report) {
        // Without a file list the set is empty, so two runs without files count as having the same
        // sources. Order and duplicates of paths are ignored.
        if (report.files() == null) {
            return Set.of();
        }
        return report.files().stream()
                .map(RunReport.FileEntry::path)
                .collect(Collectors.toSet());
    }

    /**
     * Löscht den Ordner eines Laufs vollständig. Ein laufender Lauf wird nicht
     * gelöscht.
     */
    public void delete(String id) throws IOException {
        // An invalid or unknown ID deletes nothing and raises no error.
        Optional<Path> dir = directory(id);
        if (dir.isEmpty()) {
            return;
        }
        Optional<RunSummary> summary = summarize(dir.get());
        // Refused both when the folder is marked active and when the report's effective state is
        // "laeuft".
        if (RunDirectory.isActive(dir.get())
                || (summary.isPresent() && "laeuft".equals(summary.get().state()))) {
            throw new IllegalStateException(MESSAGES.get("historie.loeschen.laeuft", id));
        }
        try (Stream<Path> tree = Files.walk(dir.get())) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted. Files.walk does not follow links, so a link is removed, not its target.
            for (Path p : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        } catch (UncheckedIOException e) {
            // Errors during the walk arrive as UncheckedIOException; the cause is rethrown as the
            // declared IOException.
            throw e.getCause();
        }
    }

    /**
     * Löst eine Lauf-ID zu ihrem Ordner auf. Nur direkte Unterordner des
     * Lauf-Verzeichnisses sind erlaubt; Pfadbestandteile in der ID führen zu
     * einem leeren Ergebnis.
     */
    private Optional<Path> directory(String id) {
        // Separators, "..", NUL and "." are rejected before any path is built.
        if (id == null || id.isBlank() || id.contains("/") || id.contains("\\")
                || id.contains("..") || id.indexOf('\0') >= 0 || id.equals(".")) {
            return Optional.empty();
        }
        Path runs = ws.runsDir().normalize();
        Path dir = runs.resolve(id).normalize();
        // After normalizing, the result must be a direct child of the runs directory. This also
        // catches IDs that the string checks let through but that resolve elsewhere.
        if (!runs.equals(dir.getParent())) {
            return Optional.empty();
        }
        // A symlink to a directory is not accepted as a run folder.
        return Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) ? Optional.of(dir) : Optional.empty();
    }

    private static Optional<RunReport> readReport(Path dir) {
        // Any failure, including unchecked parse errors, means no report, and the run is left out
        // of the history.
        try {
            return Optional.ofNullable(RunFiles.readReport(new RunDirectory(dir).report()));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    private static Optional<RunSummary> summarize(Path dir) {
        return readReport(dir).map(r -> {
            RunReport.Counters c = r.counters();
            // A negative jobsTotal is treated as unknown, and jobsDone is used instead. Without
            // counters, all counts are 0.
            long jobs = c == null ? 0 : (c.jobsTotal() >= 0 ? c.jobsTotal() : c.jobsDone());
            return new RunSummary(dir.getFileName().toString(),
                    r.label(),
                    r.target() == null ? null : r.target().name(),
                    r.start(),
                    r.end(),
                    c == null ? 0.0 : c.runtimeSeconds(),
                    r.files() == null ? 0 : r.files().size(),
                    jobs,
                    c == null ? 0 : c.converted(),
                    c == null ? 0 : c.failed(),
                    c == null ? 0 : c.timeouts(),
                    c == null ? 0 : c.aborted(),
                    RunDirectory.effectiveState(dir, r.state()),
                    dir,
                    c == null ? 0.0 : c.throughputPerHour(),
                    validShare(dir));
        });
    }

    /** Anteil gültiger Dateien aus den Kennzahlen; {@code null}, wenn keine vorliegen. */
    private static Double validShare(Path dir) {
        Path file = new RunDirectory(dir).keyFigures();
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // A missing file, unreadable content or an unexpected structure gives null, never an
        // exception.
        try (InputStream in = Files.newInputStream(file)) {
            JsonNode total = Mappers.json().readTree(in).path("konformitaet").path("gesamt");
            long files = total.path("dateien").asLong(0);
            // Example: dateien 40 and gueltig 30 give 0.75. If dateien is 0 or missing, or gueltig
            // is absent, the result is null.
            return files <= 0 || !total.has("gueltig")
                    ? null : (double) total.path("gueltig").asLong(0) / files;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
