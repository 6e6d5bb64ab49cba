package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.workspace.Version;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/** Einstiegspunkt: stellt {@code pruefstand} mit allen Befehlen einschließlich Hilfe und Fehlertexten zusammen. */
@CommandLine.Command(name = "pruefstand", resourceBundle = "de.cybelio.pruefstand.cli.messages",
        versionProvider = PruefstandCommand.VersionText.class,
        synopsisSubcommandLabel = "BEFEHL")
final class PruefstandCommand implements Callable<Integer> {

    /** Nur Einstiegsbefehl: ohne Unterbefehl zeigt er die Hilfe, ein Lauf startet nicht versehentlich. */
    @Override
    public Integer call() {
        // Help goes to the error stream and the exit code is USAGE, so a bare call does not count
        // as success.
        spec.commandLine().usage(spec.commandLine().getErr());
        return ExitCode.USAGE.code();
    }

    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, descriptionKey = "hilfe.option.hilfe")
    boolean help;

    @CommandLine.Option(names = {"-V", "--version"}, versionHelp = true, descriptionKey = "hilfe.option.version")
    boolean version;

    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    static final class VersionText implements CommandLine.IVersionProvider {
        @Override
        public String[] getVersion() {
            return new String[] {Texts.get("version", Version.current())};
        }
    }

    /** Baut den vollständig verdrahteten Befehlsbaum für die gegebene Umgebung. */
    static CommandLine commandLine(CliEnvironment env) {
        // This one resolver goes to Lauf and Ziel and also feeds the redactor in the execution
        // handler below.
        SecretResolver secrets = new SecretResolver(env.env());
        // The factory gives commands created by picocli access to env; the default factory could
        // not supply it.
        CommandLine root = new CommandLine(new PruefstandCommand(), factory(env));
        root.addSubcommand(new LaufCommand(env, secrets));
        root.addSubcommand(new AbgleichCommand(env));
        root.addSubcommand(ZielCommand.commandLine(env, secrets));
        root.addSubcommand(new AppCommand(env));
        root.addSubcommand(TestkorpusCommand.commandLine(env));
        // This must run after every subcommand is added, because it only walks the subcommands
        // present now.
        synopsisHeading(root, Texts.get("hilfe.aufruf") + " ");

        // Ausgaben laufen über die Streams der Umgebung, in deren Zeichensatz.
        root.setOut(writer(env.out()));
        // Both writers flush on println, so picocli output interleaves in order with direct writes
        // to env.err().
        root.setErr(writer(env.err()));

        // Parserfehler → Nutzungsfehler mit deutschem Text statt der rohen Syntaxzeile.
        root.setParameterExceptionHandler((ex, args) -> usageError(ex, env));

        // Unerwartete Fehler → interner Fehler; Geheimnisse im Fehlertext werden maskiert.
        root.setExecutionExceptionHandler((ex, cl, parseResult) -> {
            // The message is redacted before printing and goes straight to env.err(), not through
            // picocli's writer.
            env.err().println(secrets.redactor().redact(Texts.get("fehler.intern", ErrorChain.of(ex))));
            return ExitCode.INTERNAL.code();
        });
        return root;
    }

    /** Reicht die Umgebung an die Befehlsobjekte durch; alles übrige bleibt bei der Standardfabrik. */
    private static CommandLine.IFactory factory(CliEnvironment env) {
        CommandLine.IFactory fallback = CommandLine.defaultFactory();
        return new CommandLine.IFactory() {
            @Override
            public <K> K create(Class<K> type) throws Exception {
                // Only these two types get env; every other type goes to the default factory.
                if (type == LaufAuswertenCommand.class) {
                    return type.cast(new LaufAuswertenCommand(env));
                }
                if (type == LaufExportCommand.class) {
                    return type.cast(new LaufExportCommand(env));
                }
                return fallback.create(type);
            }
        };
    }

    /** Setzt die deutschsprachige Syntaxzeile durchgehend im Befehlsbaum. */
    private static void synopsisHeading(CommandLine cl, String heading) {
        cl.getCommandSpec().usageMessage().synopsisHeading(heading);
        cl.getSubcommands().values().forEach(sub -> synopsisHeading(sub, heading));
    }

    /** Eine {@link PrintWriter}-Brücke mit Auto-Flush im Zeichensatz des Streams. */
    private static PrintWriter writer(PrintStream stream) {
        // The true enables auto-flush, which flushes on println, printf and format.
        return new PrintWriter(new OutputStreamWriter(stream, stream.charset()), true);
    }

    /** Parserfehler in einer deutschen, handlungsauffordernden Formulierung. */
    private static int usageError(CommandLine.ParameterException ex, CliEnvironment env) {
        CommandLine cl = ex.getCommandLine();
        env.err().println(Texts.get("fehler.argumente", reason(ex, cl), cl.getCommandSpec().qualifiedName()));
        return ExitCode.USAGE.code();
    }

    /**
     * picocli's own exception message is never shown; every path ends in a catalogue text.
     */
    private static String reason(CommandLine.ParameterException ex, CommandLine cl) {
        if (ex instanceof CommandLine.UnmatchedArgumentException unmatched
                && !unmatched.getUnmatched().isEmpty()) {
            // Only the first unmatched word is reported, even if several were unmatched.
            String first = unmatched.getUnmatched().getFirst();
            // Ein unbekanntes Wort ist nur dann ein fehlgeschriebener Befehl, wenn an dieser Stelle
            // tatsächlich ein Unterbefehl stehen könnte — nicht, wenn der Befehl Argumente nimmt
            // (also selbst ein Blattbefehl ist oder ein Argument erwartet, wie `demo <name>`).
            boolean takesArguments = cl.getSubcommands().isEmpty()
                    || !cl.getCommandSpec().positionalParameters().isEmpty();
            // A leading "-" always means an unknown option; otherwise takesArguments decides
            // between argument and command.
            String key = first.startsWith("-") ? "fehler.option.unbekannt"
                    : takesArguments ? "fehler.argument.unbekannt" : "fehler.befehl.unbekannt";
            return Texts.get(key, first);
        }
        if (ex instanceof CommandLine.MissingParameterException missing) {
            return Texts.get("fehler.fehlt",
                    String.join(", ", missing.getMissing().stream().map(PruefstandCommand::label).toList()));
        }
        if (ex instanceof CommandLine.OverwrittenOptionException overwritten) {
            return Texts.get("fehler.doppelt", label(overwritten.getOverwritten()));
        }
        // The specific exception types are checked above; from here on, the text depends on the
        // type of the rejected value.
        var arg = ex.getArgSpec();
        if (arg != null && ex.getValue() != null) {
            Class<?> type = arg.type();
            if (type == Duration.class) {
                return Texts.get("fehler.wert.dauer", label(arg), ex.getValue(), Texts.get("dauer.ungueltig"));
            }
            if (type == Double.class || type == double.class) {
                return Texts.get("fehler.wert.dezimal", label(arg), ex.getValue());
            }
            // int and long share the whole-number text; double has its own decimal text.
            if (List.of(int.class, Integer.class, long.class, Long.class).contains(type)) {
                return Texts.get("fehler.wert.zahl", label(arg), ex.getValue());
            }
            return Texts.get("fehler.wert", label(arg), ex.getValue());
        }
        // Without an ArgSpec or a value there is nothing to name, so a general text is used.
        return Texts.get("fehler.allgemein");
    }

    /** Lesefreundlicher Name eines Arguments — das lange Flag eines Schalters, sonst die Bezeichnung. */
    private static String label(CommandLine.Model.ArgSpec arg) {
        if (arg instanceof CommandLine.Model.OptionSpec option) {
            return option.longestName();
        }
        if (arg instanceof CommandLine.Model.PositionalParamSpec positional) {
            return positional.paramLabel();
        }
        // Other ArgSpec kinds fall back to their string form.
        return String.valueOf(arg);
    }
}
