/*
 * Runs key-figure evaluations of run directories on background platform threads and refuses a
 * second start while one is running. Each evaluation's progress is kept in memory under the
 * absolute, normalized run directory. start registers a Job, makes it current and starts a daemon
 * thread that calls the engine through execute. execute writes the end phase and message back into
 * that shared Job. The map and current are guarded by the instance monitor, while Job fields are
 * volatile and read without the lock. state falls back to the stored key figures when no Job is
 * held, and cancel and destroy only set the Job's cancel flag.
 */
package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.ResponseRedactor;
import de.cybelio.pruefstand.app.status.BackgroundWork;
import de.cybelio.pruefstand.figures.conformance.ConformanceEvaluator;
import de.cybelio.pruefstand.figures.conformance.ConformanceProgress;
import de.cybelio.pruefstand.figures.conformance.EvaluationRejectedException;
import de.cybelio.pruefstand.figures.conformance.TargetLevel;
import de.cybelio.pruefstand.figures.store.KeyFiguresStore;
import de.cybelio.pruefstand.workspace.format.KeyFigures;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Fuehrt Auswertungen von Laeufen im Hintergrund aus, hoechstens eine zur Zeit, und
 * merkt sich ihren Zustand je Laufverzeichnis.
 */
@Component
class EvaluationJobs implements DisposableBean, BackgroundWork {
    private static final Logger LOG = LoggerFactory.getLogger(EvaluationJobs.class);

    /** Wie lange das Beenden des Dienstes auf eine abbrechende Auswertung wartet. */
    static final Duration CLOSE_WAIT = Duration.ofSeconds(10);

    private final ResponseRedactor redactor;
    /**
     * The Spring constructor binds this to evaluate; the second constructor accepts any other
     * engine.
     */
    private final Engine engine;

    /** Der eigentliche Auswerte-Lauf. */
    @FunctionalInterface
    interface Engine {
        /**
         * A CancellationException thrown from here ends the job as CANCELLED, while declared
         * exceptions and other runtime exceptions end it as FAILED (see execute).
         */
        void run(RunDirectory dir, TargetLevel target, ConformanceProgress progress, AtomicBoolean cancel)
                throws IOException, EvaluationRejectedException;
    }

    /** Der Zustand einer Auswertung. */
    private static final class Job {
        final String runId;
        final int total;
        /**
         * The same instance is handed to the engine; cancel and destroy set it, and nothing resets
         * it.
         */
        final AtomicBoolean cancel = new AtomicBoolean();
        /**
         * Written by the progress callback on the worker thread and read by request threads
         * without locking, hence volatile. total stays as start received it.
         */
        volatile int done;
        /**
         * Only execute's finally block changes this, so a job leaves RUNNING at most once.
         */
        volatile KeyFiguresDtos.EvaluationPhase phase = KeyFiguresDtos.EvaluationPhase.RUNNING;
        volatile String message;
        /**
         * Assigned only after Thread.start returns, so destroy can still see null here.
         */
        volatile Thread thread;

        Job(String runId, int total) {
            this.runId = runId;
            this.total = total;
        }

        /**
         * Each volatile field is read separately, so done and phase may come from slightly
         * different moments.
         */
        KeyFiguresDtos.EvaluationState state() {
            return KeyFiguresDtos.EvaluationState.of(phase, done, total, message);
        }
    }

    /** Alle bekannten Auswertungen, nach Laufverzeichnis. */
    private final Map<Path, Job> jobs = new HashMap<>();

    /** Die zuletzt gestartete Auswertung; nur sie kann noch laufen. */
    private Job current;

    @Autowired
    EvaluationJobs(ResponseRedactor redactor) {
        this(redactor, EvaluationJobs::evaluate);
    }

    EvaluationJobs(ResponseRedactor redactor, Engine engine) {
        this.redactor = redactor;
        this.engine = engine;
    }

    /** Wertet mit einem eigenen Analysator aus. */
    private static void evaluate(RunDirectory dir, TargetLevel target,
            ConformanceProgress progress, AtomicBoolean cancel)
            throws IOException, EvaluationRejectedException {
        // try-with-resources closes the evaluator's own analyzer even when evaluate throws or is
        // cancelled. cancel::get turns the flag into the supplier the evaluator polls.
        try (var evaluator = ConformanceEvaluator.withOwnAnalyzer()) {
            evaluator.evaluate(dir, target, progress, cancel::get);
        }
    }

