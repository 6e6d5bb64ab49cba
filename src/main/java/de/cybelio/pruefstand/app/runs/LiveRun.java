package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.run.engine.RunState;
import de.cybelio.pruefstand.run.stats.StatsSnapshot;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Standleitung eines laufenden Laufs: ein Taktfaden holt den Stand und stellt ihn jeder
 * verbundenen Sitzung zu. Jede Sitzung hat eine eigene Warteschlange und einen eigenen Sendefaden,
 * sodass ein langsamer Browser nur sich selbst aufhaelt.
 */
final class LiveRun {

  /** Abstand zweier Standmeldungen. */
  static final Duration TICK = Duration.ofMillis(500);

  /** So viele Standmeldungen duerfen je Sitzung warten; danach wird die Verbindung getrennt, nicht der Lauf. */
  static final int QUEUE = 4;

  /** Dauert das Holen des Stands laenger, nutzt der naechste Aufruf den zuletzt geholten Stand. */
  private static final long SLOW_NANOS = Duration.ofMillis(100).toNanos();

  private static final Logger LOG = LoggerFactory.getLogger(LiveRun.class);

  private final String id;
  private final Supplier<StatsSnapshot> snapshots;
  private final LiveFeed feed;
  private final Function<FeedEvent, String> json;
  private final LongSupplier nanoTime;
  /**
   * Copy-on-write, because remove and sendLoop change the list without holding the lock. Iterating
   * over a snapshot allows removal inside the loops.
   */
  private final List<Connection> connections = new CopyOnWriteArrayList<>();
  private ScheduledExecutorService ticker;
  /**
   * lastStats, skipStats and closed are only touched under this object's lock; stats() is called
   * only from synchronized methods.
   */
  private StatsSnapshot lastStats;
  private boolean skipStats;
  private boolean closed;

  LiveRun(
      String id,
      Supplier<StatsSnapshot> snapshots,
      LiveFeed feed,
      Function<FeedEvent, String> json,
      LongSupplier nanoTime) {
    this.id = id;
    this.snapshots = snapshots;
    this.feed = feed;
    this.json = json;
    this.nanoTime = nanoTime;
  }

  String id() {
    return id;
  }

  /** Startet den Taktfaden, der den Stand fuer alle Sitzungen holt. */
  synchronized void start() {
    ticker = Executors.newSingleThreadScheduledExecutor(
        Thread.ofPlatform().name("pruefstand-stand-" + id).daemon().factory());
    // With a fixed delay, the next tick starts 500 ms after the previous one ends, so a slow tick
    // never overlaps or piles up. The first tick comes 500 ms after start.
    ticker.scheduleWithFixedDelay(this::tick, TICK.toMillis(), TICK.toMillis(), TimeUnit.MILLISECONDS);
  }

  /** {@code true}, sobald die Leitung geschlossen ist. */
  synchronized boolean isClosed() {
    return closed;
  }

  /**
   * Nimmt eine Sitzung auf: zuerst der volle Stand, danach jede Standmeldung — oder {@code false},
   * wenn die Leitung geschlossen oder der Lauf schon beendet ist.
   */
  synchronized boolean connect(Sink sink) {
    // After the run ends, a late session is refused, so callers fall back to the stored report.
    if (closed || feed.finishedState() != null) {
      return false;
    }
    // Der volle Stand geht direkt an den Sendefaden, nicht durch die Warteschlange.
    var connection = new Connection(sink, json.apply(feed.full(stats(), RunState.RUNNING)));
    connections.add(connection);
    connection.start();
    return true;
  }

  /** Ein Takt: sendet den neuen Stand, nach Laufende den Abspann, und schliesst dann die Leitung. */
  synchronized void tick() {
    if (closed) {
      return;
    }
    try {
      var end = feed.finishedState();
      if (end == null) {
        broadcast(json.apply(feed.drain(stats(), RunState.RUNNING)));
      } else {
        try {
          // The final message bypasses stats(), so it never reuses a stale state.
          broadcast(json.apply(feed.drain(snapshots.get(), end).asComplete()));
        } finally {
          // Nach dem Abspann ist die Leitung in jedem Fall geschlossen.
          close();
        }
      }
    } catch (RuntimeException e) {
      // Nicht weiterwerfen, sonst fuehrt der Ticker keine weiteren Takte aus.
      LOG.warn("Live-Stand des Laufs {} nicht gesendet: {}", id, e.getClass().getName());
    }
  }

