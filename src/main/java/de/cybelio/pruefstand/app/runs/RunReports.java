/*
 * Writes run reports behind one static lock, so on-demand regeneration and background writes never
 * run at the same time. `writeWhenFinished` starts one virtual thread per run. That thread waits
 * for the run to end, writes the report, and then writes the key figures even if the report
 * failed. Writer threads are tracked in `PENDING`, so `pending` and `awaitPending` can see or wait
 * for writers that are still in flight.
 */
package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.app.api.Downloads;
import de.cybelio.pruefstand.figures.store.KeyFiguresStore;
import de.cybelio.pruefstand.report.run.RunReportWriter;
import de.cybelio.pruefstand.run.engine.RunHandle;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schreibt Laufberichte serialisiert, auch im Hintergrund nach Laufende.
 */
final class RunReports {

    private static final Logger LOG = LoggerFactory.getLogger(RunReports.class);

    /** Serialisiert alle Berichtsschreibvorgänge. */
    private static final Object LOCK = new Object();
    /**
     * Hintergrundschreiber, die noch laufen.
     */
    private static final Set<Thread> PENDING = ConcurrentHashMap.newKeySet();

    private RunReports() {
    }

    /** Schreibt den Laufbericht unter dem gemeinsamen Schloss. */
    static void write(RunDirectory dir) throws IOException {
        // Takes the same lock as `ensureCurrent`, so a background write and a download-triggered
        // regeneration run one after the other.
        synchronized (LOCK) {
            RunReportWriter.write(dir);
        }
    }

    /** Stellt sicher, dass {@code lauf.html} existiert, das aktuelle Druckskript enthält und nicht älter als der Bericht ist; schreibt sie sonst neu. */
    static Path ensureCurrent(RunDirectory dir) throws IOException {
        var html = dir.dir().resolve("lauf.html");
        synchronized (LOCK) {
            // The report is rewritten if the HTML is missing, lacks the current print script, or
            // is older than `dir.report()`. For example, HTML from 10:00 and a report from 10:05
            // give a comparison below 0, so it is rewritten. Check and write share one lock so
            // that two requests do not both write.
            if (!Files.isRegularFile(html)
                    || !Downloads.hasCurrentScript(html,
                            "document.getElementById('print').addEventListener('click',function(){print()})")
                    || Files.getLastModifiedTime(html).compareTo(Files.getLastModifiedTime(dir.report())) < 0) {
                RunReportWriter.write(dir);
            }
        }
        return html;
    }

    /** Schreibt Bericht und Kennzahlen in einem virtuellen Thread, sobald der Lauf endet. */
    static void writeWhenFinished(RunHandle handle) {
        // The thread is created unstarted so it can be registered in `PENDING` before it runs.
        Thread writer = Thread.ofVirtual().name("lauf-bericht-" + handle.id()).unstarted(() -> {
            try {
                // Blocks until the run ends.
                handle.await();
                var dir = new RunDirectory(handle.directory());
                try {
                    write(dir);
                } finally {
                    // The `finally` makes sure key figures are attempted even when writing the
                    // report throws.
                    writeKeyFigures(dir);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag. An interrupted writer writes neither the report nor
                // the key figures.
                Thread.currentThread().interrupt();
            } catch (IOException | RuntimeException e) {
                // Report failures arrive here after the key figures step. `writeKeyFigures`
                // handles its own failures, so it never reaches this catch.
                LOG.warn("Laufbericht {} nicht geschrieben: {}", handle.id(), e.getClass().getName());
            } finally {
                // The writer always removes itself, whatever the outcome, so `pending()` cannot
                // stay true forever.
                PENDING.remove(Thread.currentThread());
            }
        });
        // Vor dem Start eintragen, damit awaitPending den Schreiber nicht verpasst.
        PENDING.add(writer);
        writer.start();
    }

    private static void writeKeyFigures(RunDirectory dir) {
        try {
            KeyFiguresStore.ensure(dir);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Kennzahlen {} nicht geschrieben: {}", dir.id(), e.getClass().getName());
        }
    }

    /** {@code true}, solange irgendein Hintergrundschreiber noch aktiv ist. */
    static boolean pending() {
        return !PENDING.isEmpty();
    }

    /** Wartet per {@code join} auf alle zum Aufrufzeitpunkt eingetragenen Schreiber, höchstens bis {@code max} verstrichen ist. */
    static void awaitPending(Duration max) throws InterruptedException {
        // One deadline covers all writers. With a maximum of 5 s and two writers, if the first
        // takes 4 s the second gets only about 1 s.
        long deadline = System.nanoTime() + max.toNanos();
        // Iterating over a copy keeps writers that remove themselves from disturbing the loop.
        // Writers registered after this point are not waited on.
        for (Thread writer : Set.copyOf(PENDING)) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return;
            }
            // `join` returns early when the thread ends and simply returns on timeout, so the loop
            // moves on to the next writer.
            writer.join(Duration.ofNanos(left));
        }
    }
}
