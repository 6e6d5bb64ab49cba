package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.run.record.RunRecorder;
import de.cybelio.pruefstand.run.stats.RunStatistics;
import de.cybelio.pruefstand.target.exec.AttemptOutcome;
import de.cybelio.pruefstand.target.exec.Continuation;
import de.cybelio.pruefstand.target.exec.RetryRequest;
import de.cybelio.pruefstand.target.exec.TargetSession;
import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.http.AbortedException;
import de.cybelio.pruefstand.target.job.Job;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.function.Supplier;

/** Eine Leitung: Auftrag ziehen, ausführen, warten; so lange, bis es keinen Auftrag mehr gibt. */
final class Worker implements Runnable {

  private final int number;
  private final RunEngine engine;
  private final TargetSession session;
  private final AbortSignal abort;
  private final RunStatistics stats;
  private final RunRecorder recorder;
  /** Ab so vielen Fehlschlägen hintereinander, bei denen kein Auftrag begonnen wurde, gibt die Leitung auf. */
  static final int MAX_FAILURES_WITHOUT_PROGRESS = 3;
  /** Ob der laufende Auftrag begonnen wurde. */
  private boolean jobBegun;
  /** Nummer des nächsten Versuchs des laufenden Auftrags; 0, wenn kein Versuch offen ist. */
  private int nextAttempt;

  Worker(int number, RunEngine engine) {
    this.number = number;
    this.engine = engine;
    this.session = engine.session();
    this.abort = engine.abort();
    this.stats = engine.stats();
    this.recorder = engine.recorder();
  }

  @Override
  public void run() {
    boolean first = true;
    int failures = 0;
    // Both fields are reset for each job. An error before runJob then has no open attempt to
    // record and counts toward the failures without progress.
    while (true) {
      Job job = null;
      nextAttempt = 0;
      jobBegun = false;
      try {
        job = engine.nextJob();
        if (job == null) {
          return; // kein Auftrag mehr
        }
        // The worker's first job starts without a pause.
        if (!first && !pause()) {
          return; // nach der Pause darf nicht mehr gestartet werden
        }
        first = false;
        if (!engine.awaitSlot(job)) {
          return;
        }
        runJob(job);
        // A job that ran through clears the count of consecutive failures.
        failures = 0;
      } catch (AbortedException e) {
        return; // Abbruch
      } catch (InterruptedException e) {
        // Restores the interrupt flag before the worker ends.
        Thread.currentThread().interrupt();
        return;
      } catch (RuntimeException e) {
        // Ein Fehler im Ablauf selbst: die Leitung gibt erst nach mehreren Fehlschlägen ohne
        // begonnenen Auftrag auf; ein offener Versuch wird als interner Fehler protokolliert.
        failures = jobBegun ? 0 : failures + 1;
        // Giving up only happens when no job was begun, so nextAttempt is 0 and there is no open
        // attempt to record.
        if (failures >= MAX_FAILURES_WITHOUT_PROGRESS) {
          engine.workerGaveUp(number, job, e, failures);
          return;
        }
        engine.workerFailed(number, job, e);
        recordInternalError(job, e);
      }
    }
  }

  /**
   * Die Pause zwischen zwei Aufträgen; {@code false}, wenn danach nicht mehr gestartet werden darf.
   *
   * @throws AbortedException wenn der Lauf abbrach
   * @throws InterruptedException wenn die Leitung unterbrochen wurde
   */
  private boolean pause() throws AbortedException, InterruptedException {
    Duration pause = engine.pause();
    if (pause.isZero()) {
      return true;
    }
    // An abort during the sleep throws AbortedException, and run() then ends the worker.
    abort.sleep(pause);
    // nach der Pause noch einmal fragen, ob gestartet werden darf
    return engine.mayStart();
  }

  /** Führt einen Auftrag aus und wiederholt ihn, solange die Sitzung einen weiteren Versuch verlangt. */
  private void runJob(Job job) {
    // jobBegun is set first, so any later failure resets the failure count. Once nextAttempt is 1,
    // a failure in beforeJob or execute is recorded as attempt 1 with an internal error.
    jobBegun = true;
    stats.jobStarted(job.files().size());
    nextAttempt = 1;
    engine.beforeJob(job);
    int attempt = 1;
    OffsetDateTime start = now();
    // Every session call goes through call(), so the statistics see each open call.
    AttemptOutcome outcome = call(() -> session.execute(job, abort));
    while (true) {
      RetryRequest retry = finishAttempt(job, attempt, start, outcome);
      if (retry == null) {
        return;
      }
      Continuation continuation = retry.continuation();
      // If the wait ends by abort or interrupt, the continuation is given up and the next attempt
      // number is recorded as aborted.
      if (!waitForRetry(retry.delay())) {
        abandon(job, attempt + 1, continuation);
        return;
      }
      attempt++;
      start = now();
      outcome = call(() -> session.resume(continuation, abort));
    }
  }

