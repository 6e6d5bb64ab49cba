package de.cybelio.pruefstand.app.compare;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.compare.assessment.Assessments;
import de.cybelio.pruefstand.compare.model.AssessmentSummary;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Quota;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Zugriff auf die Abgleiche: Orte, Verzeichnisse und der an den Dateibestand gekoppelte Cache der
 * Ansichten und Übersichtszeilen.
 */
@Component
class ComparisonStore {

    /** Kennung: Datum und laufende Nummer des Tages. */
    static final Pattern ID = Pattern.compile("\\d{4}-\\d{2}-\\d{2}-\\d{2,6}");

    /** Höchstzahl gecachter Ansichten. */
    private static final int VIEWS = 6;

    private static final Logger LOG = LoggerFactory.getLogger(ComparisonStore.class);

    private final WorkspaceHolder workspace;

    /**
     * Dateibestand eines Abgleichs; ändert er sich, ist die gespeicherte Ansicht verworfen.
     *
     * @param dir das Artefaktverzeichnis
     * @param resultTime Datei-Zeitstempel des Analyseergebnisses
     * @param resultSize Datei-Größe des Analyseergebnisses
     * @param assessmentTime Datei-Zeitstempel der Urteilsdatei
     * @param assessmentSize Datei-Größe der Urteilsdatei
     */
    private record Signature(Path dir, long resultTime, long resultSize, long assessmentTime, long assessmentSize) {

        /**
         * The path is part of the signature, so entries under the same id from different
         * directories never match.
         */
        static Signature of(final ComparisonDirectory dir) {
            return new Signature(
                    dir.dir(), time(dir.json()), size(dir.json()), time(dir.assessments()), size(dir.assessments()));
        }

        private static long time(final Path file) {
            try {
                return Files.getLastModifiedTime(file).toMillis();
            } catch (final IOException e) {
                // -1 marks a missing or unreadable file, so a file that appears or vanishes
                // changes the signature.
                return -1;
            }
        }

        private static long size(final Path file) {
            try {
                return Files.size(file);
            } catch (final IOException e) {
                return -1;
            }
        }
    }

    /**
     * Eine durch die aktuellen Urteile angereicherte Ansicht auf einen Abgleich.
     *
     * @param dir das Artefaktverzeichnis
     * @param stored das Analyseergebnis, wie es auf der Platte steht
     * @param current das Ergebnis mit den aktuellen Urteilen
     * @param stale Anzahl der veralteten Bewertungen
     */
    record View(ComparisonDirectory dir, ComparisonResult stored, ComparisonResult current, int stale) {

        /**
         * An index outside the file list yields empty instead of throwing.
         */
        Optional<FileEntry> file(final int index) {
            return index >= 0 && index < current.files().size()
                    ? Optional.of(current.files().get(index))
                    : Optional.empty();
        }

        Optional<Source> source(final String abbreviation) {
            return current.sources().stream()
                    .filter(s -> s.abbreviation().equals(abbreviation))
                    .findFirst();
        }

        Optional<Source> reference() {
            return current.sources().stream().filter(Source::isReference).findFirst();
        }

        /**
         * abbreviation must not be null.
         */
        Optional<SourceFile> pair(final FileEntry file, final String abbreviation) {
            return file.perSource().stream()
                    .filter(p -> abbreviation.equals(p.abbreviation()))
                    .findFirst();
        }

        AssessmentSummary assessment() {
            return current.assessment();
        }
    }

    /**
     * Zeilendaten für die Übersicht.
     *
     * @param id Kennung des Abgleichs
     * @param label Anzeigenname des Abgleichs
     * @param created Zeitpunkt der Anlage
     * @param sources kompakte Liste der beteiligten Quellen
     * @param files Anzahl der verglichenen Dateien
     * @param status Verteilung der Dateistatus
     * @param assessed Anzahl bereits bewerteter Paare
     * @param toAssess Anzahl der bewertbaren Paare
     * @param stale Anzahl veralteter Bewertungen
     * @param sizeBytes Summe der Dateigrößen über alle Quellen
     * @param state Verarbeitungsstatus des Abgleichs
     * @param message Zusatzmeldung zum Zustand
     */
    record Row(
            String id,
            String label,
            OffsetDateTime created,
            List<ComparisonDtos.SourceRef> sources,
            int files,
            Map<String, Integer> status,
            int assessed,
            int toAssess,
            int stale,
            long sizeBytes,
            String state,
            String message) {}

