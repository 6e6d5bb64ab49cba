/*
 * Runs probe work in the background on one virtual thread per job, keyed by a random UUID in a
 * concurrent map, and limits how many run at once with an atomic counter. Each job's final state
 * is set once by finish, by whichever comes first: the work's result, its failure, a cancel or
 * shutdown. Cancel and shutdown then fire the job's AbortSignal so its HTTP calls stop. Finished
 * jobs stay readable for ten minutes after they end; every start, state read and cancel first
 * purges older ones. The counter also answers active() for BackgroundWork.
 */
package de.cybelio.pruefstand.app.probe;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.status.BackgroundWork;
import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.secret.SecretResolver;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;

/**
 * Testaufrufe im Hintergrund: Der Aufruf-POST antwortet sofort, das Ergebnis liegt
 * bis zum Abruf bereit. Begrenzte Parallelität und abbrechbare HTTP-Aufrufe bei
 * Abbruch und Ende.
 */
@Component
class ProbeJobs implements BackgroundWork {

    /** Höchstzahl gleichzeitiger Testaufrufe. */
    static final int MAX_CONCURRENT = 4;

    private static final Logger LOG = LoggerFactory.getLogger(ProbeJobs.class);
    private static final long SHUTDOWN_WAIT_MS = 5_000;

    /** Meldet, ob gerade ein Testaufruf läuft. */
    @Override
    public boolean active() {
        // Counts jobs whose thread has not yet left execute, including cancelled ones that are
        // still unwinding.
        return running.get() > 0;
    }

    /** Eine Probe-Durchführung als Funktion. */
    @FunctionalInterface
    interface Work {
        JsonNode run(AbortSignal abort) throws Exception;
    }

    /**
     * Retention runs from the finish time, not the start; unfinished jobs are never purged.
     */
    private static final Duration KEEP = Duration.ofMinutes(10);

    private static final class Job {
        /**
         * Passed to the work; abort() asks it to stop its HTTP calls.
         */
        final AbortSignal abort = new AbortSignal();
        /**
         * Volatile so a polling request thread sees the state written by the job thread.
         */
        volatile ProbeDtos.State state = new ProbeDtos.State("laeuft", null, null, null);
        /**
         * Assigned only after the thread has started, so shutdown has to allow null.
         */
        volatile Thread thread;
        /** Zeitpunkt des Endergebnisses; null, solange der Job läuft. */
        volatile Instant finished;

        /**
         * Legt das Endergebnis fest - höchstens einmal. Ein Abbruch, der bei einer
         * bereits abgeschlossenen Probe ankommt, verfälscht deren Ergebnis nicht.
         */
        synchronized void finish(ProbeDtos.State s) {
            // The null check under the lock makes the first finish win: after a cancel, a result
            // arriving later leaves the state at "fehler".
            if (finished == null) {
                state = s;
                finished = Instant.now();
            }
        }
    }

    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /** Zahl der gerade laufenden Testaufrufe. */
    private final AtomicInteger running = new AtomicInteger();
    private final SecretResolver secrets;

    ProbeJobs(SecretResolver secrets) {
        this.secrets = secrets;
    }

    /** Startet die Probe und antwortet sofort mit ihrer Kennung. */
    String start(Work work) {
        purge();
        // Incrementing before the check keeps concurrent starts from overshooting: with 4 running,
        // a fifth start reaches 5, undoes it and gets 429.
        if (running.incrementAndGet() > MAX_CONCURRENT) {
            running.decrementAndGet();
            throw new ApiException(HttpStatus.TOO_MANY_REQUESTS, ApiTexts.get("probe.zu.viele"));
        }
        var id = UUID.randomUUID().toString();
        var job = new Job();
        // Registered before the thread starts, so a poll right after the response already finds
        // the job.
        jobs.put(id, job);
        job.thread = Thread.ofVirtual().name("testaufruf-" + id).start(() -> execute(job, work));
        return id;
    }

    private void execute(Job job, Work work) {
        try {
            var report = work.run(job.abort);
            job.finish(new ProbeDtos.State("fertig", report, null, null));
        } catch (Exception e) {
            LOG.warn("Testaufruf fehlgeschlagen: {} {}", e.getClass().getName(),
                    secrets.redactor().redact(String.valueOf(e.getMessage())));
            job.finish(new ProbeDtos.State("fehler", null, ApiTexts.get("intern.fehler"),
                    ApiTexts.get("intern.fehler.hinweis")));
        } finally {
            // Decrements exactly once for every start that passed the limit, whatever way the work
            // ended.
            running.decrementAndGet();
        }
    }

    /** Bricht die HTTP-Aufrufe der noch laufenden Proben ab und räumt auf. */
    @PreDestroy
    void shutdown() {
        // One deadline for all threads together: 5 000 ms becomes 5 000 000 000 ns from now.
        long end = System.nanoTime() + SHUTDOWN_WAIT_MS * 1_000_000;
        for (var job : jobs.values()) {
            // Only unfinished jobs are marked aborted and signalled; finished results stay as they
            // were.
            if (job.finished == null) {
                job.finish(new ProbeDtos.State("fehler", null, ApiTexts.get("probe.abgebrochen"), null));
                job.abort.abort();
            }
        }
        // Die Wartefrist gilt für alle Threads zusammen, nicht für jeden einzeln.
        for (var job : jobs.values()) {
            Thread t = job.thread;
            // Milliseconds left of the shared budget; once it reaches 0 the remaining threads are
            // not waited for.
            long left = (end - System.nanoTime()) / 1_000_000;
            if (t != null && left > 0) {
                try {
                    t.join(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting for the remaining threads.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    ProbeDtos.State state(String id) {
        return find(id).state;
    }

    /** Bricht den Testaufruf ab. */
    void cancel(String id) {
        var job = find(id);
        // On an already finished job this keeps its result but still fires the abort signal;
        // unknown or purged ids get 404 from find.
        job.finish(new ProbeDtos.State("fehler", null, ApiTexts.get("probe.abgebrochen"), null));
        job.abort.abort();
    }

    private Job find(String id) {
        // Purging first means an id whose job ended more than ten minutes ago yields 404.
        purge();
        var job = jobs.get(id);
        if (job == null) {
            throw new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("probe.fehlt"));
        }
        return job;
    }

    private void purge() {
        var limit = Instant.now().minus(KEEP);
        // Removing through the values view deletes the entries from the concurrent map itself.
        jobs.values().removeIf(j -> j.finished != null && j.finished.isBefore(limit));
    }
}
