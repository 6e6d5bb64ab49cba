package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.run.engine.RunObserver;
import de.cybelio.pruefstand.run.engine.RunState;
import de.cybelio.pruefstand.run.record.AttemptRow;
import de.cybelio.pruefstand.run.record.LogLine;
import de.cybelio.pruefstand.run.stats.StatsSnapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Puffer der Live-Ansicht eines laufenden Laufs.
 *
 * <p>Der Lauf meldet Zeilen und Protokolleintraege in begrenzte Warteschlangen;
 * {@link #drain} holt den Zuwachs ab, {@link #full} liefert den gepufferten Stand.
 * Laufen die Warteschlangen oder Puffer ueber, fallen die aeltesten Eintraege weg.
 */
final class LiveFeed implements RunObserver {

    private final int capacity;
    private final Pending<AttemptRow> pendingRows;
    private final Pending<LogLine> pendingLog;

    /** Die zuletzt gelieferten Zeilen, hoechstens {@code capacity} viele. */
    private final ArrayDeque<RunDtos.AttemptRowDto> rows = new ArrayDeque<>();

    private final ArrayDeque<RunDtos.LogDto> log = new ArrayDeque<>();

    /** Gesetzt sobald sich der Lauf beendet. */
    private volatile RunState finished;

    LiveFeed(int capacity) {
        this.capacity = capacity;
        this.pendingRows = new Pending<>(capacity);
        this.pendingLog = new Pending<>(capacity);
    }

    @Override
    public void attempt(AttemptRow row) {
        pendingRows.offer(row);
    }

    @Override
    public void log(LogLine line) {
        pendingLog.offer(line);
    }

    @Override
    public void finished(RunState state) {
        this.finished = state;
    }

    /** Der Zustand, in dem der Lauf aufgehoert hat, oder {@code null} solange er laeuft. */
    RunState finishedState() {
        return finished;
    }

    /** Der Zuwachs seit dem letzten Abruf. */
    synchronized FeedEvent drain(StatsSnapshot snapshot, RunState state) {
        // drain and full share the non-thread-safe deques and so are synchronized. The observer
        // callbacks only touch the lock-free Pending queues, so the run never waits on the feed.
        var newRows = move(pendingRows, rows, RunDtos.AttemptRowDto::of);
        var newLog = move(pendingLog, log, RunDtos.LogDto::of);
        return new FeedEvent(state.code(), StatsDtos.of(snapshot), newRows, newLog, false, false);
    }

    /** Der gesamte gepufferte Stand. */
    synchronized FeedEvent full(StatsSnapshot snapshot, RunState state) {
        return new FeedEvent(
                state.code(), StatsDtos.of(snapshot), List.copyOf(rows), List.copyOf(log), true, false);
    }

    /**
     * Uebertraegt Wartendes in den Puffer und kuerzt ihn auf die Kapazitaet.
     *
     * @return die neuen Eintraege, hoechstens {@code capacity} viele
     */
    private <T, D> List<D> move(Pending<T> pending, ArrayDeque<D> buffer, Function<T, D> convert) {
        var fresh = new ArrayList<D>();
        for (var item = pending.poll(); item != null; item = pending.poll()) {
            D dto = convert.apply(item);
            fresh.add(dto);
            buffer.addLast(dto);
            // This keeps the buffer at most capacity entries; with capacity 0 it stays empty.
            if (buffer.size() > capacity) {
                buffer.removeFirst();
            }
        }
        // Offers that race with draining can yield more than capacity new items. For example, with
        // capacity 3 and 5 polled items only the last 3 are returned, matching the buffer.
        return fresh.size() > capacity ? fresh.subList(fresh.size() - capacity, fresh.size()) : fresh;
    }

    /**
     * Begrenzte, threadsichere Warteschlange; bei Ueberlauf faellt der aelteste Eintrag weg.
     */
    private static final class Pending<T> {

        private final Queue<T> queue = new ConcurrentLinkedQueue<>();
        private final AtomicInteger size = new AtomicInteger();
        private final int capacity;

        Pending(int capacity) {
            this.capacity = capacity;
        }

        /** Haengt an; bei Ueberlauf wird das Aelteste verworfen. */
        void offer(T item) {
            queue.offer(item);
            // Under concurrent offers the size can exceed capacity for a moment. Each offer that
            // sees an overflow removes one oldest item.
            if (size.incrementAndGet() > capacity && queue.poll() != null) {
                size.decrementAndGet();
            }
        }

        /** Holt das Aelteste, was gerade steht; andernfalls null. */
        T poll() {
            // The count is decremented only when something was actually removed, so size matches
            // the queue once concurrent calls have finished.
            T item = queue.poll();
            if (item != null) {
                size.decrementAndGet();
            }
            return item;
        }
    }
}
