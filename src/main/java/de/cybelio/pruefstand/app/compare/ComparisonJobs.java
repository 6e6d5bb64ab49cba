package de.cybelio.pruefstand.app.compare;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.ResponseRedactor;
import de.cybelio.pruefstand.app.status.ActiveRunSource;
import de.cybelio.pruefstand.app.status.BackgroundWork;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.compare.ComparisonSpec;
import de.cybelio.pruefstand.compare.engine.ComparisonEngine;
import de.cybelio.pruefstand.compare.engine.ComparisonObserver;
import de.cybelio.pruefstand.compare.input.ComparisonSources;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

/**
 * Der eine Abgleich, der gerade rechnet: sein Lauf in einem eigenen Thread und
 * sein Stand als Feed.
 */
@Component
class ComparisonJobs implements DisposableBean, BackgroundWork {

  private static final Logger LOG = LoggerFactory.getLogger(ComparisonJobs.class);

  /** Wie lange das Herunterfahren auf den Lauf wartet, etwas länger als die Engine selbst. */
  static final Duration CLOSE_WAIT = ComparisonEngine.SHUTDOWN_WAIT.plusSeconds(5);

  /** Der Rechenlauf eines Abgleichs, austauschbar eingesetzt. */
  @FunctionalInterface
  interface Engine {
    /**
     * The cancel flag is set from abort and destroy. A result whose finished() is false gets no
     * reports.
     */
    ComparisonResult run(Workspace ws, ComparisonSpec spec, ComparisonDirectory dir,
        ComparisonObserver observer, AtomicBoolean cancel) throws IOException;
  }

  /** Der gerade rechnende Abgleich: sein Schlüssel, sein Stand und sein Abbruch. */
  static final class Job {
    final String id;
    final AtomicBoolean cancel = new AtomicBoolean();
    final StandFeed feed;
    final ComparisonStore.Row info;
    /**
     * The launching thread assigns this after start returns. It is volatile because destroy reads
     * it outside the lock.
     */
    volatile Thread thread;
    /**
     * The worker writes this without the lock. Volatile makes the change visible to the
     * synchronized readers and to destroy.
     */
    volatile boolean finished;

    Job(String id, StandFeed feed, ComparisonStore.Row info) {
      this.id = id;
      this.feed = feed;
      this.info = info;
    }
  }

  private final WorkspaceHolder workspace;
  private final ActiveRunSource runs;
  private final ComparisonStore store;
  private final ComparisonReports reports;
  private final PreviewCache previews;
  private final ResponseRedactor redactor;
  private final JsonMapper mapper;
  private final Engine engine;

  /** Die Kennungen der Abgleiche, die gerade gelöscht werden. */
  private final Set<String> deleting = new HashSet<>();

  /** Der laufende oder zuletzt gestartete Abgleich. */
  private Job current;

  /** Verdrahtet den echten Rechenlauf. */
  @Autowired
  ComparisonJobs(WorkspaceHolder workspace, ActiveRunSource runs, ComparisonStore store,
      ComparisonReports reports, PreviewCache previews, ResponseRedactor redactor, JsonMapper mapper) {
    // Each run gets a fresh ComparisonEngine over the workspace passed in.
    this(workspace, runs, store, reports, previews, redactor, mapper,
        (ws, spec, dir, observer, cancel) -> new ComparisonEngine(ws).run(spec, dir, observer, cancel));
  }

  /** Mit eingesetztem Rechenlauf. */
  ComparisonJobs(WorkspaceHolder workspace, ActiveRunSource runs, ComparisonStore store,
      ComparisonReports reports, PreviewCache previews, ResponseRedactor redactor, JsonMapper mapper,
      Engine engine) {
    this.workspace = workspace;
    this.runs = runs;
    this.store = store;
    this.reports = reports;
    this.previews = previews;
    this.redactor = redactor;
    this.mapper = mapper;
    this.engine = engine;
  }

  /** Stößt den Abgleich mit einem frischen Ordner an. */
  ComparisonDtos.Started start(ComparisonSpec spec) throws IOException {
    return launch(spec, null);
  }

  /** Stößt einen vorhandenen Abgleich noch einmal an, am selben Platz. */
  ComparisonDtos.Started restart(ComparisonDirectory dir, ComparisonSpec spec) throws IOException {
    return launch(spec, dir);
  }

