/*
 * Starts a desktop browser for an address. command picks a launcher from the os.name property and
 * the environment, and open runs it as a separate process without waiting. An empty command means
 * no desktop was found, and nothing is started.
 */
package de.cybelio.pruefstand.app.launch;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Öffnet die Adresse im Browser des Schreibtischs, sofern es einen gibt. Ohne Schreibtisch oder
 * wenn das Öffnen scheitert, geschieht nichts; die Adresse steht ohnehin auf der Konsole.
 */
final class BrowserOpener {

    private static final Logger LOG = LoggerFactory.getLogger(BrowserOpener.class);

    private BrowserOpener() {
    }

    /** Öffnet die Adresse, ohne auf den Browser zu warten. */
    static void open(URI address) {
        // A missing os.name yields an empty name, which falls through to the display-variable
        // check.
        List<String> command = command(System.getProperty("os.name", ""), System.getenv(), address.toString());
        if (command.isEmpty()) {
            return;
        }
        try {
            // Standard error is merged into standard output and both are discarded, so the child
            // cannot stall on a full pipe; start returns as soon as the process has launched.
            new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            // Only the exception class is logged; a failure never reaches the caller.
            LOG.info("Browser nicht geöffnet: {}", e.getClass().getName());
        }
    }

    /** Der Befehl, der auf diesem System den Browser öffnet; leer ohne Schreibtisch. */
    private static List<String> command(String os, Map<String, String> env, String address) {
        // Locale.ROOT makes the lowercasing independent of the default locale, so the prefix
        // checks behave the same on every system.
        String name = os.toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return List.of("rundll32", "url.dll,FileProtocolHandler", address);
        }
        if (name.startsWith("mac")) {
            return List.of("open", address);
        }
        // Elsewhere a desktop session announces itself through its display variable.
        return env.containsKey("DISPLAY") || env.containsKey("WAYLAND_DISPLAY")
                ? List.of("xdg-open", address) : List.of();
    }
}
