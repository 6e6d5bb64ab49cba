package de.cybelio.pruefstand.app.compare;

import java.io.IOException;
import java.util.function.Function;

/**
 * Stellt den gegenwärtigen Stand an die Oberfläche weiter.
 *
 * <p>Eigene Klasse, damit das Bündeln ohne Servletbehälter prüfbar bleibt: ein Zustellfaden und eine
 * Sendefunktion genügen dafür.</p>
 *
 * <p>Jeder Zuschauer sendet höchstens alle {@link #MIN_INTERVAL_MILLIS} Millisekunden; was dazwischen
 * eintrifft, wird nur als neuester Stand ausgesendet. Der Zustellfaden schläft außerhalb der
 * Sperre.</p>
 */
final class StandFeed {

  /** Takt, in dem ein neuer Stand höchstens ausgesendet wird. */
  private static final long MIN_INTERVAL_MILLIS = 250;

  private final Function<ComparisonDtos.Stand, String> json;
  private ComparisonDtos.Stand latest;
  private long version;

  /** Erzeugt die Weiterstellung; solange keine andere Nachricht eintrifft, ist der Anfangsstand der letzte. */
  StandFeed(ComparisonDtos.Stand initial, Function<ComparisonDtos.Stand, String> json) {
    this.latest = initial;
    this.json = json;
  }

  /** Merkt den gemeldeten Stand und weckt wartende Zustellfäden. */
  synchronized void publish(ComparisonDtos.Stand stand) {
    latest = stand;
    version++;
    notifyAll();
  }

  /** Der zuletzt gemerkte Stand. */
  synchronized ComparisonDtos.Stand latest() {
    return latest;
  }

  /**
   * Schließt einen Zuschauer an diesen Lauf; der Faden endet mit der Herausgabe des letzten Standes.
   *
   * <p>Jeder Zuschauer hat seinen eigenen Faden und nur einen Zähler: was zwischen zwei
   * Herausgaben eintrifft, ist genau das Neueste und nicht jedes Zwischenbild.</p>
   */
  Thread subscribe(Sender sender, Runnable end) {
    return Thread.ofVirtual().name("abgleich-ereignisse").start(() -> loop(sender, end));
  }

  private void loop(Sender sender, Runnable end) {
    // Starting at -1 means the first pass sends the current state without waiting, even at version
    // 0.
    long seen = -1;
    try {
      while (true) {
        ComparisonDtos.Stand stand;
        synchronized (this) {
          // Waits only while nothing new has been published since the last send.
          while (version == seen && seen >= 0) {
            wait();
          }
          stand = latest;
          seen = version;
        }
        // Sending happens outside the lock, so publish is never held up by a slow viewer.
        sender.send(json.apply(stand));
        if (stand.complete()) {
          end.run();
          return;
        }
        // Sleeping after each send sets the pace; states published in the meantime collapse into
        // the newest one.
        Thread.sleep(MIN_INTERVAL_MILLIS);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the viewer's thread ends without calling end.
      Thread.currentThread().interrupt();
    } catch (IOException ignored) {
      // Getrennter Zuschauer: der Lauf ist davon nicht berührt.
    } catch (RuntimeException ignored) {
      // Dasselbe von der Sendeseite: der Ereignisstrom des Zuschauers scheitert, die Analyse nicht.
    }
  }

  /** Sendet eine Nachricht des Ereigniskanals. */
  interface Sender {
    void send(String json) throws IOException;
  }
}
