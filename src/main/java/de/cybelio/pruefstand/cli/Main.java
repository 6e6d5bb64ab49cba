package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.workspace.text.ErrorChain;

/**
 * Einstieg der {@code pruefstand}-CLI; die Befehle stellt {@link PruefstandCommand} bereit, die
 * Rückgabecodes {@link ExitCode}.
 */
public final class Main {

    private Main() {
    }

    /** Startet die CLI im System-Umfeld und beendet den Prozess mit ihrem Rückgabecode. */
    public static void main(String[] args) {
        // Proxy-Einstellungen des Systems verwenden.
        System.setProperty("java.net.useSystemProxies", "true");
        // run() is kept apart from main so that System.exit is called only here.
        System.exit(run(args, CliEnvironment.system()));
    }

    /** Führt die CLI mit dem gegebenen Umfeld aus; unerwartete Fehler ergeben den internen Code. */
    static int run(String[] args, CliEnvironment env) {
        LogSetup.configure(args);
        try {
            // Errors are caught as well, so even those end with the internal code and a message
            // line.
            return PruefstandCommand.commandLine(env).execute(args);
        } catch (RuntimeException | Error e) {
            env.err().println(Texts.get("fehler.intern", ErrorChain.of(e)));
            return ExitCode.INTERNAL.code();
        } finally {
            // Gepufferte Ausgaben vor dem Prozessende leeren.
            env.out().flush();
            // Being in finally, this also flushes after the error path.
            env.err().flush();
        }
    }
}
