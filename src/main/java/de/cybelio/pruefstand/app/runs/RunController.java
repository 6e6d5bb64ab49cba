/*
 * Serves the run API. List and detail read a fresh RunHistory of the current workspace, start and
 * stop go through LiveRuns, and delete is refused while the run is active. The events endpoint
 * streams server-sent events: it attaches to the live line of a running run through a Sink
 * adapter, or it sends the stored report of a finished run once. Start failures become API errors,
 * with secrets removed from their messages.
 */
package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.app.api.ResponseRedactor;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.run.engine.RunHandle;
import de.cybelio.pruefstand.run.engine.RunStartException;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.history.RunHistory;
import de.cybelio.pruefstand.workspace.history.RunSummary;
import de.cybelio.pruefstand.workspace.text.Redactor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import tools.jackson.databind.json.JsonMapper;

/**
 * Die Laeufe: die History, ihr Detail, Start, Stopp und Loeschen — und die Standleitung des Laufs,
 * der gerade laeuft.
 */
@RestController
@RequestMapping("/api/laeufe")
class RunController {

  /** Standmeldungen sind JSON, gesendet als Text mit ausdruecklichem Zeichensatz UTF-8. */
  private static final MediaType JSON_TEXT = new MediaType("text", "plain", StandardCharsets.UTF_8);

  private static final Logger LOG = LoggerFactory.getLogger(RunController.class);

  private final LiveRuns runs;
  private final WorkspaceHolder workspace;
  private final SecretResolver secrets;
  private final ResponseRedactor redactor;
  private final JsonMapper mapper;
  private final RunSources sources;

  RunController(
      LiveRuns runs,
      WorkspaceHolder workspace,
      SecretResolver secrets,
      ResponseRedactor redactor,
      JsonMapper mapper,
      RunSources sources) {
    this.runs = runs;
    this.workspace = workspace;
    this.secrets = secrets;
    this.redactor = redactor;
    this.mapper = mapper;
    this.sources = sources;
  }

  @GetMapping
  List<RunDtos.Summary> list() {
    return history().list().stream().map(s -> RunDtos.Summary.of(s, sources.of(s))).toList();
  }

  @GetMapping("/{id}")
  RunDtos.Detail one(@PathVariable String id) {
    var history = history();
    var summary = existing(history, id);
    // Eine relative Anordnungsdatei wird fuer die Anzeige gegen den Laufordner aufgeloest.
    var spec = withAbsoluteOrderFile(history.spec(id).orElse(null), summary);
    // Spec and report both pass through the response redactor; either may be null when the history
    // holds none.
    return new RunDtos.Detail(
        RunDtos.Summary.of(summary, sources.of(summary)),
        redactor.tree(spec),
        redactor.tree(history.report(id).orElse(null)));
  }

  @PostMapping
  ResponseEntity<RunDtos.Started> start(@RequestBody RunDtos.StartRequest request) {
    // A body without a run is rejected as a finding on the field lauf before anything is started.
    if (request.run() == null) {
      throw new Findings.Rejected("lauf", ApiTexts.get("lauf.leer"));
    }
    try {
      // Answers 201 with the id that LiveRuns.start returns; a spec without a format is started as
      // format 1.
      return ResponseEntity.status(HttpStatus.CREATED)
          .body(new RunDtos.Started(runs.start(withFormat(request.run()))));
    } catch (RunStartException e) {
      throw rejection(e);
    } catch (LiveRuns.ClosingException e) {
      // LiveRuns throws this once shutdown has begun, so the client gets 409 instead of a server
      // error.
      throw new ApiException(HttpStatus.CONFLICT, ApiTexts.get("lauf.beenden"));
    }
  }

  /**
   * Answers 202 as soon as the stop is requested, not when the run has ended; an id that is not
   * running and not in the history gets 404 from existing.
   */
  @PostMapping("/{id}/stopp")
  @ResponseStatus(HttpStatus.ACCEPTED)
  void stop(@PathVariable String id) {
    // Laeuft der Lauf nicht, wird nur geprueft, dass es ihn gibt.
    runs.running(id).ifPresentOrElse(RunHandle::stop, () -> existing(history(), id));
  }

  @DeleteMapping("/{id}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  void delete(@PathVariable String id) throws IOException {
    // A run that is still active is refused with 409 before its history entry is looked up or
    // deleted.
    if (runs.running(id).isPresent()) {
      throw stillRunning();
    }
    var history = history();
    existing(history, id);
    try {
      history.delete(id);
    } catch (IllegalStateException race) {
      // Dieselbe Antwort wie fuer einen laufenden Lauf statt eines 500.
      throw stillRunning();
    }
  }

  // --- der laufende Lauf: die Standleitung ---