    /**
     * Startet die Auswertung in einem eigenen Thread.
     *
     * @throws ApiException 409, solange noch eine laeuft
     */
    synchronized KeyFiguresDtos.EvaluationState start(RunDirectory dir, TargetLevel target, int total) {
        // start refuses while current is RUNNING, so at most one job runs at any time. For
        // example, while job A runs, a start for run B gets 409; once A is DONE, FAILED or
        // CANCELLED, B replaces it as current.
        if (current != null && current.phase == KeyFiguresDtos.EvaluationPhase.RUNNING) {
            throw new ApiException(HttpStatus.CONFLICT, ApiTexts.get("auswertung.laeuft.schon"));
        }
        var job = new Job(dir.id(), total);
        // The snapshot is taken before the thread starts, so the reply always shows RUNNING with
        // done 0 and the given total, even if the engine finishes at once.
        var started = job.state();
        // An older job for the same directory is replaced, so state reports only the latest one
        // for that run.
        jobs.put(key(dir), job);
        current = job;
        // Daemon, so a hanging evaluation cannot keep the JVM alive; destroy waits for it only for
        // a bounded time.
        job.thread = Thread.ofPlatform()
            .name("auswertung-" + dir.id())
            .daemon()
            .start(() -> execute(job, dir, target));
        return started;
    }

    /** Schluessel ist das absolute, normalisierte Laufverzeichnis. */
    private static Path key(RunDirectory dir) {
        // Different spellings of one directory share one entry; with working directory /work,
        // "runs/./a" and "/work/runs/a" give the same key.
        return dir.dir().toAbsolutePath().normalize();
    }

    private void execute(Job job, RunDirectory dir, TargetLevel target) {
        // These defaults make an Error that no catch handles still leave the job FAILED with the
        // internal-error text.
        var end = KeyFiguresDtos.EvaluationPhase.FAILED;
        var message = ApiTexts.get("intern.fehler");
        try {
            engine.run(dir, target, progress(job), job.cancel);
            end = KeyFiguresDtos.EvaluationPhase.DONE;
            message = null;
        } catch (CancellationException e) {
            end = KeyFiguresDtos.EvaluationPhase.CANCELLED;
            message = null;
        } catch (EvaluationRejectedException | IOException | RuntimeException e) {
            // Only the exception class is logged; the client-facing text goes through the
            // redactor.
            LOG.warn("Auswertung {} gescheitert: {}", job.runId, e.getClass().getName());
            message = redactor.text(ApiTexts.get("auswertung.gescheitert", ErrorChain.of(e)));
        } finally {
            // The message is written before the volatile phase, so a reader that sees the end
            // phase also sees its message.
            job.message = message;
            job.phase = end;
        }
    }

    private static ConformanceProgress progress(Job job) {
        // The total reported by the callback is ignored; job.total stays the value start was
        // given.
        return (done, total) -> job.done = done;
    }

    /** Der Zustand der Auswertung eines Laufs. */
    KeyFiguresDtos.EvaluationState state(RunDirectory dir) {
        Job job;
        synchronized (this) {
            // Only the map lookup needs the lock; the Job's fields are volatile.
            job = jobs.get(key(dir));
        }
        if (job != null) {
            return job.state();
        }
        return storedState(dir);
    }

    /** Keine Auswertung im Speicher: der Zustand folgt aus den gespeicherten Kennzahlen. */
    private static KeyFiguresDtos.EvaluationState storedState(RunDirectory dir) {
        try {
            var figures = KeyFiguresStore.read(dir).orElse(null);
            // Stored figures with a conformance part count as a finished evaluation. For 12 files
            // this gives DONE with 12 of 12.
            if (figures != null && figures.conformance() != null) {
                var files = (int) figures.conformance().total().files();
                return KeyFiguresDtos.EvaluationState.of(
                    KeyFiguresDtos.EvaluationPhase.DONE, files, files, null);
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable or broken figures are logged at debug level and reported as NONE, the
            // same as no figures at all.
            LOG.debug("Kennzahlen {} nicht lesbar: {}", dir.id(), e.getClass().getName());
        }
        return KeyFiguresDtos.EvaluationState.of(KeyFiguresDtos.EvaluationPhase.NONE, 0, 0, null);
    }

    @Override
    public synchronized boolean active() {
        return current != null && current.phase == KeyFiguresDtos.EvaluationPhase.RUNNING;
    }

    /** Erbittet den Abbruch einer laufenden Auswertung des Laufs. */
    synchronized void cancel(RunDirectory dir) {
        var job = jobs.get(key(dir));
        // Unknown or already finished jobs are left alone. The phase changes only once the engine
        // reacts to the flag by throwing.
        if (job != null && job.phase == KeyFiguresDtos.EvaluationPhase.RUNNING) {
            job.cancel.set(true);
        }
    }

    /** Beim Beenden des Dienstes auf eine abbrechende Auswertung warten. */
    @Override
    public void destroy() throws InterruptedException {
        Job job;
        synchronized (this) {
            // Only the latest job can still be running, so only current is checked.
            job = current;
        }
        if (job != null && job.phase == KeyFiguresDtos.EvaluationPhase.RUNNING) {
            job.cancel.set(true);
            var thread = job.thread;
            if (thread != null) {
                // Waits at most CLOSE_WAIT (10 s) and then returns even if the thread is still
                // running. An interrupt propagates as InterruptedException.
                thread.join(CLOSE_WAIT);
            }
        }
    }
}