    /**
     * Gecachte Übersichtszeile mit der Signatur des Dateibestands, für den sie gilt.
     *
     * @param signature Datensignatur des Dateibestands
     * @param row gecachte Übersichtszeile
     */
    private record CachedRow(Signature signature, Row row) {}

    private record Cached(Signature signature, View view) {}

    /**
     * Access order makes this map least-recently-used. It is not thread-safe, so every access
     * synchronizes on it.
     */
    private final Map<String, Cached> views = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Unbounded; entries leave only through invalidate.
     */
    private final Map<String, CachedRow> rows = new ConcurrentHashMap<>();

    ComparisonStore(final WorkspaceHolder workspace) {
        this.workspace = workspace;
    }

    /**
     * Sucht einen Abgleich nach seiner Kennung.
     *
     * <p>Erlaubt sind nur Kennungen der Form <code>JJJJ-MM-TT-NNN</code>; die Pfadgrenze schließt
     * {@code ..}, absolute Pfade und Verzeichniswechsel aus. Jede Ablehnung liefert ein leeres
     * Ergebnis.</p>
     */
    Optional<ComparisonDirectory> find(final String id) {
        // The id is rejected before any path is built from it.
        if (id == null || !ID.matcher(id).matches()) {
            return Optional.empty();
        }
        final Path root = workspace.current().comparisonsDir().normalize();
        final Path dir = root.resolve(id).normalize();
        // The directory must sit directly under the root and must not be a symbolic link.
        if (!root.equals(dir.getParent()) || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        return Optional.of(new ComparisonDirectory(dir));
    }

    /** Sucht einen Abgleich oder lehnt ihn mit 404 ab. */
    ComparisonDirectory require(final String id) {
        return find(id).orElseThrow(() -> new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("abgleich.fehlt")));
    }

