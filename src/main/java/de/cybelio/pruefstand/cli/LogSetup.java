package de.cybelio.pruefstand.cli;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Richtet die Protokollausgabe der CLI ein: die Logback-Konfiguration {@value #CONFIGURATION},
 * sofern keine andere gesetzt ist, und gedämpfte Meldungen von veraPDF und der
 * Konformitätsauswertung.
 */
final class LogSetup {

    /** Die Logback-Konfiguration der CLI. */
    static final String CONFIGURATION = "pruefstand-cli-logback.xml";

    /** Die Systemeigenschaft, über die Logback seine Konfigurationsdatei findet. */
    private static final String PROPERTY = "logback.configurationFile";

    /**
     * The loggers are held in static fields because java.util.logging keeps loggers only weakly; a
     * level set on an unreferenced logger can be lost after garbage collection.
     */
    private static final Logger VERAPDF = Logger.getLogger("org.verapdf");

    private static final Logger EVALUATION = Logger.getLogger("de.cybelio.pruefstand.figures.conformance");

    private LogSetup() {
    }

    /** Die Standardkonfiguration setzen und die Meldungen von veraPDF und der Auswertung dämpfen. */
    static void configure(String[] args) {
        // For "app", this returns before the property or any level is touched.
        if (args.length > 0 && "app".equals(args[0])) {
            // Der Befehl "app" bleibt unberührt.
            return;
        }
        // An explicitly set -Dlogback.configurationFile takes precedence.
        if (System.getProperty(PROPERTY) == null) {
            System.setProperty(PROPERTY, CONFIGURATION);
        }
        VERAPDF.setLevel(Level.SEVERE);
        EVALUATION.setLevel(Level.SEVERE);
    }
}
