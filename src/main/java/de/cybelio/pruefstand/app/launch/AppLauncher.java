package de.cybelio.pruefstand.app.launch;

import de.cybelio.pruefstand.app.PruefstandApplication;
import de.cybelio.pruefstand.app.security.AccessToken;
import de.cybelio.pruefstand.workspace.text.Messages;

import java.io.PrintStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.web.server.PortInUseException;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Der Start der Anwendung.
 *
 * <p>Er nimmt eine Aufrufbeschreibung entgegen, startet den Server am ersten freien Anschluss ab
 * dem gewünschten, öffnet auf Wunsch den Browser und kehrt zurück.
 */
public final class AppLauncher {

    /** Name der Sprachtabellen des Starts. */
    private static final String BUNDLE = "de.cybelio.pruefstand.app.launch.messages";

    /** Wie viele Anschlüsse nach dem ersten probiert werden, wenn er belegt ist. */
    static final int MAX_FALLBACKS = 20;

    /** Der höchste gültige Anschluss. */
    static final int MAX_PORT = 65_535;

    /** Bean-Name des Konsolenstroms. */
    public static final String CONSOLE = "konsole";

    /** Die Sprachtabellen des Starts: Hinweise und Fehlermeldungen. */
    static final Messages TEXTS = new Messages(BUNDLE);

    /**
     * Only static entry points; never instantiated.
     */
    private AppLauncher() {
    }

    /**
     * Startet die Anwendung und blockiert nicht: die Rückgabe geschieht, sobald der Server lauscht
     * und der Browser (wo erlaubt) geöffnet ist.
     *
     * @throws AppStartException die vorzeigbare Meldung, wenn der Start scheitert
     */
    public static RunningApp start(AppOptions options, PrintStream console) throws AppStartException {
        // A malformed listen address already fails here as a usage error, before any port is
        // tried.
        ListenAddress listen = options.listen() == null ? null : ListenAddress.parse(options.listen());
        // A port inside the listen address takes precedence over options.port().
        int firstPort = listen == null || listen.port() == null ? options.port() : listen.port();
        // The range is checked before the first attempt, so 0 or 70000 is refused without starting
        // anything.
        if (firstPort < 1 || firstPort > MAX_PORT) {
            throw new AppStartException(TEXTS.get("port.ungueltig", firstPort), true, null);
        }
        // Without a listen address the server binds to loopback only and runs without a token.
        String host = listen == null ? "127.0.0.1" : listen.host();
        // Bei freigegebener Anschrift muss jede Anfrage einen Zugangsmarker führen.
        String token = listen == null ? null : AccessToken.generate().value();

        // Nur ein belegter Anschluss lässt auf den nächsten ausweichen; jeder andere Startfehler
        // bricht ab.
        int lastPort = Math.min(firstPort + MAX_FALLBACKS, MAX_PORT);
        // lastPort is clamped to MAX_PORT. From 8790 the ports 8790 to 8810 are tried (21
        // attempts); from 65530 only 65530 to 65535 are tried.
        for (int port = firstPort; port <= lastPort; port++) {
            try {
                RunningApp app = startOn(options, host, port, token, console);
                if (port != firstPort) {
                    console.println(TEXTS.get("port.gewechselt", firstPort, port));
                }
                if (listen != null) {
                    // Bei freigegebener Anschrift wird der Browser nicht geöffnet, nur darauf hingewiesen.
                    if (options.openBrowser()) {
                        console.println(TEXTS.get("browser.nicht.geoeffnet"));
                    }
                } else if (options.openBrowser()) {
                    BrowserOpener.open(app.address());
                }
                return app;
            } catch (RuntimeException e) {
                // Only a PortInUseException somewhere in the cause chain moves on to the next
                // port; any other failure stops with usageError false.
                if (portInUse(e)) {
                    continue;
                }
                throw new AppStartException(TEXTS.get("start.fehler", message(e)), false, e);
            }
        }
        // Every port in the range was taken, which is reported as a usage error.
        throw new AppStartException(TEXTS.get("ports.belegt", firstPort, lastPort), true, null);
    }

    private static RunningApp startOn(AppOptions options, String host, int port, String token,
                                      PrintStream console) {
        // The handle must exist before run() so that it can be registered as a bean; context and
        // address are filled in only afterwards.
        SpringRunningApp handle = new SpringRunningApp();
        SpringApplication application = new SpringApplication(PruefstandApplication.class);
        application.setWebApplicationType(WebApplicationType.SERVLET);
        application.setDefaultProperties(properties(options, host, port, token));
        // There is no JVM shutdown hook, so the context ends only through RunningApp.close().
        application.setRegisterShutdownHook(false);
        application.addInitializers(applicationContext -> {
            applicationContext.getBeanFactory().registerSingleton("appOptions", options);
            applicationContext.getBeanFactory().registerSingleton("runningApp", handle);
            applicationContext.getBeanFactory().registerSingleton(CONSOLE, console);
        });
        // run() returns only once the server is listening, and it throws on a port conflict.
        ConfigurableApplicationContext context = application.run();
        // Die Adresse enthält den Marker, falls einer gesetzt ist.
        handle.started(context,
                address(ListenAddress.usableHost(host, ListenAddress::localAddresses), port, token));
        return handle;
    }

    private static Map<String, Object> properties(AppOptions options, String host, int port,
                                                  String token) {
        Map<String, Object> values = new HashMap<>();
        values.put("server.port", port);
        values.put("server.address", host);
        // Das mitgelieferte Gerüst ist die Vorgabe; ein eigenes Verzeichnis ersetzt es. Die
        // Fallback-Ressourcen liegen immer dahinter.
        String fallback = "classpath:/static-fallback/";
        // Static locations are separated by commas. A custom directory is given as a file URI and
        // replaces classpath:/static/, while the fallback always stays last.
        values.put("spring.web.resources.static-locations",
                options.staticLocation() == null
                        ? "classpath:/static/," + fallback
                        : options.staticLocation().toAbsolutePath().toUri() + "," + fallback);
        // Nur bei freigegebener Anschrift: Marker und gebundener Host.
        if (token != null) {
            // These properties exist only in shared mode; in local mode they stay unset.
            values.put("pruefstand.token", token);
            values.put("pruefstand.listen-host", host);
        }
        return values;
    }

    /**
     * Die vorzeigbare Adresse, mit Marker falls gesetzt:
     *
     * <pre>{@code http://HOST:PORT/?token=TOKEN}</pre>
     */
    private static URI address(String host, int port, String token) {
        // Nach RFC 3986 gehört eine literale IPv6-Adresse in eckige Klammern.
        String shown = host.contains(":") ? "[" + host + "]" : host;
        return URI.create("http://" + shown + ":" + port + "/" + (token == null ? "" : "?token=" + token));
    }

    private static boolean portInUse(Throwable error) {
        // The walk ends at a cause that refers to itself.
        for (Throwable cause = error; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof PortInUseException) {
                return true;
            }
        }
        return false;
    }

    private static String message(Throwable error) {
        Throwable root = error;
        // This reports the innermost cause; without a message, its simple class name is used
        // instead.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
    }
}
