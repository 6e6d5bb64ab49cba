package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.run.record.AttemptRow;
import de.cybelio.pruefstand.run.record.LogLine;

/** Empfängt die Ereignisse eines Laufs; alle Methoden tun standardmäßig nichts. */
public interface RunObserver {

    /** Ein protokollierter Versuch. */
    default void attempt(AttemptRow row) {
    }

    /** Eine Protokollzeile. */
    default void log(LogLine line) {
    }

    /**
     * Der Lauf ist beendet.
     *
     * @param state der Endzustand des Laufs
     */
    default void finished(RunState state) {
    }
}
