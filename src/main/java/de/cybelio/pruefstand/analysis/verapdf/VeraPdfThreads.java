package de.cybelio.pruefstand.analysis.verapdf;

import java.io.Serial;
import java.lang.System.Logger.Level;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Thread-Pool f&uuml;r veraPDF-Validierungen mit einer festen Zahl gleichzeitiger Auftr&auml;ge.
 *
 * <p>Eine abgebrochene Validierung kann auf ihrem Thread weiterlaufen. Solche Validierungen
 * werden als h&auml;ngend gez&auml;hlt; f&uuml;r sie w&auml;chst der Pool um bis zu {@code size}
 * zus&auml;tzliche Threads, bis sie von selbst enden (vgl. {@link RunningValidation}).
 */
final class VeraPdfThreads implements AutoCloseable {

    enum Abort {TIMEOUT, CANCELLED}

    /**
     * Alle Threads sind von abgebrochenen, noch laufenden Validierungen belegt.
     */
    static final class BlockedException extends RuntimeException {

        @Serial
        private static final long serialVersionUID = 1L;

        BlockedException() {
            super("Alle veraPDF-Threads sind von abgebrochenen Validierungen belegt.");
        }
    }

    private static final System.Logger LOG = System.getLogger(VeraPdfThreads.class.getName());

    /**
     * Wie lange {@link #close()} auf laufende Validierungen wartet.
     */
    private static final Duration CLOSE_GRACE = Duration.ofSeconds(10);

    private final int size;
    private final ThreadPoolExecutor executor;
    private final Runnable afterEach;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition freed = lock.newCondition();

    /**
     * Angenommene, noch nicht freigegebene Auftr&auml;ge.
     */
    private int busy;
    /**
     * Abgebrochene Validierungen, die noch nicht geendet sind.
     */
    private int stuck;

    /**
     * @param size      Wie viele Validierungen gleichzeitig laufen d&uuml;rfen
     * @param afterEach Aufr&auml;umen nach jeder Validierung, noch auf dem Thread
     */
    VeraPdfThreads(int size, Runnable afterEach) {
        if (size < 1) {
            throw new IllegalArgumentException("Der veraPDF-Pool braucht mindestens einen Thread.");
        }
        this.size = size;
        this.afterEach = afterEach;
        ClassLoader loader = VeraPdfThreads.class.getClassLoader();
        // Daemon threads do not keep the JVM alive when a stuck validation never ends. Inheritable
        // thread locals are not copied from the caller that happens to start a thread.
        ThreadFactory platform = Thread.ofPlatform()
                                         .name("verapdf-", 1)
                                         .daemon(true)
                                         .inheritInheritableThreadLocals(false)
                                         .factory();
        // Core and maximum size start out equal and the queue is unbounded, so the pool only grows
        // or shrinks through resize.
        executor = new ThreadPoolExecutor(
                size,
                size,
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                task -> {
                    Thread thread = platform.newThread(task);
                    // Threads nutzen den Classloader dieser Klasse als Kontext-Classloader.
                    thread.setContextClassLoader(loader);
                    return thread;
                });
    }

    int size() {
        return size;
    }

    /**
     * F&uuml;hrt eine Validierung aus und wartet h&ouml;chstens {@code timeout} auf ihr Ergebnis.
     * Bei Frist&uuml;berschreitung oder Unterbrechung wird {@code onAbort} mit dem Grund aufgerufen.
     *
     * @throws TimeoutException      Die Frist ist abgelaufen
     * @throws InterruptedException  Unterbrochen, w&auml;hrend auf einen Thread oder das Ergebnis gewartet wurde
     * @throws ExecutionException    Die Validierung hat eine Ausnahme geworfen
     * @throws BlockedException      Alle Threads sind von abgebrochenen Validierungen belegt
     */
    <T> T call(Callable<T> task, Duration timeout, Consumer<Abort> onAbort) throws TimeoutException, InterruptedException, ExecutionException {
        // acquire comes before submit, so accepted plus stuck jobs never exceed the pool's thread
        // count.
        acquire();
        var job = new Job<>(task);
        Future<T> future;
        try {
            future = executor.submit(job);
        } catch (RejectedExecutionException e) { // Pool bereits geschlossen
            // The permit is returned before rethrowing; otherwise busy would stay raised for good.
            release(job);
            throw e;
        }
        try {
            T result = future.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
            release(job);
            return result;
        } catch (TimeoutException | InterruptedException e) {
            // cancel(true) only interrupts, and a validation may keep running anyway. onAbort lets
            // the caller cancel it, then release counts it as stuck if it had started.
            future.cancel(true);
            onAbort.accept(e instanceof TimeoutException ? Abort.TIMEOUT : Abort.CANCELLED);
            release(job);
            throw e;
        } catch (ExecutionException | RuntimeException e) {
            release(job);
            throw e;
        }
    }

