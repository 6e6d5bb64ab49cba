package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.run.stats.StatsSnapshot;

import java.nio.file.Path;
import java.time.Duration;

/** Zugriff auf einen gestarteten Lauf. */
public final class RunHandle {

    private final RunEngine engine;

    RunHandle(RunEngine engine) {
        this.engine = engine;
    }

    /** Die Kennung des Laufs. */
    public String id() {
        return engine.directory().id();
    }

    /** Der Lauf-Ordner. */
    public Path directory() {
        return engine.directory().dir();
    }

    /** Der aktuelle Stand; nach dem Ende der Schlussstand. */
    public StatsSnapshot snapshot() {
        return engine.snapshot();
    }

    /** Fordert das Anhalten des Laufs an. */
    public void stop() {
        engine.stop();
    }

    /** {@code true}, solange der Lauf läuft. */
    public boolean isRunning() {
        // finish sets the end state before done falls, so after await the state is final.
        return engine.state() == RunState.RUNNING;
    }

    /** Wartet auf das Ende des Laufs und liefert seinen Endzustand. */
    public RunState await() throws InterruptedException {
        engine.awaitEnd();
        // done has already fallen here, so the state read is the end state.
        return engine.state();
    }

    /** Wartet höchstens {@code timeout}; {@code true}, wenn der Lauf beendet ist. */
    public boolean await(Duration timeout) throws InterruptedException {
        return engine.awaitEnd(timeout);
    }
}
