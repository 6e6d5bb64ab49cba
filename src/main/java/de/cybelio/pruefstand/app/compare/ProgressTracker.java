package de.cybelio.pruefstand.app.compare;

import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.compare.engine.ComparisonObserver;
import de.cybelio.pruefstand.compare.engine.ComparisonPhase;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.DifferenceEntry;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.SourceFile;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Verdichtet die fortlaufende Analyse, die die fachliche Engine über ihre Rückruf-Schnittstelle
 * meldet, zu einem {@link ComparisonDtos.Stand} für die Oberfläche.
 *
 * <p>Die Zeitquelle wird von außen übergeben, damit die Restzeitschätzung prüfbar bleibt.</p>
 *
 * <ul>
 *   <li>Jede verglichene Datei zählt in ihrer Status-Gruppe; nicht identische Dateien kommen in die
 *       Liste der jüngsten Fälle.</li>
 *   <li>Ein Phasenwechsel setzt die Zeitmessung für die Restzeit zurück.</li>
 * </ul>
 */
final class ProgressTracker implements ComparisonObserver {

  /** Geordnete Status-Gruppen — Voreintrag, damit leere Gruppen sichtbar bleiben. */
  static final List<String> STATUSES = List.of(
      "identisch", "gleichwertig", "unvollstaendig", "abweichend", "nicht_auswertbar");

  /** Wie viele jüngste abweichende Reihen mitgeführt werden. */
  static final int NEWEST = 5;

  /**
   * Kleinster Anteil am Gesamtumfang, ab dem die Restzeit auch vor Ablauf von {@link #MIN_SECONDS}
   * geschätzt wird.
   */
  private static final double MIN_FRACTION = 0.05;

  /** Laufzeit, ab der die Schätzung auch bei kleinem Anteil erscheint. */
  private static final long MIN_SECONDS = 10;

  /** Wohin jeder neue Stand geht. */
  private final Consumer<ComparisonDtos.Stand> sink;

  /** Zeitquelle; austauschbar, damit die Zeitrechnung prüfbar bleibt. */
  private final LongSupplier nanoTime;

  /** Beginn der gegenwärtigen Phase, in Nanosekunden. */
  private long start;

  /** Gegenwärtige Phase; mit der Analyse wird gearbeitet, bis die Engine etwas anderes meldet. */
  private ComparisonPhase phase = ComparisonPhase.ANALYSIS;

  /** Fortlaufende Zählung je Status. */
  private final Map<String, Integer> status = new LinkedHashMap<>();

  /** Jüngste abweichende Fälle, alt zuerst. */
  private final Deque<ComparisonDtos.Newest> newest = new ArrayDeque<>();

  /** Fortschritt innerhalb der gegenwärtigen Phase. */
  private int done;

  /** Umfang der gegenwärtigen Phase. */
  private int total;

  /** Gemeldeter Fehler. */
  private String failure;

  /**
   * Erzeugt den Verfolger; die Zeitmessung beginnt mit dem aktuellen Wert von {@code nanoTime}.
   */
  ProgressTracker(Consumer<ComparisonDtos.Stand> sink, LongSupplier nanoTime) {
    this.sink = sink;
    this.nanoTime = nanoTime;
    this.start = nanoTime.getAsLong();
    // Every group starts at zero so empty groups still appear in each snapshot, in the order of
    // STATUSES; statuses outside that list are appended later by merge.
    STATUSES.forEach(s -> status.put(s, 0));
  }

  /** Der laufende Stand, ohne ihn weiterzugeben. */
  synchronized ComparisonDtos.Stand running() {
    return snapshot("laeuft", null, false);
  }

  @Override
  public synchronized void fileCompared(int index, FileEntry entry) {
    status.merge(entry.status(), 1, Integer::sum);
    if (!"identisch".equals(entry.status())) {
      newest.addLast(new ComparisonDtos.Newest(index, entry.path(), entry.status(), difference(entry)));
      // Keeps only the NEWEST latest non-identical files: the sixth entry drops the oldest, so the
      // list always runs oldest to newest.
      while (newest.size() > NEWEST) {
        newest.removeFirst();
      }
    }
  }

