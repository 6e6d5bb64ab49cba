package de.cybelio.pruefstand.app.launch;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.function.Function;

/**
 * Die vorbereitete Aufrufbeschreibung des Starts: Anschluss, Öffnen des Browsers, Ort der
 * Einstellungen und Leerlauf. Ist der Anschluss belegt, weicht der Start auf die folgenden aus.
 *
 * @param workspace      Startverzeichnis, oder {@code null}
 * @param port           Anschluss des Servers
 * @param listen         gewünschte Anschrift des Servers ({@code HOST} oder {@code HOST:PORT}) —
 *                       freigegebener Betrieb mit Zugangsmarker; {@code null} beläßt den
 *                       nur-lokalen Betrieb
 * @param openBrowser    den Browser nach dem Start öffnen
 * @param settingsFile   Ort der Einstellungen
 * @param env            Zugriff auf Umgebungsvariablen
 * @param staticLocation Verzeichnis des Gerüsts, das das mitgelieferte ersetzt; {@code null} nimmt
 *                       das mitgelieferte
 * @param idle           Zeitschalter des Leerlaufs
 */
public record AppOptions(Path workspace, int port, String listen, boolean openBrowser, Path settingsFile,
                         Function<String, String> env, Path staticLocation, Idle idle) {

    /** Der Anschluss des Prüfstands, soweit der Aufruf nichts nennt. */
    public static final int DEFAULT_PORT = 8790;

    /**
     * settingsFile, env and idle are required, while workspace, listen and staticLocation may be
     * null. The port is not checked here; AppLauncher.start checks it.
     */
    public AppOptions {
        Objects.requireNonNull(settingsFile, "settingsFile");
        Objects.requireNonNull(env, "env");
        Objects.requireNonNull(idle, "idle");
    }

    /** Ohne Leerlauf-Zeitschalter. */
    public AppOptions(Path workspace, int port, String listen, boolean openBrowser, Path settingsFile,
                      Function<String, String> env, Path staticLocation) {
        // Idle.OFF has a zero timeout, so the idle timer is disabled.
        this(workspace, port, listen, openBrowser, settingsFile, env, staticLocation, Idle.OFF);
    }

    /**
     * Die Frist des Leerlaufs und der Takt, in dem er beobachtet wird.
     *
     * @param timeout   Frist, nach der der Prüfstand endet; {@link Duration#ZERO} schaltet den Leerlauf
     *                  ab; nicht negativ
     * @param heartbeat Takt der Beobachtung; positiv
     */
    public record Idle(Duration timeout, Duration heartbeat) {

        /** Vorgabe der Frist in Minuten. */
        public static final int DEFAULT_MINUTES = 30;

        /** Die längste Frist in Minuten: sieben Tage. */
        public static final int MAX_MINUTES = 7 * 24 * 60;

        /** Der vorgegebene Takt. */
        public static final Duration HEARTBEAT = Duration.ofSeconds(30);

        /** Ohne Zeitschalter: der Prüfstand endet erst von Hand. */
        public static final Idle OFF = new Idle(Duration.ZERO, HEARTBEAT);

        /** Wie viele Takte als Toleranz gewährt werden. */
        static final int TOLERANCE_BEATS = 6;

        public Idle {
            Objects.requireNonNull(timeout, "timeout");
            Objects.requireNonNull(heartbeat, "heartbeat");
            // A zero timeout is allowed and means the timer is off, but a negative one is not. The
            // heartbeat must be strictly positive.
            if (timeout.isNegative() || !heartbeat.isPositive()) {
                throw new IllegalArgumentException("Frist " + timeout + ", Takt " + heartbeat);
            }
        }

        /** Eine Frist in ganzen Minuten mit dem vorgegebenen Takt. */
        public static Idle minutes(int minutes) {
            // Negative minutes fail in the constructor. MAX_MINUTES is not enforced here.
            return new Idle(Duration.ofMinutes(minutes), HEARTBEAT);
        }

        /** Ob der Leerlauf gezählt wird; {@link Duration#ZERO} schaltet ihn ab. */
        public boolean enabled() {
            // A zero timeout disables the timer; the constructor already excludes negative values.
            return timeout.isPositive();
        }

        /** Die Toleranz: {@link #TOLERANCE_BEATS} Takte. */
        public Duration tolerance() {
            // With the default heartbeat of 30 seconds this is 6 × 30 s = 3 minutes.
            return heartbeat.multipliedBy(TOLERANCE_BEATS);
        }
    }
}