  /** Stößt den Abgleich in einem eigenen Thread an; es läuft höchstens einer zugleich. */
  private synchronized ComparisonDtos.Started launch(ComparisonSpec spec, ComparisonDirectory existing)
      throws IOException {
    // A finished job stays in current so find can still serve its stand. Only an unfinished one
    // blocks a new launch.
    if (current != null && !current.finished) {
      throw new ApiException(HttpStatus.CONFLICT, ApiTexts.get("abgleich.laeuft.schon"));
    }
    // A fresh directory has a new id, so only a reused one needs the busy check, which also covers
    // deletion and activity this service does not track.
    if (existing != null) {
      requireIdle(existing);
    }
    Workspace ws = workspace.current();
    ComparisonDirectory dir = existing != null ? existing
        : ws.createComparisonDirectory(LocalDate.now());
    // Reports whether a run was active when the comparison started; it does not block the start.
    boolean duringRun = runs.currentRunId() != null;
    // Previews of a restarted directory are dropped before its contents change.
    previews.evict(dir.id());
    // Tracker und Feed verweisen aufeinander; der Feed wird daher erst nach dem
    // Tracker gesetzt.
    final StandFeed[] feed = new StandFeed[1];
    ProgressTracker tracker = new ProgressTracker(stand -> feed[0].publish(stand), System::nanoTime);
    feed[0] = new StandFeed(tracker.running(), stand -> mapper.writeValueAsString(stand));
    Job job = new Job(dir.id(), feed[0], info(dir, spec));
    // Set before the thread starts, so active() is already true and a second launch gets CONFLICT.
    current = job;
    // As a daemon the thread never holds the JVM open; destroy waits at most CLOSE_WAIT for it.
    job.thread = Thread.ofPlatform().name("abgleich-" + dir.id()).daemon()
        .start(() -> execute(job, ws, spec, dir, tracker));
    return new ComparisonDtos.Started(dir.id(), duringRun);
  }

  private void execute(Job job, Workspace ws, ComparisonSpec spec, ComparisonDirectory dir,
      ProgressTracker tracker) {
    // Gilt, falls der Lauf unerwartet endet.
    ComparisonDtos.Stand last = tracker.failedStand(ApiTexts.get("intern.fehler"));
    try {
      ComparisonResult result = engine.run(ws, spec, dir, tracker, job.cancel);
      // Reports nur bei einem abgeschlossenen Abgleich.
      if (result.finished()) {
        // writeReports swallows its own failures, so finalStand is still reached.
        writeReports(dir);
      }
      last = tracker.finalStand(result);
    } catch (java.io.IOException | RuntimeException e) {
      // Im Protokoll nur die Klasse, die Meldung mag Pfade tragen; der Nutzer
      // erhält die bereinigte Fehlerkette über den Stand.
      LOG.warn("Abgleich {} gescheitert: {}", dir.id(), e.getClass().getName());
      // A failure recorded by the tracker wins over the exception chain. Either way the text is
      // redacted before it reaches the stand.
      String failure = tracker.failure() != null ? tracker.failure() : ErrorChain.of(e);
      last = tracker.failedStand(redactor.text(failure));
    } finally {
      // The order is: drop the cached row and previews, publish the last stand, then mark
      // finished. Each finally keeps the later steps running if an earlier one throws, so active()
      // stays true until the final stand has been sent.
      try {
        try {
          store.invalidate(dir.id());
          previews.evict(dir.id());
        } finally {
          // Die letzte Meldung geht auch dann hinaus, wenn das Aufräumen scheitert.
          job.feed.publish(last);
        }
      } finally {
        job.finished = true;
      }
    }
  }

  /** Schreibt die Reports; ein Fehler hier lässt den Abgleich dennoch als fertig gelten. */
  private void writeReports(ComparisonDirectory dir) {
    try {
      reports.write(dir);
    } catch (java.io.IOException | RuntimeException e) {
      // Das Protokoll nennt keine Pfade des Arbeitsordners.
      LOG.warn("Reports des Abgleichs {} nicht geschrieben: {}", dir.id(),
          e.getClass().getName());
    }
  }

  @Override
  public synchronized boolean active() {
    return current != null && !current.finished;
  }