  @Override
  public void progress(int done, int total) {
    progress(ComparisonPhase.ANALYSIS, done, total);
  }

  @Override
  public void progress(ComparisonPhase phase, int done, int total) {
    ComparisonDtos.Stand stand;
    synchronized (this) {
      // A phase change restarts the clock so the estimate uses only the pace of the current phase;
      // reporting the same phase again keeps the start.
      if (phase != this.phase) {
        this.phase = phase;
        this.start = nanoTime.getAsLong();
      }
      this.done = done;
      this.total = total;
      stand = snapshot("laeuft", null, false);
    }
    // The sink is called outside the lock, so a slow consumer never blocks further callbacks; it
    // receives the snapshot built under the lock.
    sink.accept(stand);
  }

  @Override
  public synchronized void failed(String message) {
    this.failure = message;
  }

  /** Die gemeldete Fehlerkette, falls die Engine selbst ein Problem gemeldet hat. */
  synchronized String failure() {
    return failure;
  }

  /** Der Schlussstand nach Abschluss des Laufs. */
  synchronized ComparisonDtos.Stand finalStand(ComparisonResult result) {
    if (result.finished()) {
      // In der Optik-Phase bleibt deren Umfang stehen; sonst zählen die Dateien des Ergebnisses.
      if (phase == ComparisonPhase.OPTICS) {
        // Optics keeps its own scope and is shown as fully done.
        done = total;
      } else {
        done = total = result.files().size();
      }
    }
    return snapshot(result.state(), null, true);
  }

  /** Der Schlussstand bei einem unerwarteten Fehler. */
  synchronized ComparisonDtos.Stand failedStand(String message) {
    return snapshot("fehler", message, true);
  }

  private ComparisonDtos.Stand snapshot(String state, String message, boolean complete) {
    // Final snapshots never carry a remaining-time estimate.
    Long remaining = complete ? null : remainingSeconds();
    return new ComparisonDtos.Stand(state, phase.id(), done, total,
        Collections.unmodifiableMap(new LinkedHashMap<>(status)),
        List.copyOf(newest), remaining, message, complete);
  }

  /**
   * Schätzt die Restzeit in Sekunden aus dem Verhältnis von erledigtem Anteil und vergangener Zeit;
   * {@code null}, solange weder der Mindestanteil noch die Mindestlaufzeit erreicht ist.
   */
  private Long remainingSeconds() {
    // No estimate before any progress, with an unknown scope, or once the phase is done; this also
    // prevents a division by zero.
    if (done <= 0 || total <= 0 || done >= total) {
      return null;
    }
    double seconds = (nanoTime.getAsLong() - start) / 1_000_000_000d;
    // Example: 3 of 100 done after 4 s gives null; the same count after 12 s gives an estimate.
    if ((double) done / total < MIN_FRACTION && seconds < MIN_SECONDS) {
      return null;
    }
    // Linear extrapolation: 20 of 100 done in 30 s gives 30 × 80 / 20 = 120 s.
    return Math.round(seconds * (total - done) / done);
  }

  /** Erläuternder Eintrag der Datei, sofern einer vorliegt. */
  private static String difference(FileEntry entry) {
    // Returns the first difference text of the first source that has one; differences win over
    // messages, and a missing source is the last fallback.
    for (SourceFile pair : entry.perSource()) {
      for (DifferenceEntry d : pair.differences()) {
        return d.text();
      }
    }
    for (SourceFile pair : entry.perSource()) {
      if (pair.message() != null && !pair.message().isBlank()) {
        return pair.message();
      }
    }
    for (SourceFile pair : entry.perSource()) {
      if ("fehlt".equals(pair.state())) {
        return ApiTexts.get("abgleich.stand.fehlt", pair.abbreviation());
      }
    }
    return null;
  }
}