  /**
   * Laeuft der Lauf, wird die Sitzung an seine Standleitung gehaengt; sonst wird der gespeicherte
   * Bericht als einzelnes Ereignis gesendet.
   */
  @GetMapping("/{id}/ereignisse")
  SseEmitter events(@PathVariable String id) throws IOException {
    // 0: ohne Timeout.
    var emitter = new SseEmitter(0L);
    var sink = sink(emitter);
    var live = runs.live(id);

    // connect returns false if the line closed or the run finished after the lookup; the request
    // then falls through to the stored report below.
    if (live.isPresent() && live.get().connect(sink)) {
      // Every way the stream can end detaches this sink, so the live line stops queueing messages
      // for it.
      emitter.onCompletion(() -> live.get().remove(sink));
      emitter.onError(e -> live.get().remove(sink));
      emitter.onTimeout(() -> live.get().remove(sink));
      return emitter;
    }

    var history = history();
    var summary = existing(history, id);
    // A run that is in the history but has no stored report also answers 404.
    var report = history.report(id).orElseThrow(RunController::notFound);
    // The stored report goes out as a single stand event, and the stream is completed right after
    // it.
    sink.send(mapper.writeValueAsString(StoredFeed.of(summary, report)));
    emitter.complete();
    return emitter;
  }

  /** Die Verbindung ist dann schon beendet; es gibt nichts mehr zu antworten. */
  @ExceptionHandler(LiveRun.SlowClientException.class)
  void slowClient() {}

  private LiveRun.Sink sink(SseEmitter emitter) {
    return new LiveRun.Sink() {
      @Override
      public void send(String json) throws IOException {
        // Every message is an event named stand whose data is the JSON string, typed as UTF-8
        // text.
        emitter.send(SseEmitter.event().name("stand").data(json, JSON_TEXT));
      }

      @Override
      public void complete() {
        emitter.complete();
      }

      @Override
      public void fail(Throwable error) {
        emitter.completeWithError(error);
      }
    };
  }

  // --- Start ---

  /**
   * Uebersetzt eine Startabweisung in eine API-Antwort; Geheimnisse werden vorher aus der Meldung
   * entfernt.
   */
  private RuntimeException rejection(RunStartException e) {
    // The message is redacted first, so neither the log line nor any response carries a secret.
    String message = secrets.redactor().redact(e.getMessage());
    // Findings take precedence over the kind: any finding yields a rejection with the findings
    // body, even for a USAGE failure.
    if (!e.findings().isEmpty()) {
      var body = findingsOf(e, secrets.redactor());
      return new Findings.Rejected(body.findings(), body.missingVariables());
    }
    // A USAGE failure without findings is shown as a rejection on lauf; every other kind is logged
    // and answered with 500.
    if (e.kind() == RunStartException.Kind.USAGE) {
      return new Findings.Rejected("lauf", message);
    }
    LOG.error("Lauf nicht gestartet: {}", message);
    return new ApiException(
        HttpStatus.INTERNAL_SERVER_ERROR, message, ApiTexts.get("intern.fehler.hinweis"));
  }

  static Findings.Body findingsOf(RunStartException e, Redactor redactor) {
    // With missing variables, only the other findings are listed and the variables go into a
    // separate list; with none, all findings are listed and missing stays null.
    var findings =
        e.missingVariables().isEmpty() ? e.findings() : e.otherFindings();
    var missing =
        e.missingVariables().isEmpty() ? null : List.copyOf(e.missingVariables());
    return new Findings.Body(Findings.of(findings, redactor), missing);
  }

  /** Ohne Angabe gilt Format 1. */
  static RunSpec withFormat(RunSpec spec) {
    return spec.format() != null ? spec : spec.withFormat(1);
  }

  /**
   * Loest eine relative Anordnungsdatei gegen den Laufordner auf. Nur fuer die Anzeige; ungueltige
   * Pfade bleiben unveraendert.
   */
  private static RunSpec withAbsoluteOrderFile(RunSpec spec, RunSummary summary) {
    if (spec == null || spec.orderFile() == null || summary.directory() == null) {
      return spec;
    }
    try {
      Path file = Path.of(spec.orderFile());
      if (file.isAbsolute()) {
        return spec;
      }
      // Example: directory runs/r7 and order file plan.csv give the absolute path of
      // runs/r7/plan.csv, while ../plan.csv normalizes to runs/plan.csv under the same absolute
      // root.
      var absolute = summary.directory().toAbsolutePath().resolve(file).normalize().toString();
      return spec.withOrder(spec.order(), spec.seed(), spec.planLength(), absolute);
    } catch (InvalidPathException e) {
      return spec;
    }
  }

  private RunHistory history() {
    // A new history is built on each call from the current workspace, so the next request sees a
    // workspace switch.
    return new RunHistory(workspace.current());
  }

  private static RunSummary existing(RunHistory history, String id) {
    return history.find(id).orElseThrow(RunController::notFound);
  }

  private static ApiException notFound() {
    return new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("lauf.fehlt"));
  }

  private static ApiException stillRunning() {
    return new ApiException(HttpStatus.CONFLICT, ApiTexts.get("lauf.laeuft"), ApiTexts.get("lauf.laeuft.hinweis"));
  }
}
