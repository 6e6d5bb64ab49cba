package de.cybelio.pruefstand.app.status;

import de.cybelio.pruefstand.app.launch.RunningApp;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Orderly app shutdown: refuse new runs, stop a running run and wait for it within the
 * grace window — and only then close the app. The stop and the closing run in their
 * own thread, since waiting for the run may block for the whole grace window.
 */
@Component
class AppShutdown {

    /**
     * This is the grace window for the run to end; the app closes afterwards either way.
     */
    private static final Duration RUN_END = Duration.ofSeconds(60L);

    private static final Logger LOG = LoggerFactory.getLogger(AppShutdown.class);

    private final ActiveRunSource runs;
    private final RunningApp app;
    private final AtomicBoolean closing = new AtomicBoolean();

    AppShutdown(ActiveRunSource runs, RunningApp app) {
        this.runs = runs;
        this.app = app;
    }

    /** Refuses new runs from now on; a running run is not stopped. */
    void refuseNewRuns() {
        runs.refuseNewRuns();
    }

    /**
     * Stops a running run and then closes the whole app, off the calling thread.
     * Only the first call has an effect.
     */
    void closeInBackground() {
        // compareAndSet lets only the first caller start the thread, even when the idle shutdown
        // and the shutdown request both call this.
        if (closing.compareAndSet(false, true)) {
            Thread.ofPlatform().name("pruefstand-beenden").start(this::stopAndClose);
        }
    }

    private void stopAndClose() {
        try {
            if (!runs.stopAndAwait(RUN_END)) {
                LOG.warn("Der Lauf endete nicht binnen {} s; die App wird trotzdem beendet.",
                        RUN_END.toSeconds());
            }
        } catch (InterruptedException e) {
            // This restores the interrupt flag; the finally block still closes the app.
            Thread.currentThread().interrupt();
        } finally {
            // The app closes even when the wait was interrupted or the run did not end.
            app.close();
        }
    }
}