  /** Der noch laufende Abgleich mit genau dieser Kennung. */
  synchronized Optional<Job> running(String id) {
    return current != null && !current.finished && current.id.equals(id)
        ? Optional.of(current) : Optional.empty();
  }

  /** Der aktuelle Abgleich mit dieser Kennung, laufend oder beendet. */
  synchronized Optional<Job> find(String id) {
    return current != null && current.id.equals(id) ? Optional.of(current) : Optional.empty();
  }

  /** Läuft der Abgleich hier, wird er gelöscht oder ist er anderweitig aktiv? */
  synchronized boolean busy(ComparisonDirectory dir) {
    // isActive looks at the directory on disk, so it also catches a comparison this service is not
    // tracking.
    return running(dir.id()).isPresent() || deleting.contains(dir.id())
        || ComparisonDirectory.isActive(dir.dir());
  }

  /** Rechnet der Abgleich gerade in diesem Dienst? */
  synchronized boolean runsHere(ComparisonDirectory dir) {
    return running(dir.id()).isPresent();
  }

  /** Lehnt ab, solange der Abgleich beschäftigt ist. */
  private void requireIdle(ComparisonDirectory dir) {
    if (busy(dir)) {
      throw new ApiException(HttpStatus.CONFLICT, ApiTexts.get("abgleich.laeuft.noch"),
          ApiTexts.get("abgleich.laeuft.hinweis"));
    }
  }

  /** Bricht den hier laufenden Abgleich ab; läuft er anderswo, wird das abgelehnt. */
  synchronized void abort(ComparisonDirectory dir) {
    Optional<Job> job = running(dir.id());
    if (job.isPresent()) {
      // This only sets the flag and returns; the worker stops once the engine notices it. If the
      // comparison neither runs here nor is active, nothing happens.
      job.get().cancel.set(true);
    } else if (ComparisonDirectory.isActive(dir.dir())) {
      throw new ApiException(HttpStatus.CONFLICT, ApiTexts.get("abgleich.fremd.laeuft"),
          ApiTexts.get("abgleich.fremd.laeuft.hinweis"));
    }
  }

  /**
   * Löscht den Abgleich unter seiner Dateisperre; solange gilt er als
   * beschäftigt.
   */
  void delete(ComparisonDirectory dir) throws IOException {
    synchronized (this) {
      requireIdle(dir);
      // The id is reserved under the lock while the file work runs outside it. Meanwhile busy()
      // refuses start and restart.
      deleting.add(dir.id());
    }
    try {
      dir.withLock(() -> {
        store.delete(dir);
        return null;
      });
      previews.evict(dir.id());
    } finally {
      synchronized (this) {
        // Released even on failure, so a failed deletion does not leave the directory busy for
        // good.
        deleting.remove(dir.id());
      }
    }
  }

  /** Die Zeile eines frisch begonnenen Abgleichs, ehe der Lauf den Bericht schreibt. */
  private static ComparisonStore.Row info(ComparisonDirectory dir, ComparisonSpec spec) {
    List<ComparisonDtos.SourceRef> sources = new ArrayList<>();
    for (ComparisonSources.Planned source : ComparisonSources.plan(spec)) {
      sources.add(new ComparisonDtos.SourceRef(source.abbreviation(), source.label(),
          source.reference() ? "referenz" : "vergleich", source.run() ? "lauf" : "ordner"));
    }
    String label = ComparisonSources.comparisonLabel(spec.label(),
        sources.stream().map(ComparisonDtos.SourceRef::label).toList());
    // Truncated to millis to match the three fractional digits of the JSON format. The counts
    // start at 0 and the state is laeuft until the engine writes its report.
    return new ComparisonStore.Row(dir.id(), label, OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS),
        sources, 0, Map.of(), 0, 0, 0, 0, "laeuft", null);
  }

  @Override
  public void destroy() throws InterruptedException {
    Job job;
    synchronized (this) {
      // Only the reference is read under the lock. Joining while holding it would block every
      // synchronized method for up to CLOSE_WAIT.
      job = current;
    }
    if (job != null && !job.finished) {
      job.cancel.set(true);
      Thread thread = job.thread;
      if (thread != null) {
        // Returns after CLOSE_WAIT even if the thread is still running, and the shutdown then
        // proceeds.
        thread.join(CLOSE_WAIT);
      }
    }
  }
}
