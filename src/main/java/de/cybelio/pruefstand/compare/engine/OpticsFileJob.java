package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.analysis.optics.OpticsException;
import de.cybelio.pruefstand.analysis.optics.OpticsSettings;
import de.cybelio.pruefstand.analysis.optics.PageDiff;
import de.cybelio.pruefstand.compare.text.Texts;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.lang.System.Logger.Level;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs the visual comparison of one file against all of its comparison
 * folders in a separate thread, within a time limit. Difference images are
 * written into the image folder; on timeout or interruption a write still in
 * progress is awaited before the results are returned.
 */
final class OpticsFileJob {

    /**
     * One comparison folder to compare against; {@code source} is the index
     * of its source in the run.
     */
    record Pair(int source, String abbreviation, Path reference, Path comparison) {
    }

    /**
     * The pages of one comparison folder plus the message that ended its
     * comparison early, or {@code null}.
     */
    record Outcome(List<PageDiff> pages, String message) {
    }

    /**
     * How long {@link #close} waits for a write that is still running before
     * it logs a warning and moves on.
     */
    static final Duration WRITE_WAIT = Duration.ofSeconds(10);

    private static final System.Logger LOG = System.getLogger(OpticsFileJob.class.getName());

    /**
     * Daemon threads, so a comparison still running does not keep the JVM
     * alive.
     */
    private static final ThreadFactory THREADS =
            Thread.ofPlatform().daemon().name("abgleich-optik-", 1).factory();

    private final List<Pair> pairs;
    private final Path imageDir;
    private final OpticsSettings settings;
    private final PageComparer comparer;
    private final Duration limit;
    private final ThreadFactory threads;
    private final List<List<PageDiff>> pages = new ArrayList<>();
    private final String[] messages;
    private final boolean[] finished;
    /**
     * The image being written right now, or {@code null}. Cleared when the
     * page with this image is reported.
     */
    private Path writing;
    /**
     * Set once the run is given up; no further image paths are handed out.
     */
    private boolean closed;
    /**
     * Set once the results have been taken; pages that still arrive are
     * dropped and their images deleted.
     */
    private boolean taken;

    OpticsFileJob(List<Pair> pairs, Path imageDir, OpticsSettings settings,
            PageComparer comparer, Duration limit) {
        this(pairs, imageDir, settings, comparer, limit, THREADS);
    }

    OpticsFileJob(List<Pair> pairs, Path imageDir, OpticsSettings settings,
            PageComparer comparer, Duration limit, ThreadFactory threads) {
        // The index of a pair here is its index in messages, finished and pages, and in the
        // outcomes of run().
        this.pairs = List.copyOf(pairs);
        this.imageDir = imageDir;
        this.settings = settings;
        this.comparer = comparer;
        this.limit = limit;
        this.threads = threads;
        this.messages = new String[pairs.size()];
        this.finished = new boolean[pairs.size()];
        pairs.forEach(pair -> this.pages.add(new ArrayList<>()));
    }

    /**
     * @return the comparison folders of this run, in the order of
     *         {@link #run()}.
     */
    List<Pair> pairs() {
        return pairs;
    }

    /**
     * Runs the comparison and returns one outcome per comparison folder, in
     * the order of {@link #pairs()}. Failures and the timeout end up as
     * messages next to the pages compared so far.
     *
     * @throws InterruptedException when the calling thread got interrupted;
     *         then all results are given up.
     */
    List<Outcome> run() throws InterruptedException {
        FutureTask<Void> task = new FutureTask<>(this::work, null);
        try {
            // A ThreadFactory may return null for a rejected request; starting it then throws a
            // NullPointerException, which the RuntimeException branch reports.
            threads.newThread(task).start();
        } catch (OutOfMemoryError e) {
            // No thread could be started.
            return close(failure(Texts.get("optik.speicher")));
        } catch (RuntimeException e) {
            // A rejected thread is reported as a failure of every pair.
            return close(failure(ErrorChain.of(e)));
        }
        String unfinished;
        try {
            task.get(limit.toNanos(), TimeUnit.NANOSECONDS);
            unfinished = null;
        } catch (TimeoutException e) {
            // Only pairs that had not finished get the timeout message; finished pairs keep their
            // own.
            unfinished = Texts.get("optik.zeitlimit", seconds(limit));
        } catch (ExecutionException e) {
            // Errors that work() does not catch end up here.
            unfinished = failure(ErrorChain.of(e.getCause()));
        } catch (InterruptedException e) {
            // Interrupted: give the run up and pass the interruption on.
            task.cancel(true);
            close(null);
            throw e;
        }
        // Does nothing after normal completion. After a timeout or failure it interrupts the
        // worker so the comparer can stop.
        task.cancel(true);
        return close(unfinished);
    }

