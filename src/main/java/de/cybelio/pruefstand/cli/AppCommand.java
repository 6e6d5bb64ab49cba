package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.app.launch.AppLauncher;
import de.cybelio.pruefstand.app.launch.AppOptions;
import de.cybelio.pruefstand.app.launch.AppStartException;
import de.cybelio.pruefstand.app.launch.RunningApp;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import picocli.CommandLine;

/**
 * {@code pruefstand app} — launches the local web application. A given workspace is remembered and
 * preselected. The command runs until the application shuts down.
 */
@CommandLine.Command(name = "app", resourceBundle = "de.cybelio.pruefstand.cli.messages", sortOptions = false)
final class AppCommand implements Callable<Integer> {

    /** Runs once the application has started, before waiting for its shutdown. */
    static Consumer<RunningApp> afterStart = app -> { };

    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, descriptionKey = "hilfe.option.hilfe")
    boolean help;

    @CommandLine.Mixin
    WorkspaceOption workspace;

    @CommandLine.Option(names = "--port", paramLabel = "N", defaultValue = "8790", descriptionKey = "hilfe.app.port")
    int port;

    @CommandLine.Option(names = "--listen", paramLabel = "ADRESSE", descriptionKey = "hilfe.app.listen")
    String listen;

    @CommandLine.Option(names = "--kein-browser", descriptionKey = "hilfe.app.kein.browser")
    boolean noBrowser;

    @CommandLine.Option(names = "--leerlauf", paramLabel = "MINUTEN", defaultValue = "30", descriptionKey = "hilfe.app.leerlauf")
    int idleMinutes;

    private final CliEnvironment env;

    AppCommand(CliEnvironment env) {
        this.env = env;
    }

    @Override
    public Integer call() {
        // The idle time may be at most one week.
        if (idleMinutes < 0 || idleMinutes > AppOptions.Idle.MAX_MINUTES) {
            // 7 × 24 × 60 = 10,080 minutes is the upper bound. The bound is also printed in the
            // message.
            env.err().println(Texts.get("app.leerlauf.ungueltig",
                    String.valueOf(idleMinutes), String.valueOf(AppOptions.Idle.MAX_MINUTES)));
            return ExitCode.USAGE.code();
        }
        // Without `--arbeitsordner`-style input the workspace stays null and nothing is
        // remembered.
        Path chosen = workspace.path == null ? null : workspace.resolve(env);
        if (chosen != null) {
            // Remember it so that it is preselected.
            WorkspaceOption.remember(chosen, env);
        }

        AppOptions options = new AppOptions(chosen, port, listen, !noBrowser, env.settingsFile(),
                env.env(), null, AppOptions.Idle.minutes(idleMinutes));
        try {
            try (RunningApp app = AppLauncher.start(options, env.out())) {
                env.out().println(Texts.get("app.laeuft", app.address()));
                // The idle notice is printed only for a positive value.
                if (idleMinutes > 0) {
                    env.out().println(Texts.get("app.leerlauf", String.valueOf(idleMinutes)));
                }
                if (listen != null) {
                    env.out().println(Texts.get("app.listen.warnung"));
                }
                // The return runs inside the try-with-resources, so the app is closed after
                // `waitForEnd` has returned.
                return waitForEnd(app);
            }
        } catch (AppStartException e) {
            env.err().println(e.getMessage());
            return (e.usageError() ? ExitCode.USAGE : ExitCode.INTERNAL).code();
        }
    }

    private static int waitForEnd(RunningApp app) {
        // Two handlers close the app in order. `halt` is the one that does not wait for it.
        try (SignalHandling handling = SignalHandling.install(
                app::close, AppCommand::halt, app::close)) {
            // The hook runs while the signal handlers are installed, so a signal during it is
            // handled too.
            afterStart.accept(app);
            app.awaitShutdown();
            return ExitCode.OK.code();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            return ExitCode.STOPPED.code();
        }
    }

    /**
     * Ends the process at once, without waiting for an orderly shutdown.
     */
    private static void halt() {
        // `halt` skips shutdown hooks and finalization, unlike `System.exit`.
        Runtime.getRuntime().halt(ExitCode.STOPPED.code());
    }
}