    /**
     * Alle Abgleiche der Arbeitssitzung, neueste oben.
     *
     * <p>Sortiert wird nach dem Datum der Kennung und danach numerisch nach der laufenden Nummer.
     * Einträge, die nicht dem Kennungsmuster entsprechen oder keine Verzeichnisse sind, fallen
     * heraus.</p>
     */
    List<ComparisonDirectory> all() {
        final Path root = workspace.current().comparisonsDir();
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(root)) {
            // The fixed-width date prefix sorts chronologically as a string. The running number
            // sorts numerically, so 10 comes after 9. Reversing puts the newest first.
            return children.filter(c -> ID.matcher(c.getFileName().toString()).matches())
                    .filter(c -> Files.isDirectory(c, LinkOption.NOFOLLOW_LINKS))
                    .sorted(Comparator.<Path, String>comparing(
                                    c -> c.getFileName().toString().substring(0, 10))
                            .thenComparingInt(c -> number(c.getFileName().toString()))
                            .reversed())
                    .map(ComparisonDirectory::new)
                    .toList();
        } catch (final IOException e) {
            // If the listing fails, the result is an empty list instead of an exception.
            return List.of();
        }
    }

    /** Die laufende Nummer hinter dem Datum einer Kennung. */
    private static int number(final String id) {
        // Skips the eleven characters of date and hyphen. The pattern allows at most six digits,
        // which fits an int.
        return Integer.parseInt(id.substring(11));
    }

    /** Die gecachte Ansicht, neu geladen, sobald Abgleich- oder Urteilsdatei sich änderten. */
    Optional<View> view(final ComparisonDirectory dir) {
        // The signature is taken before loading. If the files change during a load, the stored
        // signature is older than the data, and the next call reloads.
        final Signature signature = Signature.of(dir);
        synchronized (views) {
            final Cached cached = views.get(dir.id());
            if (cached != null && signature.equals(cached.signature())) {
                return Optional.of(cached.view());
            }
        }
        // Loading happens outside the lock so a slow read does not block other lookups. Two
        // threads may load the same view; the last put wins.
        final View loaded = load(dir);
        if (loaded == null) {
            return Optional.empty();
        }
        synchronized (views) {
            views.put(dir.id(), new Cached(signature, loaded));
            if (views.size() > VIEWS) {
                // Evicts the least recently accessed entry, keeping at most VIEWS (6) views.
                views.remove(views.keySet().iterator().next());
            }
        }
        return Optional.of(loaded);
    }

    /** Eine gelesene, fertige Ansicht — sonst abgelehnt. */
    View finished(final ComparisonDirectory dir) {
        // A result that exists but is unfinished is rejected with 409, not 404.
        return view(dir).filter(v -> v.stored().finished())
                .orElseThrow(() -> new ApiException(HttpStatus.CONFLICT, ApiTexts.get("abgleich.kein.ergebnis")));
    }

    /** Lädt die Ansicht; {@code null}, wenn die Ergebnisdatei fehlt oder nicht lesbar ist. */
    private View load(final ComparisonDirectory dir) {
        if (!Files.isRegularFile(dir.json())) {
            return null;
        }
        try {
            final ComparisonResult stored = ComparisonResult.read(dir.json());
            // Assessments stored in the result are dropped first, so only the current assessment
            // file determines the view.
            final ComparisonResult plain = stored.withoutAssessments();
            final Assessments assessments = Assessments.load(dir.dir(), plain);
            ComparisonResult current = assessments.mergeInto(plain);
            int stale = 0;
            // Summary and staleness are computed only for finished results; otherwise stale stays
            // 0.
            if (stored.finished()) {
                current = current.withAssessment(assessments.summary(plain));
                stale = assessments.staleness(plain).size();
            }
            return new View(dir, stored, current, stale);
        } catch (final IOException | RuntimeException e) {
            LOG.warn("Abgleich {} nicht lesbar: {}", dir.id(), e.getClass().getName());
            return null;
        }
    }

    /** Die aus der Ansicht abgeleitete Übersichtszeile, gecacht je Dateibestand. */
    Optional<Row> row(final ComparisonDirectory dir) {
        final Signature signature = Signature.of(dir);
        final CachedRow cached = rows.get(dir.id());
        if (cached != null && cached.signature().equals(signature)) {
            return Optional.of(cached.row());
        }
        // An unreadable comparison leaves no row cached, so the next call tries again.
        final Optional<Row> row = view(dir).map(ComparisonStore::summarize);
        row.ifPresent(r -> rows.put(dir.id(), new CachedRow(signature, r)));
        return row;
    }

    /** Fasst die Ansicht in die Form einer Übersichtszeile zusammen. */
    private static Row summarize(final View view) {
        final ComparisonResult result = view.current();
        final List<ComparisonDtos.SourceRef> sources = result.sources().stream()
                .map(s -> new ComparisonDtos.SourceRef(s.abbreviation(), s.label(), s.role(), s.kind()))
                .toList();
        int assessed = 0;
        int toAssess = 0;
        if (result.assessment() != null) {
            for (final Quota quota : result.assessment().quotas().values()) {
                assessed += quota.assessed();
                // Every quota's assessed and unassessed pairs both count towards the total to
                // assess.
                toAssess += quota.assessed() + quota.unassessed();
            }
        }
        long size = 0;
        for (final FileEntry file : result.files()) {
            for (final SourceFile pair : file.perSource()) {
                // Pairs without metrics or without a size add nothing to the total.
                if (pair.metrics() != null && pair.metrics().size() != null) {
                    size += pair.metrics().size();
                }
            }
        }
        final Map<String, Integer> status =
                result.summary() == null ? Map.of() : result.summary().status();
        return new Row(
                result.id(),
                result.label(),
                result.created(),
                sources,
                result.files().size(),
                status,
                assessed,
                toAssess,
                view.stale(),
                size,
                result.state(),
                result.message());
    }

    /** Vergisst alles, was aus dem Verzeichnis eines Abgleichs gecacht ist. */
    void invalidate(final String id) {
        synchronized (views) {
            views.remove(id);
        }
        // rows is a concurrent map and needs no lock of its own.
        rows.remove(id);
    }

    /**
     * Entfernt einen Abgleich vollständig mit allen Dateien seines Verzeichnisses.
     *
     * @throws IOException bei Löschfehlern
     */
    void delete(final ComparisonDirectory dir) throws IOException {
        final List<Path> all;
        try (Stream<Path> tree = Files.walk(dir.dir())) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            all = new ArrayList<>(tree.sorted(Comparator.reverseOrder()).toList());
        }
        for (final Path path : all) {
            Files.deleteIfExists(path);
        }
        // The caches are cleared only after every path has been deleted.
        invalidate(dir.id());
    }

    /**
     * Der Änderungszeitpunkt des Verzeichnisses in der Systemzeitzone, auf Millisekunden gekürzt;
     * {@code null}, wenn er nicht lesbar ist.
     */
    static OffsetDateTime directoryTime(final ComparisonDirectory dir) {
        try {
            // Uses the system zone, truncated to milliseconds.
            return OffsetDateTime.ofInstant(Files.getLastModifiedTime(dir.dir()).toInstant(), ZoneId.systemDefault())
                    .truncatedTo(ChronoUnit.MILLIS);
        } catch (final IOException e) {
            return null;
        }
    }

    Workspace workspace() {
        return workspace.current();
    }
}
