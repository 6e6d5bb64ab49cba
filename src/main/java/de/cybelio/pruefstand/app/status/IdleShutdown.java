package de.cybelio.pruefstand.app.status;

import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.launch.AppOptions;

import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * The app-side idle shutdown: a tick at half the heartbeat interval feeds
 * {@link IdleTimer} and executes its steps, reporting them on the console. The
 * heartbeat of the open pages and active background work keep the app alive.
 * Only active when enabled in the idle options.
 */
@Component
class IdleShutdown implements DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(IdleShutdown.class);

    private final AppOptions.Idle idle;
    private final List<BackgroundWork> work;
    private final AppShutdown shutdown;
    private final PrintStream console;

    private IdleTimer timer;
    private ScheduledExecutorService ticker;

    IdleShutdown(AppOptions options, List<BackgroundWork> work, AppShutdown shutdown,
                 @Qualifier("konsole") PrintStream console) {
        this.idle = options.idle();
        // The list of background work is fixed at construction.
        this.work = List.copyOf(work);
        this.shutdown = shutdown;
        this.console = console;
    }

    /** How often the open pages send the heartbeat. */
    Duration heartbeatInterval() { return idle.heartbeat(); }

    /**
     * Before start, or when the idle shutdown is disabled, there is no timer and the heartbeat is
     * ignored.
     */
    synchronized void heartbeat() { if (timer != null) timer.heartbeat(); }

    @EventListener(ApplicationReadyEvent.class)
    synchronized void start() {
        // A second ready event does not create a second timer or ticker.
        if (!idle.enabled() || timer != null) return;
        // The tolerance doubles as the jump threshold: a gap between ticks longer than the
        // tolerance counts as life, as after the machine slept.
        timer = new IdleTimer(idle.timeout(), idle.tolerance(), idle.tolerance(), System::nanoTime);
        // The tick runs at half the heartbeat interval, e.g. a 30 s heartbeat gives 15000 ms. The
        // minimum of 1 ms is needed because scheduleAtFixedRate rejects a zero period.
        long period = Math.max(1, idle.heartbeat().toMillis() / 2);
        ticker = Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().name("pruefstand-leerlauf").daemon().factory());
        ticker.scheduleAtFixedRate(this::tick, period, period, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        try {
            // This is queried before taking the lock, so a slow `active()` does not hold up
            // heartbeats.
            boolean busy = work.stream().anyMatch(BackgroundWork::active);
            IdleTimer.Step step;
            Duration remaining;
            // This takes the same lock as heartbeat(), so the step and the remaining time come
            // from one timer state.
            synchronized (this) {
                step = timer.tick(busy);
                remaining = timer.remaining();
            }
            switch (step) {
                case WARN -> say(ApiTexts.get("leerlauf.warnung", format(remaining)));
                case RESUMED -> say(ApiTexts.get("leerlauf.weiter"));
                case SHUTDOWN -> {
                    // New runs are refused before the message and the background close.
                    shutdown.refuseNewRuns();
                    say(ApiTexts.get("leerlauf.ende", format(idle.timeout())));
                    shutdown.closeInBackground();
                }
                case NONE -> { /* nothing to do */ }
            }
        } catch (RuntimeException e) {
            // A tick must never tear down the ticker thread.
            LOG.warn("Takt des Leerlaufs gescheitert: {}", e.getClass().getName());
        }
    }

    private void say(String line) {
        console.println(line);
        console.flush();
    }

    /** Seconds up to a minute, minutes from then on (display of the warning). */
    static String format(Duration duration) {
        // The duration is rounded to whole seconds, at least 1: 0.3 s → `1 s`, 59.6 s → `1 min`,
        // 90 s → `2 min`.
        long seconds = Math.max(1, Math.round(duration.toMillis() / 1000.0));
        return seconds >= 60 ? Math.round(seconds / 60.0) + " min" : seconds + " s";
    }

    @Override
    public synchronized void destroy() {
        // The ticker is null when the idle shutdown never started.
        if (ticker != null) ticker.shutdownNow();
    }
}