  /**
   * Schließt einen Versuch ab und protokolliert ihn; liefert die Wiederholungsanfrage oder
   * {@code null}, wenn es keinen weiteren Versuch gibt.
   *
   * <p>Scheitert das Protokollieren oder Schließen, wird eine angefragte Fortsetzung aufgegeben.
   */
  private RetryRequest finishAttempt(
      Job job, int attempt, OffsetDateTime start, AttemptOutcome outcome) {
    RetryRequest retry = null;
    // The outcome is closed after recording, also on error. retry is read before recording, so a
    // failure in recording or closing still gives up a requested continuation before the error
    // reaches run().
    try (outcome) {
      retry = outcome.retry().orElse(null);
      record(job, attempt, start, outcome, retry != null);
      return retry;
    } catch (RuntimeException e) {
      if (retry != null) {
        session.abandon(retry.continuation());
      }
      // If recordAttempt failed, nextAttempt still names this attempt and run() records it as an
      // internal error.
      throw e;
    }
  }

  /**
   * Wartet bis zum nächsten Versuch; {@code false}, wenn der Lauf dabei abbricht oder die Leitung
   * unterbrochen wird.
   */
  private boolean waitForRetry(Duration delay) {
    try {
      abort.sleep(delay);
      return true;
    } catch (AbortedException e) {
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /** Gibt die Fortsetzung auf und protokolliert den ausstehenden Versuch als abgebrochen. */
  private void abandon(Job job, int attempt, Continuation continuation) {
    // The session's notes about the abandoned continuation become the aborted outcome.
    List<String> notes = session.abandon(continuation);
    try (AttemptOutcome aborted = AttemptOutcome.aborted(notes)) {
      recordUnmeasured(job, attempt, aborted);
    }
  }

  /**
   * Protokolliert einen internen Fehler als Versuch, wenn ein Versuch des Auftrags offen war;
   * scheitert das Protokollieren, wird dieser Fehler gemeldet.
   */
  private void recordInternalError(Job job, RuntimeException e) {
    // Nothing is recorded when no attempt is open: the error came before runJob, or the last
    // attempt was already recorded.
    if (job == null || nextAttempt == 0) {
      return;
    }
    try (AttemptOutcome failed = AttemptOutcome.error(Texts.get("protokoll.interner.fehler", ErrorChain.of(e)))) {
      recordUnmeasured(job, nextAttempt, failed);
    } catch (RuntimeException again) {
      engine.workerFailed(number, job, again);
    }
  }

  /** Protokolliert einen gemessenen Versuch und zählt ihn in der Statistik. */
  private void record(
      Job job, int attempt, OffsetDateTime start, AttemptOutcome outcome, boolean willRetry) {
    recorder.recordAttempt(job, number, attempt, start, outcome);
    // An attempt that asks for a retry is counted as not final. Only an attempt without a retry
    // request ends the job.
    stats.attemptFinished(
        outcome.status(),
        outcome.durationNanos(),
        !willRetry,
        willRetry,
        job.files().size());
    // After a retry request the next attempt counts as open. Otherwise 0 closes the job.
    nextAttempt = willRetry ? attempt + 1 : 0;
  }

  /** Protokolliert einen Versuch ohne Messung, etwa nach Abbruch oder internem Fehler. */
  private void recordUnmeasured(Job job, int attempt, AttemptOutcome outcome) {
    recorder.recordAttempt(job, number, attempt, now(), outcome);
    stats.attemptFinishedUnmeasured(outcome.status());
    nextAttempt = 0; // mit dem Versuch ist der Auftrag zu Ende
  }

  private AttemptOutcome call(Supplier<AttemptOutcome> attempt) {
    // callClosed runs in finally, so the open-call count stays balanced even when the call throws.
    stats.callOpened();
    try {
      return attempt.get();
    } finally {
      stats.callClosed();
    }
  }

  private OffsetDateTime now() {
    return OffsetDateTime.now(engine.clock());
  }
}