    private static String failure(String detail) {
        return Texts.get("optik.nicht.moeglich", detail);
    }

    private void work() {
        for (int i = 0; i < pairs.size(); i++) {
            int index = i;
            Pair pair = pairs.get(i);
            String failure = null;
            try {
                // target hands out image paths and add collects pages; both synchronize with
                // close.
                comparer.compare(pair.reference(), pair.comparison(), settings,
                        page -> target(pair, page), page -> add(index, page));
            } catch (InterruptedException e) {
                // Abandoned: all results are given up.
                return;
            } catch (OpticsException e) {
                failure = failure(e.getMessage());
            } catch (RuntimeException e) {
                failure = failure(ErrorChain.of(e));
            } catch (OutOfMemoryError e) {
                failure = failure(Texts.get("optik.speicher"));
            } catch (StackOverflowError e) {
                failure = failure(Texts.get("optik.tiefe"));
            } finally {
                // If the comparer ends before reporting the page whose image it was writing, that
                // partial image is deleted and a waiting close is woken.
                abandon();
            }
            if (!finish(index, failure)) {
                // Abandoned by the wait: the run is given up.
                return;
            }
        }
    }

    /**
     * Throwing here once closed keeps the comparer from starting a new image while close waits or
     * after it returned.
     */
    private synchronized Path target(Pair pair, int page) {
        if (closed) {
            throw new IllegalStateException(Texts.get("optik.zeitlimit", seconds(limit)));
        }
        // One image per pair and page, e.g. "B-seite-3.png" for abbreviation B, page 3.
        writing = imageDir.resolve(pair.abbreviation() + "-seite-" + page + ".png");
        return writing;
    }

    private synchronized void add(int index, PageDiff page) {
        // Only the page that carries the image currently being written ends the wait of close.
        if (page.image() != null && page.image().equals(writing)) {
            // The image being written is complete.
            writing = null;
            notifyAll();
        }
        if (taken) {
            if (page.image() != null) {
                // The results were already taken: leave no image behind.
                delete(page.image());
            }
        } else {
            this.pages.get(index).add(page);
        }
    }

    /**
     * Deletes an image that was still being written when the comparison
     * ended.
     */
    private synchronized void abandon() {
        if (writing != null) {
            delete(writing);
            writing = null;
            notifyAll();
        }
    }

    /**
     * @return whether the run may continue; {@code false} when it was
     *         abandoned and the results are given up.
     */
    private synchronized boolean finish(int index, String failure) {
        if (taken) {
            return false;
        }
        messages[index] = failure;
        finished[index] = true;
        // Also false while close is still waiting; the message is recorded, but no further pair is
        // started.
        return !closed && !Thread.currentThread().isInterrupted();
    }

    /**
     * Gives the run up and takes the results that were found in the meantime.
     * Waits up to {@link #WRITE_WAIT} for a write that is still running;
     * afterwards an arriving image gets deleted on the spot.
     *
     * @param unfinished the message for comparison folders that did not
     *        finish, or {@code null}.
     */
    private synchronized List<Outcome> close(String unfinished) {
        // Set before waiting, so target refuses new images while the running write is awaited.
        closed = true;
        long deadline = System.nanoTime() + WRITE_WAIT.toNanos();
        boolean interrupted = false;
        while (writing != null) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                LOG.log(Level.WARNING, "Differenzbild nach " + WRITE_WAIT
                        + " noch im Schreiben: " + writing);
                break;
            }
            try {
                // timedWait releases the monitor, so add and abandon can clear writing and call
                // notifyAll.
                TimeUnit.NANOSECONDS.timedWait(this, left);
            } catch (InterruptedException e) {
                // Keep waiting; the interrupt flag is restored afterwards.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // Set only after the wait, so a page finished within WRITE_WAIT is still kept and its
        // image stays.
        taken = true;
        List<Outcome> out = new ArrayList<>();
        for (int i = 0; i < pairs.size(); i++) {
            // With unfinished null, unfinished pairs get no message; a finished pair's message is
            // null when it completed without failure.
            out.add(new Outcome(List.copyOf(pages.get(i)),
                    finished[i] ? messages[i] : unfinished));
        }
        return out;
    }

    private static void delete(Path image) {
        try {
            Files.deleteIfExists(image);
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Differenzbild nicht gelöscht: " + image, e);
        }
    }

    static String seconds(Duration limit) {
        // The limit in seconds with a decimal comma, e.g. 1500 ms gives "1,5" and 300 s gives
        // "300"; toPlainString avoids "3E+2".
        return BigDecimal.valueOf(limit.toNanos()).movePointLeft(9)
                .stripTrailingZeros().toPlainString().replace('.', ',');
    }
}
