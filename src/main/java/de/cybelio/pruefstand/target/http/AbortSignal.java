package de.cybelio.pruefstand.target.http;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// turns the abort of a run into something that running work can register on
// and that sleeping work wakes up from
public final class AbortSignal {

    // the handle of a registration, dropped once the thing it watched is done
    public interface Registration extends AutoCloseable {
        @Override
        void close();
    }

    private static final Registration NONE = () -> { };

    private final CountDownLatch aborted = new CountDownLatch(1);
    /**
     * Insertion order is the order the actions run. Registering the same Runnable twice keeps one
     * entry, and closing either handle removes it.
     */
    private final Set<Runnable> actions = new LinkedHashSet<>();

    // reports abort to everything that registered, once, from any thread
    public void abort() {
        List<Runnable> toRun;
        // The check, the count-down and the snapshot share one lock with onAbort. A racing
        // registration therefore either lands in the snapshot or sees the abort and runs itself,
        // never both and never neither.
        synchronized (actions) {
            if (isAborted()) {
                return;
            }
            aborted.countDown();
            toRun = new ArrayList<>(actions);
            actions.clear();
        }
        // The actions run outside the lock, so a slow action does not hold up registrations from
        // other threads.
        runAll(toRun);
    }

    /**
     * Every action runs even if earlier ones throw. The first failure is rethrown, with the later
     * ones suppressed on it.
     */
    private static void runAll(List<Runnable> toRun) {
        RuntimeException first = null;
        for (Runnable action : toRun) {
            try {
                action.run();
            } catch (RuntimeException e) {
                if (first == null) {
                    first = e;
                } else {
                    first.addSuppressed(e);
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }

    // checked whenever doing something new would be pointless
    public boolean isAborted() {
        return aborted.getCount() == 0;
    }

    // registers an action for when the abort comes, and runs it at once if it
    // already came
    public Registration onAbort(Runnable action) {
        synchronized (actions) {
            if (!isAborted()) {
                actions.add(action);
                return () -> {
                    synchronized (actions) {
                        actions.remove(action);
                    }
                };
            }
        }
        // This runs on the caller's thread, outside the lock, and there is nothing to remove
        // afterwards.
        action.run();
        return NONE;
    }

    // a pause that an abort cuts short instead of waiting it out
    public void sleep(Duration duration) throws AbortedException, InterruptedException {
        // A negative duration waits zero. The check before await lets an abort that has already
        // come throw without waiting.
        if (isAborted() || aborted.await(Math.max(0L, duration.toNanos()), TimeUnit.NANOSECONDS)) {
            throw new AbortedException();
        }
    }
}
