package de.cybelio.pruefstand.app.status;

import java.time.Duration;
import java.util.function.LongSupplier;

/**
 * The idle clock: the heartbeat of the open pages and reported work keep it alive.
 * Every tick may resume the clock and steps one way through warn → shutdown. A tick
 * after an unusually long pause — the machine asleep — counts as life, so that sleep
 * does not end the app. Driven by the caller's ticks; times as monotonic nanoseconds.
 * The warning comes 5 min before the shutdown, limited to half the timeout for short
 * timeouts.
 */
final class IdleTimer {

    enum Step { NONE, WARN, RESUMED, SHUTDOWN }

    /** The fixed warning lead before the shutdown. */
    static final Duration WARNING = Duration.ofMinutes(5);

    private final long timeout;
    private final long tolerance;
    private final long jump;
    private final long warning;
    private final LongSupplier nanos;

    private long lastLife;
    private long lastBeat;
    private boolean beaten;
    private long lastTick;
    private boolean warned;
    private long remaining;
    private boolean ended;

    IdleTimer(Duration timeout, Duration tolerance, Duration jump, LongSupplier nanos) {
        this.timeout = timeout.toNanos();
        this.tolerance = tolerance.toNanos();
        this.jump = jump.toNanos();
        // Timeouts up to 10 min warn at half the timeout, e.g. 6 min warns after 3 min idle.
        // Longer timeouts warn 5 min before the end.
        this.warning = timeout.compareTo(WARNING.multipliedBy(2)) <= 0
                ? timeout.toNanos() / 2 : WARNING.toNanos();
        this.nanos = nanos;
        long now = nanos.getAsLong();
        this.lastLife = now;
        this.lastTick = now;
    }

    /** A heartbeat: counts as connected for `tolerance`. */
    void heartbeat() {
        long now = nanos.getAsLong();
        lastBeat = now;
        beaten = true;
        // max keeps lastLife from moving backwards.
        lastLife = Math.max(lastLife, now);
    }

    /** The remaining time to the shutdown as of the last warning. */
    Duration remaining() { return Duration.ofNanos(remaining); }

    Step tick(boolean busy) {
        long now = nanos.getAsLong();
        // A gap since the last tick longer than `jump` counts as life, so sleep time is not idle
        // time. This runs before the `ended` check so lastTick stays current.
        if (now - lastTick > jump) lastLife = Math.max(lastLife, now);
        lastTick = now;
        if (ended) return Step.NONE;
        // `beaten` keeps the initial lastBeat of 0 from counting as a heartbeat.
        boolean connected = beaten && now - lastBeat < tolerance;
        if (busy) lastLife = now;
        long elapsed = now - lastLife;
        // Time still outside the warning window also clears a pending warning, so a warning is
        // only ever answered once by RESUMED.
        if (busy || connected || timeout - elapsed > warning) return resume();
        if (elapsed >= timeout) {
            // SHUTDOWN is returned once; every later tick returns NONE.
            ended = true;
            return Step.SHUTDOWN;
        }
        if (!warned) {
            warned = true;
            // This is captured at the first warning only, and remaining() keeps reporting it.
            remaining = timeout - elapsed;
            return Step.WARN;
        }
        return Step.NONE;
    }

    private Step resume() {
        if (warned) {
            warned = false;
            return Step.RESUMED;
        }
        return Step.NONE;
    }
}
