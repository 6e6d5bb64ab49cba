package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.app.status.ActiveRunSource;
import de.cybelio.pruefstand.app.status.BackgroundWork;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.run.engine.RunHandle;
import de.cybelio.pruefstand.run.engine.RunOverrides;
import de.cybelio.pruefstand.run.engine.RunPreparation;
import de.cybelio.pruefstand.run.engine.RunService;
import de.cybelio.pruefstand.run.engine.RunStartException;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.time.Clock;
import java.time.Duration;
import java.util.Optional;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

/**
 * Der Lauf der App und seine Standleitung; der Puffer der Standleitung haelt hoechstens
 * {@value de.cybelio.pruefstand.app.runs.LiveRuns#CAPACITY} Meldungen.
 */
@Component
public class LiveRuns implements ActiveRunSource, BackgroundWork, DisposableBean {

  /** Groesse des Puffers im {@link LiveFeed}. */
  static final int CAPACITY = 10_000;

  /** Wie lange das Beenden der App auf das Ende des Laufs wartet. */
  private static final Duration CLOSE_WAIT = Duration.ofSeconds(10);

  /** Wie lange das Beenden der App auf ausstehende Berichte wartet. */
  private static final Duration REPORT_WAIT = Duration.ofSeconds(5);

  private final WorkspaceHolder holder;
  private final SecretResolver secrets;
  private final JsonMapper mapper;
  private final Clock clock = Clock.systemDefaultZone();
  private volatile RunService service;
  private Workspace serviceWorkspace;
  private volatile LiveRun live;
  /** Gesetzt, sobald die App beendet wird; danach startet kein Lauf mehr. */
  private boolean closing;

  LiveRuns(
      WorkspaceHolder holder,
      SecretResolver secrets,
      JsonMapper mapper) {
    this.holder = holder;
    this.secrets = secrets;
    this.mapper = mapper;
  }

  /**
   * Startet einen Lauf im aktuellen Ordner und eroeffnet seine Standleitung.
   *
   * @throws RunStartException wenn der Lauf nicht vorbereitet oder gestartet werden kann
   */
  String start(RunSpec spec) throws RunStartException {
    // closing is only read and written inside holder.withCurrent callbacks.
    return holder.withCurrent(ws -> {
      if (closing) {
        throw new ClosingException();
      }
      var prepared = RunPreparation.prepare(spec, ws.root(), ws, secrets, RunOverrides.none(), clock);
      var feed = new LiveFeed(CAPACITY);
      var handle = serviceFor(ws).start(prepared, feed);
      var live = new LiveRun(
          handle.id(),
          handle::snapshot,
          feed,
          mapper::writeValueAsString,
          System::nanoTime);
      live.start();
      this.live = live;
      RunReports.writeWhenFinished(handle);
      return handle.id();
    });
  }

  private RunService serviceFor(Workspace ws) {
    // The workspace is compared by identity. After a switch, a new service runs in the new
    // workspace.
    if (service == null || serviceWorkspace != ws) {
      service = new RunService(ws, clock);
      serviceWorkspace = ws;
    }
    return service;
  }

  /** Der Lauf mit dieser id, solange er noch laeuft; sonst leer. */
  Optional<RunHandle> running(String id) {
    var current = this.service;
    // The id filter makes a stale id yield empty even while another run is active.
    return current == null ? Optional.empty() : current.current().filter(h -> h.id().equals(id));
  }

  /** Die Standleitung des Laufs mit dieser id, solange sie offen ist; sonst leer. */
  Optional<LiveRun> live(String id) {
    var live = this.live;
    return live == null || !live.id().equals(id) || live.isClosed() ? Optional.empty() : Optional.of(live);
  }

  // --- ActiveRunSource / BackgroundWork ---

  @Override
  public String currentRunId() {
    var current = this.service;
    return current == null ? null : current.current().map(RunHandle::id).orElse(null);
  }

  @Override
  public boolean active() {
    // Aktiv, solange ein Lauf laeuft oder ein Bericht noch geschrieben wird.
    return currentRunId() != null || RunReports.pending();
  }

  @Override
  public void refuseNewRuns() {
    holder.withCurrent(ws -> {
      closing = true;
      return null;
    });
  }

  /** Stoppt den laufenden Lauf und wartet hoechstens {@code timeout} auf sein Ende. Kein Lauf: sofort wahr. */
  @Override
  public boolean stopAndAwait(Duration timeout) throws InterruptedException {
    var current = this.service;
    var handle = current == null ? Optional.<RunHandle>empty() : current.current();
    // With no service or no current run there is nothing to stop.
    if (handle.isEmpty()) {
      return true;
    }
    handle.get().stop();
    return handle.get().await(timeout);
  }

  /**
   * Beendet geordnet: keine neuen Laeufe mehr, den laufenden Lauf stoppen, auf ausstehende Berichte
   * warten, zuletzt den Abspann senden und die Standleitung schliessen.
   */
  @Override
  public void destroy() throws InterruptedException {
    // Refusing comes first so no run starts while shutting down. The stop wait (10 s) and the
    // report wait (5 s) then add up to at most about 15 s before the live line is handled.
    refuseNewRuns();
    stopAndAwait(CLOSE_WAIT);
    RunReports.awaitPending(REPORT_WAIT);
    var live = this.live;
    if (live != null) {
      // If the run has ended, tick sends the final state and closes. Otherwise it sends one last
      // ordinary state, and close then ends every session either way.
      live.tick();
      live.close();
    }
  }

  /** Ein Start wurde abgewiesen, weil die App beendet wird. */
  static final class ClosingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    ClosingException() {
      super("Die App wird beendet");
    }
  }
}
