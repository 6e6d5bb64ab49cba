package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.target.job.Job;

import java.time.Duration;
import java.util.function.Consumer;

/**
 * Interne Stellschrauben des Lauf-Motors: der Takt des Live-Berichts, die Warn- und Haltegrenze für
 * freien Speicherplatz sowie Test-Hooks, die vor jedem Auftrag ({@link #jobHook()}) und an festen
 * Stellen im Ablauf ({@link #phaseHook()}) aufgerufen werden.
 */
record EngineSettings(Duration reportInterval, long warnBytes, long stopBytes,
        Consumer<Job> jobHook, Consumer<Phase> phaseHook) {

    /** Feste Stellen im Lauf-Ablauf, an denen der {@link #phaseHook()} aufgerufen wird. */
    enum Phase {
        /** Der Takt-Thread ist gestartet. */
        TIMER_STARTED,
        /** Der Recorder wurde am Laufende geschlossen. */
        RECORDER_CLOSED,
        /** Ein Worker holt seinen nächsten Auftrag. */
        NEXT_JOB
    }

    /** 10 s Berichtstakt, Warnung unter 1 GiB, Halt unter 200 MiB freiem Speicher. */
    static final EngineSettings DEFAULT =
            new EngineSettings(Duration.ofSeconds(10), 1073741824L, 209715200L);

    /** Ohne Hooks. */
    EngineSettings(Duration reportInterval, long warnBytes, long stopBytes) {
        // Both hooks default to no-ops, so the engine can call them without a null check.
        this(reportInterval, warnBytes, stopBytes, job -> {});
    }

    /** Ohne {@link #phaseHook()}. */
    EngineSettings(Duration reportInterval, long warnBytes, long stopBytes, Consumer<Job> jobHook) {
        // The phase hook defaults to a no-op, so it can be called without a null check.
        this(reportInterval, warnBytes, stopBytes, jobHook, phase -> {});
    }
}
