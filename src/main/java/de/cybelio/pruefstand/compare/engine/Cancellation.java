package de.cybelio.pruefstand.compare.engine;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abbruchzustand eines Abgleichs: von außen angefordert oder intern, etwa nach einer
 * Unterbrechung des aufrufenden Threads. Eine solche Unterbrechung wird vermerkt, damit sie am
 * Ende wiederhergestellt werden kann.
 */
final class Cancellation {

    /**
     * This flag belongs to the caller and is only read here.
     */
    private final AtomicBoolean external;

    private final AtomicBoolean internal = new AtomicBoolean();

    private volatile boolean callerInterrupted;

    Cancellation(AtomicBoolean external) {
        this.external = external;
    }

    boolean requested() {
        return external.get() || internal.get();
    }

    /** Fordert den Abbruch intern an. */
    void request() {
        // Internal requests use their own flag, so the caller's flag is never modified.
        internal.set(true);
    }

    /** Der aufrufende Thread wurde unterbrochen; das gilt zugleich als Abbruch. */
    void callerInterrupted() {
        // Kept separate so run can restore the interrupt status after cleanup.
        callerInterrupted = true;
        internal.set(true);
    }

    boolean wasCallerInterrupted() {
        return callerInterrupted;
    }
}
