package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.http.AbortedException;

import java.time.Duration;
import java.util.OptionalLong;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Vergibt Startslots für {@code ratePerHour} Dateien je Stunde an beliebig viele Aufrufer. Jeder
 * Auftrag rückt den nächsten freien Slot um seinen Anteil an der Stunde weiter; liegt der nächste
 * Slot schon in der Vergangenheit, beginnt der Auftrag sofort.
 */
final class RateLimiter {

    /** Wert für „keine Zeitgrenze". */
    static final long NO_DEADLINE = Long.MAX_VALUE;

    /** Nanosekunden einer Stunde. */
    private static final long NANOS_PER_HOUR = TimeUnit.HOURS.toNanos(1);

    private final long ratePerHour;
    private final LongSupplier nanoTime;

    /** Der Zeitpunkt, ab dem der nächste Slot frei ist. */
    private long next;
    /** {@code true}, solange noch kein Slot vergeben wurde. */
    private boolean first = true;

    RateLimiter(long ratePerHour, LongSupplier nanoTime) {
        if (ratePerHour <= 0) {
            throw new IllegalArgumentException("ratePerHour <= 0");
        }
        this.ratePerHour = ratePerHour;
        this.nanoTime = nanoTime;
    }

    /**
     * Reserviert den Startslot für einen Auftrag mit {@code files} Dateien. Liefert den Startzeitpunkt
     * auf der Uhr des Limiters, oder leer, wenn er nicht vor {@code deadlineNanos} läge.
     */
    synchronized OptionalLong reserve(int files, long deadlineNanos) {
        long now = nanoTime.getAsLong();
        // The first reservation starts at the current time. After that, a slot that already lies
        // in the past starts at now, so idle time is never caught up as a burst. The difference
        // comparison stays correct if nanoTime wraps.
        long start = first ? now : (next - now > 0 ? next : now);
        // An empty result leaves next and first unchanged, so a refused caller uses up no slot.
        if (deadlineNanos != Long.MAX_VALUE && start - deadlineNanos >= 0) {
            return OptionalLong.empty();
        }
        first = false;
        next = start + spacing(files);
        return OptionalLong.of(start);
    }

    /**
     * Reserviert einen Slot und wartet bis zu seinem Start, ohne Slot bis zur Zeitgrenze. Liefert
     * {@code true}, wenn ein Slot vergeben wurde.
     */
    boolean acquire(int files, AbortSignal abort, long deadlineNanos) throws AbortedException, InterruptedException {
        OptionalLong start = reserve(files, deadlineNanos);
        // Without a slot, the caller sleeps until the deadline instead of returning at once.
        long until = start.isPresent() ? start.getAsLong() : deadlineNanos;
        // A start that lies in the past gives a sleep of zero.
        abort.sleep(Duration.ofNanos(Math.max(0, until - nanoTime.getAsLong())));
        return start.isPresent();
    }

    /** Der Abstand bis zum nächsten Slot für einen Auftrag mit {@code files} Dateien. */
    private long spacing(int files) {
        // Example: at 3,600 per hour, a job of 5 files gives 3,600,000,000,000 × 5 / 3,600 =
        // 5,000,000,000 ns, which is 5 s. Zero files count as one. The minimum of 1 ns makes next
        // always move forward.
        return Math.max(1, NANOS_PER_HOUR * Math.max(1, files) / ratePerHour);
    }
}
