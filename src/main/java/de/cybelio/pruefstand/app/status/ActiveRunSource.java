package de.cybelio.pruefstand.app.status;

import java.time.Duration;

/** The control the REST layer needs over a running run. */
public interface ActiveRunSource {

    /** The id of the currently running run, or `null`. */
    String currentRunId();

    /** Refuses every new run from now on. */
    void refuseNewRuns();

    /** Stops the run and waits for it; {@code true} when it actually ended. */
    boolean stopAndAwait(Duration grace) throws InterruptedException;
}
