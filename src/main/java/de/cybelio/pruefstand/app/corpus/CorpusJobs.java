/*
 * Runs at most one corpus-opening job at a time in its own daemon thread and keeps the most recent
 * job for polling. start decides under the object lock whether a new job may begin, then hands the
 * Work to execute, which sets the final phase, run file and message whatever happens. The worker
 * reports progress through the Job's volatile fields, and state() builds its snapshot from them
 * without locking. Cancellation only sets a flag that the unpacker must poll. On shutdown, destroy
 * sets that flag and waits a bounded time.
 */
package de.cybelio.pruefstand.app.corpus;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.status.BackgroundWork;
import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.unpack.UnpackProgress;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Der eine Entpack-Auftrag für die Weboberfläche.
 *
 * <p>Es läuft höchstens ein Auftrag zugleich. Der Beschluss ergeht unter dem
 * Schloss, das Entpacken nicht — es läuft in einem eigenen Thread und
 * schreibt nur Fortschritt; seinen Zustand sieht die Abfrage. Zumachen
 * bricht ab und wartet begrenzt auf den Lauf.</p>
 */
@Component
class CorpusJobs implements DisposableBean, BackgroundWork {

    private static final Logger LOG =
            LoggerFactory.getLogger(CorpusJobs.class);

    /** Wie lange Zumachen auf den Entpackvorgang wartet. */
    static final Duration CLOSE_WAIT = Duration.ofSeconds(10);

    /**
     * Any other phase ("fertig", "abgebrochen", "fehler") counts as finished and lets a new job
     * start.
     */
    private static final String RUNNING = "laeuft";

    /**
     * Only ever replaced, never cleared, so a finished job stays queryable until the next start;
     * guarded by this object's lock.
     */
    private Job current;

    /**
     * Die eigentliche Arbeit des Auftrags: das Entpacken und das Schreiben
     * der Laufdatei als <em>ein</em> Vorgang — nur der entstandene Pfad
     * gelangt an die Oberfläche.
     */
    @FunctionalInterface
    interface Work {
        Path run(UnpackProgress progress) throws Exception;
    }

    /**
     * Doubles as the UnpackProgress handed to the work, so the unpacker writes progress and reads
     * cancellation on the same object that state() reports.
     */
    private static final class Job implements UnpackProgress {

        /**
         * Random UUID, so a caller cannot guess another job's id.
         */
        final String id = UUID.randomUUID().toString();
        final AtomicBoolean cancel = new AtomicBoolean();
        volatile long entries;
        /**
         * -1 marks an unknown total; state() turns it into null, which State then leaves out of
         * the JSON.
         */
        volatile long entriesTotal = -1;
        volatile long bytes;
        volatile long bytesTotal = -1;
        volatile String phase = RUNNING;
        volatile String runFile;
        volatile String message;
        /**
         * Set right after the thread starts and read by destroy, which allows for it still being
         * null.
         */
        volatile Thread thread;

        @Override
        public void entry(long entriesDone, long total,
                          long bytesDone, long totalBytes) {
            this.entries = entriesDone;
            this.entriesTotal = total;
            this.bytes = bytesDone;
            this.bytesTotal = totalBytes;
        }

        @Override
        public boolean cancelled() {
            return cancel.get();
        }

        CorpusDtos.State state() {
            return new CorpusDtos.State(phase, entries,
                    entriesTotal < 0 ? null : entriesTotal,
                    bytes,
                    bytesTotal < 0 ? null : bytesTotal,
                    runFile, message);
        }
    }

    /**
     * Startet den Entpack-Auftrag.
     *
     * @throws ApiException 409, wenn schon ein Auftrag läuft
     */
    synchronized String start(Work work) {
        // Refuses only while the current job is running; a finished, cancelled or failed job is
        // simply replaced.
        if (current != null && RUNNING.equals(current.phase)) {
            throw new ApiException(HttpStatus.CONFLICT,
                    ApiTexts.get("testkorpus.laeuft.schon"),
                    ApiTexts.get("testkorpus.laeuft.schon.hinweis"));
        }
        var job = new Job();
        // Assigned before the thread starts, so a poll straight after start already finds the job
        // in phase "laeuft".
        current = job;
        // Daemon, so a running job never keeps the JVM alive on its own.
        job.thread = Thread.ofPlatform()
                .name("testkorpus-entpacken").daemon()
                .start(() -> execute(job, work));
        return job.id;
    }

    private static void execute(Job job, Work work) {
        // These defaults stand unless a branch changes them; even an Error, which no catch
        // handles, leaves phase "fehler" with the general internal message.
        String phase = "fehler";
        String message = ApiTexts.get("intern.fehler");
        String runFile = null;
        try {
            /* Entpacken und Schreiben der Laufdatei als ein Vorgang; der
             * Endzustand wird in jedem Fall gesetzt. */
            runFile = work.run(job).toAbsolutePath().toString();
            phase = "fertig";
            message = null;
        } catch (CancellationException e) {
            phase = "abgebrochen";
            message = null;
        } catch (CorpusException e) {
            LOG.info("Testkorpus nicht geöffnet: {}", e.reason());
            // A CorpusException's message goes to the interface; any other exception gets only the
            // generic message and logs just its class name.
            message = e.getMessage();
        } catch (Exception e) {
            LOG.warn("Testkorpus nicht geöffnet: {}",
                    e.getClass().getName());
        } finally {
            // Phase is written last, so a poller that sees a phase other than "laeuft" already
            // sees the matching message and run file through the volatile writes.
            job.message = message;
            job.runFile = runFile;
            job.phase = phase;
        }
    }

    /**
     * Der aktuelle Auftrag, wenn die Kennung zu ihm passt — sonst
     * <em>keiner</em>.
     */
    private synchronized Optional<Job> job(String id) {
        // Only the latest job is found; an older job's id gives an empty result and thus 404.
        return current != null && current.id.equals(id)
                ? Optional.of(current) : Optional.empty();
    }

    CorpusDtos.State state(String id) {
        return find(id).orElseThrow(CorpusJobs::missing);
    }

    /** Der Zustand des Auftrags zur Kennung, falls es ihn gibt. */
    Optional<CorpusDtos.State> find(String id) {
        return job(id).map(Job::state);
    }

    /** Bricht den Auftrag ab: setzt die Marke, die der Entpackvorgang über
     * {@code cancelled()} abfragt. */
    void cancel(String id) {
        // A cancel on a job that has already finished just sets a flag that nobody reads.
        job(id).ifPresentOrElse(
                job -> job.cancel.set(true), () -> {
                    throw missing();
                });
    }

    private static ApiException missing() {
        return new ApiException(HttpStatus.NOT_FOUND,
                ApiTexts.get("testkorpus.auftrag.fehlt"));
    }

    /* ---------- Zumachen (BackgroundWork) ---------- */

    @Override
    public synchronized boolean active() {
        // Reports true only while the current job is in phase "laeuft".
        return current != null && RUNNING.equals(current.phase);
    }

    @Override
    public void destroy() throws InterruptedException {
        Job job;
        // Only the read of current is locked; the wait below runs without holding the lock.
        synchronized (this) {
            job = current;
        }
        // Nothing to stop when no job exists or the last one has already ended.
        if (job == null || !RUNNING.equals(job.phase)) {
            return;
        }
        job.cancel.set(true);
        Thread thread = job.thread;
        if (thread != null) {
            // Waits at most CLOSE_WAIT, 10 seconds; if the unpacker has not reacted by then,
            // destroy returns anyway.
            thread.join(CLOSE_WAIT);
        }
    }
}