  /** Schliesst die Leitung: jede Sitzung bekommt die Schlussmarke, der Taktfaden endet. */
  synchronized void close() {
    closed = true;
    for (var connection : connections) {
      // Fuer die Schlussmarke ist in der Warteschlange immer ein Platz frei.
      connection.queue.add(Connection.END);
    }
    // Senders already started still drain their queues up to END and then complete.
    connections.clear();
    if (ticker != null) {
      ticker.shutdown();
    }
  }

  /** Entfernt die Sitzung dieser Senke und beendet ihren Sendefaden. */
  void remove(Sink sink) {
    for (var connection : connections) {
      if (connection.sink == sink) {
        connections.remove(connection);
        // The interrupt ends take(); that sender then never calls complete.
        connection.sender.interrupt();
      }
    }
  }

  /**
   * Holt den aktuellen Stand. War das letzte Holen langsamer als {@link #SLOW_NANOS}, wird einmal der
   * vorige Stand wiederverwendet.
   */
  private StatsSnapshot stats() {
    if (skipStats && lastStats != null) {
      skipStats = false;
      return lastStats;
    }
    var begin = nanoTime.getAsLong();
    lastStats = snapshots.get();
    // If a fetch took more than 100 ms, the next call reuses this result once and then fetches
    // again. For example, a 150 ms fetch means the next tick reuses it and the tick after that
    // fetches.
    skipStats = nanoTime.getAsLong() - begin > SLOW_NANOS;
    return lastStats;
  }

  /** Stellt jeder Sitzung zu; eine Sitzung mit voller Warteschlange wird getrennt. */
  private void broadcast(String json) {
    for (var connection : connections) {
      // A full queue means the session is QUEUE ticks behind, for example 4 × 500 ms = 2 s. Only
      // that session is dropped.
      if (connection.queue.size() < QUEUE) {
        connection.queue.add(json);
      } else {
        connections.remove(connection);
        connection.sender.interrupt();
        // Failing runs on its own thread, so the ticker, which holds this object's lock, never
        // calls into the sink itself.
        Thread.ofVirtual()
            .name("pruefstand-stand-ueberlauf")
            .start(() -> connection.sink.fail(new SlowClientException()));
      }
    }
  }

  /** Wohin eine Sitzung ihre Standmeldungen schreibt, ohne das Web zu kennen. */
  interface Sink {
    void send(String json) throws IOException;

    void complete();

    void fail(Throwable error);
  }

  /** Die Sitzung nimmt Standmeldungen langsamer an, als der Takt sie liefert. */
  static final class SlowClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    SlowClientException() {
      super("Der Browser liest den Live-Stand nicht mehr.");
    }
  }

  /** Eine Sitzung: ihre Warteschlange und ihr Sendefaden. */
  private final class Connection {

    /**
     * {@code null} ist in einer {@link java.util.concurrent.BlockingQueue} verboten; darum eine eigene
     * Instanz als Schlussmarke, verglichen per Identitaet.
     */
    static final String END = new String("ende");

    final Sink sink;
    /**
     * One slot more than QUEUE. broadcast stops adding at QUEUE messages, so add(END) in close
     * never finds the queue full. For example, QUEUE 4 gives a capacity of 5: four states plus the
     * end marker.
     */
    final BlockingQueue<String> queue = new ArrayBlockingQueue<>(QUEUE + 1);
    final Thread sender;
    private final String initial;

    Connection(Sink sink, String initial) {
      this.sink = sink;
      this.initial = initial;
      this.sender = Thread.ofVirtual().name("pruefstand-sse-" + id).unstarted(this::sendLoop);
    }

    /** Startet den Sendefaden. */
    void start() {
      sender.start();
    }

    private void sendLoop() {
      try {
        sink.send(initial);
        // Compared by identity, so a message whose content equals the marker's text is still sent.
        for (var json = queue.take(); json != END; json = queue.take()) {
          sink.send(json);
        }
        sink.complete();
      } catch (InterruptedException e) {
        // Keeps the interrupt flag; an interrupted session gets no complete.
        Thread.currentThread().interrupt();
      } catch (IOException | RuntimeException e) {
        // Die Sitzung ist weg; der Lauf selbst merkt davon nichts.
        connections.remove(this);
      }
    }
  }
}