    /**
     * Aktuelle Kerngr&ouml;&szlig;e des Pools.
     */
    int poolSize() {
        lock.lock();
        try {
            return executor.getCorePoolSize();
        } finally {
            lock.unlock();
        }
    }

    private void acquire() throws InterruptedException {
        lock.lock();
        try {
            // This waits while every thread is taken by accepted or stuck jobs. Example: size 2
            // with stuck 1 gives 3 threads, so with busy 2 the caller waits.
            while (threads() - busy - stuck <= 0) {
                // Only once stuck reaches 2·size are all threads occupied by stuck jobs, since the
                // extra threads are capped at size. Waiting could then last indefinitely, so the
                // call fails at once. Example: size 2 with stuck 4.
                if (threads() - stuck <= 0) {
                    throw new BlockedException();
                }
                freed.await();
            }
            busy++;
        } finally {
            lock.unlock();
        }
    }

    private void release(Job<?> job) {
        lock.lock();
        try {
            busy--;
            // Only a job that had started can become stuck: RUNNING changes to ABANDONED, while a
            // finished job is DONE and the exchange fails.
            if (job.state.compareAndSet(Job.RUNNING, Job.ABANDONED)) {
                stuck++;
                resize();
            } else {
                // Noch nicht gestartet: der Job läuft dann nicht mehr an.
                job.state.compareAndSet(Job.NEW, Job.ABANDONED);
            }
            // signalAll is used because a freed slot or a resize can unblock several waiters or
            // change the blocked decision.
            freed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Eine abgebrochene Validierung ist zu Ende.
     */
    private void finishAbandoned() {
        lock.lock();
        try {
            stuck--;
            // The pool shrinks again as stuck jobs end.
            resize();
            freed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private int threads() {
        // Extra threads for stuck jobs are capped at size. Example: size 4 with 6 stuck gives 8
        // threads.
        return size + Math.min(stuck, size);
    }

    private void resize() {
        int target = threads();
        // Reihenfolge so, dass die Kerngröße nie über der Maximalgröße liegt.
        if (target > executor.getMaximumPoolSize()) {
            // setMaximumPoolSize rejects a value below the core size, and setCorePoolSize rejects
            // one above the maximum, hence the order of these calls.
            executor.setMaximumPoolSize(target);
            executor.setCorePoolSize(target);
        } else if (target < executor.getCorePoolSize()) {
            executor.setCorePoolSize(target);
            executor.setMaximumPoolSize(target);
        }
    }

    @Override
    public void close() {
        executor.shutdown();
        try {
            // Threads still running after the grace period are interrupted; stuck validations may
            // outlive close as daemon threads.
            if (!executor.awaitTermination(CLOSE_GRACE.toNanos(), TimeUnit.NANOSECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Auftrag mit Zustand, damit abgebrochene Validierungen erkannt und gez&auml;hlt werden.
     */
    private final class Job<T> implements Callable<T> {

        /**
         * States move NEW to RUNNING at start, RUNNING to DONE at a normal end, and NEW or RUNNING
         * to ABANDONED on release after an abort. Each step is a compareAndSet, so start and
         * release cannot both win.
         */
        static final int NEW = 0;
        static final int RUNNING = 1;
        static final int DONE = 2;
        static final int ABANDONED = 3;

        final AtomicInteger state = new AtomicInteger(NEW);
        private final Callable<T> task;

        Job(Callable<T> task) {
            this.task = task;
        }

        @Override
        public T call() throws Exception {
            if (!state.compareAndSet(NEW, RUNNING)) {
                // Bereits abgebrochen, während der Auftrag in der Warteschlange lag.
                return null;
            }
            try {
                return task.call();
            } finally {
                try {
                    // Cleanup runs on the pool thread after every started job, even a failing one.
                    // A cleanup failure is only logged, so it never replaces the task's result or
                    // exception.
                    afterEach.run();
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "veraPDF: Aufräumen nach der Validierung fehlgeschlagen.", e);
                }
                ended();
            }
        }

        private void ended() {
            lock.lock();
            try {
                // This runs under the lock so it cannot interleave with release: either release
                // counts the job as stuck and this call removes it again, or neither happens.
                // finishAbandoned re-enters the ReentrantLock.
                if (!state.compareAndSet(RUNNING, DONE)) {
                    // Abgebrochen: die hängende Validierung ist nun zu Ende.
                    finishAbandoned();
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
