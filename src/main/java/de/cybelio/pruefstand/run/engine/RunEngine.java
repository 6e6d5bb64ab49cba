package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.run.plan.JobPlan;
import de.cybelio.pruefstand.run.record.ReportBuilder;
import de.cybelio.pruefstand.run.record.RunRecorder;
import de.cybelio.pruefstand.run.stats.RunStatistics;
import de.cybelio.pruefstand.run.stats.StatsSnapshot;
import de.cybelio.pruefstand.target.exec.TargetSession;
import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.http.AbortedException;
import de.cybelio.pruefstand.target.job.Job;
import de.cybelio.pruefstand.workspace.HostInfo;
import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Der Lauf-Motor: {@link #open} legt Lauf-Ordner, Recorder und Sitzung an, {@link #launch} startet
 * Takt und Worker und kehrt sofort zurück. Sind alle Worker fertig, werden Schlussbericht, Sitzung,
 * temporäre Dateien und Recorder abgeschlossen.
 */
final class RunEngine {

    /**
     * Used only to format free space in log lines.
     */
    private static final long MEBIBYTE = 1024L * 1024;

    private final PreparedRun run;
    private final RunParameters params;
    private final RunDirectory dir;
    private final RunRecorder recorder;
    private final TargetSession session;
    private final RunObserver observer;
    private final Clock clock;
    private final EngineSettings settings;

    private final JobPlan plan;
    /** Die Gesamtzahl der Aufträge, {@code -1} ohne feste Anzahl. */
    private final long totalJobs;
    private final RunStatistics stats;
    private final RateLimiter limiter;
    /** Zeitgrenze des Laufs auf {@link System#nanoTime()}; ohne Dauer {@link RateLimiter#NO_DEADLINE}. */
    private long deadlineNanos = RateLimiter.NO_DEADLINE;

    private final HostInfo host = HostInfo.current();
    private final OffsetDateTime begin;
    private final AbortSignal abort = new AbortSignal();
    /** Index des nächsten zu vergebenden Auftrags. */
    private final AtomicLong nextIndex = new AtomicLong();

    /** Fällt, wenn alle Worker fertig sind; beendet den Takt. */
    private final CountDownLatch workersDone = new CountDownLatch(1);
    /** Fällt, wenn der Lauf vollständig abgeschlossen ist. */
    private final CountDownLatch done = new CountDownLatch(1);

    private final Object stopLock = new Object();
    /** {@link #stop()} wurde angefordert. */
    private boolean stopRequested;
    /** Der Lauf wird bereits beendet; ein Stopp wirkt nicht mehr. */
    private boolean ending;

    /** Die Speicherplatz-Warnung wurde bereits protokolliert. */
    private boolean spaceWarned;

    private volatile RunState state = RunState.RUNNING;
    /**
     * Volatile, and set before state and done, so anyone who sees the end also sees the final
     * snapshot.
     */
    private volatile StatsSnapshot finalSnapshot;

    private RunEngine(PreparedRun run, RunDirectory dir, RunRecorder recorder, TargetSession session,
            RunObserver observer, Clock clock, EngineSettings settings) {
        this.run = run;
        this.params = run.parameters();
        this.dir = dir;
        this.recorder = recorder;
        this.session = session;
        this.observer = observer;
        this.clock = clock;
        this.settings = settings;
        this.plan = run.plan();
        totalJobs = plan.totalJobs().orElse(-1);
        stats = new RunStatistics(System::nanoTime, plan.totalJobs(), params.targetRatePerHour());
        // The limiter exists only with a target rate. Without one, awaitSlot always returns true.
        limiter = params.targetRatePerHour() > 0
                ? new RateLimiter(params.targetRatePerHour(), System::nanoTime)
                : null;
        begin = OffsetDateTime.now(clock);
    }

    /**
     * Legt den Lauf-Ordner an, schreibt Auftragsbeschreibung und Reihenfolge, öffnet Recorder und
     * Sitzung. Schlägt ein Schritt fehl, wird das bereits Angelegte wieder entfernt.
     */
    static RunEngine open(PreparedRun run, Workspace ws, Clock clock, RunObserver observer,
            EngineSettings settings) throws RunStartException {
        RunDirectory dir;
        try {
            dir = ws.createRunDirectory(LocalDate.now(clock));
        } catch (IOException | RuntimeException e) {
            throw RunStartException.internal(Texts.get("start.ordner", ErrorChain.of(e)), e);
        }
        RunRecorder recorder;
        try {
            // The marker is set before any file is written. On a failure below, the whole folder
            // is deleted again.
            dir.markActive();
            RunFiles.writeRunSpec(dir.runSpec(), run.toRunSpec());
            OrderPreparation.writeList(dir.orderList(), run);
            recorder = new RunRecorder(dir, run.compiled().redactor(),
                    RunRecorder.Options.forTarget(run.target(), run.parameters().storeResults(),
                            observer::log, observer::attempt));
        } catch (IOException | RuntimeException e) {
            deleteTree(dir.dir());
            throw RunStartException.internal(Texts.get("start.dateien", ErrorChain.of(e)), e);
        }
        TargetSession session;
        try {
            // Failures here are reported as a usage error. The error text goes through the
            // target's redactor before it enters the message.
            session = run.compiled().openSession(dir.tempDir(), run.parameters().workers());
        } catch (RuntimeException e) {
            // Cleanup runs in reverse order of creation.
            recorder.close();
            deleteTree(dir.dir());
            throw RunStartException.usage(Texts.get("start.sitzung",
                    run.compiled().redactor().redact(ErrorChain.of(e))), e);
        }
        try {
            // If the constructor throws, session, recorder and folder are still released.
            return new RunEngine(run, dir, recorder, session, observer, clock, settings);
        } catch (RuntimeException e) {
            closeQuietly(session);
            recorder.close();
            deleteTree(dir.dir());
            throw RunStartException.internal(Texts.get("start.intern", ErrorChain.of(e)), e);
        }
    }

    /** Verwirft einen geöffneten, aber nicht gestarteten Lauf und schließt alles still. */
    void abandonStart() {
        synchronized (stopLock) {
            // Setting ending first means a concurrent stop() does nothing.
            ending = true;
        }
        workersDone.countDown();
        try {
            abort.abort();
        } catch (RuntimeException ignored) {
        }
        closeQuietly(session);
        try {
            recorder.close();
        } catch (RuntimeException ignored) {
        }
        try {
            // Unlike a failed open, the folder is kept here and only marked inactive.
            dir.markInactive();
        } catch (IOException | RuntimeException ignored) {
        }
        // The snapshot is frozen before state and done, so awaitEnd callers see the final values.
        finalSnapshot = stats.snapshot();
        state = RunState.ABORTED;
        done.countDown();
    }

    /**
     * Protokolliert den Start, startet Takt und Worker und kehrt sofort zurück. Sind alle Worker
     * fertig, wird der Lauf abgeschlossen und {@code onFinished} aufgerufen.
     */
    void launch(Runnable onFinished) {
        // A zero duration means no limit. The deadline counts from launch, not from open.
        deadlineNanos = params.duration().isZero()
                ? Long.MAX_VALUE : System.nanoTime() + params.duration().toNanos();
        recorder.log(StartLine.of(run, plan));
        String fileDetails = run.fileDetailsLine();
        if (fileDetails != null) {
            recorder.log(fileDetails);
        }
        run.selection().skipped()
                .forEach(entry -> recorder.log(Texts.get("protokoll.uebersprungen", entry)));
        // The first report and space check run on the calling thread before the timer starts. This
        // also means spaceWarned is never touched by two threads at once.
        tick();

        Thread timer = Thread.ofVirtual().name("lauf-takt").start(this::tickLoop);
        settings.phaseHook().accept(EngineSettings.Phase.TIMER_STARTED);
        // Workers are named worker-1, worker-2 and so on.
        Thread.Builder workerThreads = Thread.ofVirtual().name("worker-", 1);
        List<Thread> workers = new ArrayList<>(params.workers());
        for (int i = 1; i <= params.workers(); i++) {
            workers.add(workerThreads.start(new Worker(i, this)));
        }
        // A separate thread lets launch return at once. finish runs only after every worker has
        // ended.
        Thread.ofVirtual().name("lauf-ende").start(() -> {
            joinAll(workers);
            finish(timer, onFinished);
        });
    }

    /** Fordert das Anhalten des Laufs an; wirkt nur einmal und nicht mehr während des Beendens. */
    void stop() {
        // The check and the log line stay under the lock, so the stop line is written at most once
        // and never after finish has set ending.
        synchronized (stopLock) {
            if (stopRequested || ending) {
                return;
            }
            stopRequested = true;
            recorder.log(Texts.get("protokoll.stopp"));
        }
        // If abort fails, the failure is logged, but the stop request stays recorded and still
        // yields ABORTED.
        try {
            abort.abort();
        } catch (RuntimeException e) {
            recorder.log(Texts.get("protokoll.stopp.fehler", ErrorChain.of(e)));
        }
    }

    RunDirectory directory() {
        return dir;
    }

    /** Der aktuelle Stand; nach dem Ende der festgehaltene Schlussstand. */
    StatsSnapshot snapshot() {
        // The field is read once, so the null check and the return use the same value.
        StatsSnapshot frozen = finalSnapshot;
        return frozen != null ? frozen : stats.snapshot();
    }

    RunState state() {
        return state;
    }

    /** Wartet, bis der Lauf vollständig abgeschlossen ist. */
    void awaitEnd() throws InterruptedException {
        done.await();
    }

    /** Wartet höchstens {@code timeout}; {@code true}, wenn der Lauf abgeschlossen ist. */
    boolean awaitEnd(Duration timeout) throws InterruptedException {
        return done.await(timeout.toNanos(), TimeUnit.NANOSECONDS);
    }

    TargetSession session() {
        return session;
    }

    AbortSignal abort() {
        return abort;
    }

    RunStatistics stats() {
        return stats;
    }

    RunRecorder recorder() {
        return recorder;
    }

    Clock clock() {
        return clock;
    }

    /** Pause zwischen den Aufträgen eines Workers. */
    Duration pause() {
        return params.pause();
    }

    /** Ruft den Test-Hook vor einem Auftrag auf. */
    void beforeJob(Job job) {
        settings.jobHook().accept(job);
    }

    /** {@code true}, solange weder abgebrochen noch unterbrochen und die Zeitgrenze nicht erreicht ist. */
    boolean mayStart() {
        // The difference comparison stays correct if nanoTime wraps.
        return !abort.isAborted() && !Thread.currentThread().isInterrupted()
                && (deadlineNanos == Long.MAX_VALUE || System.nanoTime() - deadlineNanos < 0);
    }

    /** Der nächste Auftrag, oder {@code null}, wenn keiner mehr starten darf oder der Plan erschöpft ist. */
    Job nextJob() {
        // The hook runs before the checks, so a test can stop or abort between the hook and the
        // decision.
        settings.phaseHook().accept(EngineSettings.Phase.NEXT_JOB);
        if (!mayStart()) {
            return null;
        }
        // getAndIncrement gives every worker a distinct index without a lock. An index past the
        // total returns null and assigns no job.
        long index = nextIndex.getAndIncrement();
        if (totalJobs >= 0 && index >= totalJobs) {
            return null;
        }
        return plan.jobAt(index);
    }

    /** Wartet auf den Startslot des Auftrags; {@code false}, wenn vor der Zeitgrenze keiner frei wird. */
    boolean awaitSlot(Job job) throws AbortedException, InterruptedException {
        return limiter == null || limiter.acquire(job.files().size(), abort, deadlineNanos);
    }

    /** Schreibt im Berichtstakt den Live-Bericht, bis alle Worker fertig sind. */
    private void tickLoop() {
        try {
            // The timed await also serves as the wait between ticks. It returns true once
            // workersDone falls, which ends the loop.
            while (!workersDone.await(settings.reportInterval().toNanos(), TimeUnit.NANOSECONDS)) {
                tick();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void tick() {
        writeReport(RunState.RUNNING, null);
        checkSpace();
    }

    /**
     * Prüft den freien Speicherplatz: unter {@link EngineSettings#stopBytes()} wird der Lauf
     * angehalten, unter {@link EngineSettings#warnBytes()} einmal gewarnt.
     */
    private void checkSpace() {
        long free;
        try {
            // If free space cannot be read, this tick skips the check without logging.
            free = recorder.usableSpace();
        } catch (IOException | RuntimeException e) {
            return;
        }
        String megabytes = Texts.number(free / MEBIBYTE);
        // With the defaults, 150 MiB free is below 200 MiB and stops the run. The guard keeps each
        // later tick from logging again.
        if (free < settings.stopBytes()) {
            if (!isStopRequested()) {
                recorder.log(Texts.get("protokoll.platz.stopp", megabytes));
                stop();
            }
        } else if (free < settings.warnBytes()) {
            if (!spaceWarned) {
                spaceWarned = true;
                recorder.log(Texts.get("protokoll.platz.warnung", megabytes));
            }
        } else {
            // The flag resets when space recovers, so a later drop warns again.
            spaceWarned = false;
        }
    }

    private boolean isStopRequested() {
        synchronized (stopLock) {
            return stopRequested;
        }
    }

    /** Schreibt den Bericht; Fehler werden protokolliert. Liefert den verwendeten Stand oder {@code null}. */
    private StatsSnapshot writeReport(RunState reportState, OffsetDateTime end) {
        StatsSnapshot snapshot = null;
        try {
            stats.tokenStats(session.tokenStats());
            snapshot = stats.snapshot();
            RunReport report = ReportBuilder.build(dir, params.label(), reportState.code(), begin, end,
                    run.target(), params.toReport(run.sequence()), run.selection().files(), snapshot, host,
                    recorder.serviceVersions(), run.fileDetails());
            recorder.writeReport(report);
        } catch (IOException | RuntimeException e) {
            recorder.log(Texts.get("protokoll.bericht.fehler", ErrorChain.of(e)));
        }
        return snapshot;
    }

    /** Schließt den Lauf nach dem Ende aller Worker ab. */
    private void finish(Thread timer, Runnable onFinished) {
        RunState end;
        StatsSnapshot last = null;
        // The end state is decided under the same lock that sets ending, so a later stop() cannot
        // change it.
        synchronized (stopLock) {
            ending = true;
            end = stopRequested ? RunState.ABORTED : RunState.FINISHED;
        }
        try {
            // Counting down ends tickLoop. Joining the timer ensures no running tick writes a
            // report after the final one.
            workersDone.countDown(); joinAll(List.of(timer));
            recorder.log(Texts.get("protokoll.ende"));
            last = writeReport(end, OffsetDateTime.now(clock));
            closeSession();
            // The temp folder is deleted only after the session that used it is closed.
            if (!deleteTree(dir.tempDir())) {
                recorder.log(Texts.get("protokoll.aufraeumen.fehler", dir.tempDir()));
            }
            markInactive();
        } catch (RuntimeException e) {
            recorder.log(Texts.get("protokoll.aufraeumen.fehler", ErrorChain.of(e)));
        } finally {
            // The recorder is closed even if cleanup threw. After that come snapshot, state,
            // callback, done and observer, each reached even if an earlier step throws.
            closeRecorder();
            try {
                // last is null if writeReport failed before it took a snapshot.
                finalSnapshot = last != null ? last : stats.snapshot();
            } finally {
                state = end;
                try {
                    onFinished.run();
                } finally {
                    done.countDown();
                    // The observer is notified after done, and its exceptions are ignored.
                    notifyFinished(end);
                }
            }
        }
    }

    /** Schließt den Recorder still und ruft danach den Phasen-Hook auf. */
    private void closeRecorder() {
        try {
            try {
                recorder.close();
            } finally {
                // The hook fires even if close throws.
                settings.phaseHook().accept(EngineSettings.Phase.RECORDER_CLOSED);
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void notifyFinished(RunState end) {
        try {
            observer.finished(end);
        } catch (RuntimeException ignored) {
        }
    }

    private void closeSession() {
        try {
            session.close();
        } catch (RuntimeException e) {
            recorder.log(Texts.get("protokoll.aufraeumen.fehler", ErrorChain.of(e)));
        }
    }

    private void markInactive() {
        try {
            dir.markInactive();
        } catch (IOException | RuntimeException e) {
            recorder.log(Texts.get("protokoll.aufraeumen.fehler", ErrorChain.of(e)));
        }
    }

    private static void closeQuietly(TargetSession session) {
        try {
            session.close();
        } catch (RuntimeException ignored) {
        }
    }

    /** Protokolliert einen Fehler eines Workers. */
    void workerFailed(int worker, Job job, RuntimeException e) {
        recorder.log(Texts.get("protokoll.worker.fehler", Integer.toString(worker),
                job == null ? "-" : Long.toString(job.number()), ErrorChain.of(e)));
    }

    /** Protokolliert, dass ein Worker nach {@code failures} Fehlern aufgibt. */
    void workerGaveUp(int worker, Job job, RuntimeException e, int failures) {
        recorder.log(Texts.get("protokoll.worker.ende", Integer.toString(worker),
                job == null ? "-" : Long.toString(job.number()), ErrorChain.of(e),
                Integer.toString(failures)));
    }

    /** Wartet auf alle Threads; eine Unterbrechung wird danach wiederhergestellt. */
    private static void joinAll(List<Thread> threads) {
        boolean interrupted = false;
        for (Thread thread : threads) {
            // Join is retried after an interrupt until the thread has ended. The interrupt flag is
            // restored afterwards.
            while (true) {
                try {
                    thread.join();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Löscht einen Ordner samt Inhalt; {@code false}, wenn das nicht gelang. */
    private static boolean deleteTree(Path root) {
        // A missing folder counts as deleted.
        if (!Files.exists(root)) {
            return true;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
