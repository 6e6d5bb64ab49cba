package de.cybelio.pruefstand.figures.store;

import de.cybelio.pruefstand.figures.build.KeyFiguresBuilder;
import de.cybelio.pruefstand.figures.text.Texts;
import de.cybelio.pruefstand.workspace.format.Conditions;
import de.cybelio.pruefstand.workspace.format.KeyFigures;
import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Liest, berechnet und schreibt die {@link KeyFigures Kennzahlen} eines Laufs.
 *
 * <p>Berechnen und Schreiben laufen prozessweit je Laufverzeichnis unter einer gemeinsamen Sperre.
 */
public final class KeyFiguresStore {

    // Eine Sperre je Laufverzeichnis; Einträge werden nie entfernt, damit ein Wartender seine Sperre
    // nicht verliert.
    private static final ConcurrentMap<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    @FunctionalInterface
    private interface LockedAction {
        KeyFigures run() throws IOException;
    }

    private KeyFiguresStore() {
    }

    /**
     * Bestand sicherstellen: ist er vorhanden und zum Report passend, gibt er ihn unverändert zurück.
     * Sonst wird er neu gebaut; Bedingungen und Auswertung einer früheren Datei bleiben dabei erhalten.
     *
     * @throws IllegalStateException wenn der Lauf noch läuft
     */
    public static KeyFigures ensure(RunDirectory dir) throws IOException {
        return locked(dir, () -> ensureLocked(dir));
    }

    /** Bestand lesen; {@link Optional#empty() leer}, solange er nicht existiert. */
    public static Optional<KeyFigures> read(RunDirectory dir) throws IOException {
        if (!Files.exists(dir.keyFigures())) {
            return Optional.empty();
        }
        return Optional.of(RunFiles.readKeyFigures(dir.keyFigures()));
    }

    /**
     * Bedingungen ganz ersetzen — {@code null} löscht alle. Ungültige Bedingungen werden als
     * {@link InvalidConditionsException} abgewiesen.
     */
    public static KeyFigures updateConditions(RunDirectory dir, Map<String, String> conditions)
            throws IOException {
        // Validation runs before the lock is taken, so invalid input never waits for it.
        List<Conditions.Problem> problems = Conditions.validate(conditions);
        if (!problems.isEmpty()) {
            throw new InvalidConditionsException(problems);
        }
        // Copied before locking, so changes the caller makes during the wait are not written. Null
        // becomes an empty map, which clears all conditions.
        Map<String, String> copy = conditions == null ? Map.of() : new LinkedHashMap<>(conditions);
        // Ensure and write happen under one lock, so concurrent updates cannot overwrite each
        // other's changes.
        return locked(dir, () -> write(dir, ensureLocked(dir).withConditions(copy)));
    }

    /** Auswertung ersetzen und ablegen. */
    public static KeyFigures updateConformance(RunDirectory dir, KeyFigures.Conformance conformance)
            throws IOException {
        return locked(dir, () -> write(dir, ensureLocked(dir).withConformance(conformance)));
    }

    private static KeyFigures locked(RunDirectory dir, LockedAction action) throws IOException {
        ReentrantLock lock = lockFor(dir);
        lock.lock();
        try {
            return action.run();
        } finally {
            lock.unlock();
        }
    }

    static ReentrantLock lockFor(RunDirectory dir) {
        // The key is the absolute, normalized path, so different spellings of one directory share
        // a lock. The map is static, so locking only holds within this process.
        return LOCKS.computeIfAbsent(dir.dir().toAbsolutePath().normalize(), k -> new ReentrantLock());
    }

    private static KeyFigures ensureLocked(RunDirectory dir) throws IOException {
        // While a run is active, ensure and both updates are refused.
        if (RunDirectory.isActive(dir.dir())) {
            throw new IllegalStateException(Texts.get("lauf.laeuft", dir.id()));
        }
        KeyFigures existing = readOrNull(dir);
        if (existing != null && upToDate(dir, existing)) {
            return existing;
        }
        KeyFigures built = KeyFiguresBuilder.build(dir);
        if (existing != null) {
            // Bedingungen und Auswertung der früheren Datei überleben die Neuberechnung.
            if (existing.conditions() != null) {
                built = built.withConditions(existing.conditions());
            }
            // Conformance is carried over as it is, even when null. Conditions are kept only when
            // not null.
            built = built.withConformance(existing.conformance());
        }
        return write(dir, built);
    }

    private static KeyFigures readOrNull(RunDirectory dir) {
        try {
            return read(dir).orElse(null);
        } catch (IOException e) {
            // A file that cannot be read counts as missing, so its conditions and conformance are
            // not carried over.
            return null; // kaputte Datei wird neu gebaut — rekonstruierbar
        }
    }

    /** Passt der Bestand zum aktuellen Report (State + Ende)? Ohne lesbaren Report: ja. */
    private static boolean upToDate(RunDirectory dir, KeyFigures existing) {
        RunReport report;
        try {
            report = RunFiles.readReport(dir.report());
        } catch (IOException e) {
            // If the report cannot be read, the existing data is kept rather than rebuilt.
            return true;
        }
        if (report == null || existing.origin() == null) {
            // A report combined with existing data that has no origin forces a rebuild.
            return report == null; // ohne Report gilt der Bestand als aktuell
        }
        String state = RunDirectory.effectiveState(dir.dir(), report.state());
        return Objects.equals(state, existing.origin().state())
                && sameInstant(report.end(), existing.origin().end());
    }

    private static boolean sameInstant(OffsetDateTime a, OffsetDateTime b) {
        // Compares instants, not offsets: 12:00+02:00 equals 10:00Z. Two nulls also count as
        // equal.
        return a == null ? b == null : b != null && a.isEqual(b);
    }

    private static KeyFigures write(RunDirectory dir, KeyFigures figures) throws IOException {
        RunFiles.writeKeyFigures(dir.keyFigures(), figures);
        return figures;
    }
}
