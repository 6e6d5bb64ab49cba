/*
 * Provides the ziel command group, which prints usage when called bare, and its four subcommands
 * assembled in commandLine: pruefen validates a target file, test runs it against one input file,
 * vorlagen lists templates and neu creates a target file from a template. The shared read helper
 * turns a file into a TargetSpec or prints why it failed and returns null, which callers turn into
 * a usage error; printFindings writes findings to stderr. Results go to stdout and diagnostics to
 * stderr, each path ending in an ExitCode. test also prompts for missing secrets, compiles the
 * target and runs the probe inside signal handling with a temporary directory.
 */
package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.target.catalog.TargetTemplates;
import de.cybelio.pruefstand.target.exec.CompiledTarget;
import de.cybelio.pruefstand.target.exec.InvalidTargetException;
import de.cybelio.pruefstand.target.exec.TargetCompiler;
import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.probe.ProbeReport;
import de.cybelio.pruefstand.target.probe.TargetProbe;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.target.template.ValueLookup;
import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.target.validation.TargetValidator;
import de.cybelio.pruefstand.workspace.format.TargetFiles;
import de.cybelio.pruefstand.workspace.format.TargetFormatException;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

/**
 * {@code ziel} — targets.
 */
@Command(
        name = "ziel",
        resourceBundle = "de.cybelio.pruefstand.cli.messages",
        synopsisSubcommandLabel = "BEFEHL")
final class ZielCommand implements Callable<Integer> {

    @Option(
            names = {"-h", "--help"},
            usageHelp = true,
            descriptionKey = "hilfe.option.hilfe")
    boolean help;

    @Spec
    CommandSpec spec;

    @Override
    public Integer call() {
        // A bare ziel prints the usage to the error stream and reports a usage error.
        spec.commandLine().usage(spec.commandLine().getErr());
        return ExitCode.USAGE.code();
    }

    /**
     * Only Probe gets the SecretResolver, which the prompt and the compiler both use.
     */
    static CommandLine commandLine(CliEnvironment env, SecretResolver secrets) {
        CommandLine ziel = new CommandLine(new ZielCommand());
        ziel.addSubcommand(new Check(env));
        ziel.addSubcommand(new Probe(env, secrets));
        ziel.addSubcommand(new Templates(env));
        ziel.addSubcommand(new Create(env));
        return ziel;
    }

    /** Reads a target file; on failure prints the cause and returns {@code null}. */
    static TargetSpec read(Path file, CliEnvironment env) {
        try {
            return TargetFiles.read(file);
        } catch (NoSuchFileException e) {
            env.err().println(Texts.get("datei.fehlt", file));
        } catch (TargetFormatException e) {
            // Example: field url with message "missing" prints "url: missing"; an empty field
            // leaves only the message.
            String detail = e.field().isEmpty() ? e.getMessage() : e.field() + ": " + e.getMessage();
            env.err().println(Texts.get("datei.ungueltig", file, detail));
        } catch (IOException | RuntimeException e) {
            // Any other read failure is reported with its cause chain.
            env.err().println(Texts.get("datei.nicht.lesbar", file, ErrorChain.of(e)));
        }
        // Reached only after a caught failure; every caller treats null as a usage error.
        return null;
    }

    static void printFindings(String headKey, List<Finding> findings, CliEnvironment env) {
        // One head line from the given key, then one "field: message" line per finding, all on
        // stderr.
        env.err().println(Texts.get(headKey));
        findings.forEach(f -> env.err().println(f.field() + ": " + f.message()));
    }

    /** {@code ziel pruefen} — validates a target file. */
    @Command(name = "pruefen", resourceBundle = "de.cybelio.pruefstand.cli.messages")
    static final class Check implements Callable<Integer> {

        @Parameters(index = "0", paramLabel = "<ziel.yaml>", descriptionKey = "hilfe.ziel.datei")
        Path file;

        @Option(
                names = {"-h", "--help"},
                usageHelp = true,
                descriptionKey = "hilfe.option.hilfe")
        boolean help;

        private final CliEnvironment env;

        Check(CliEnvironment env) {
            this.env = env;
        }

        @Override
        public Integer call() {
            TargetSpec target = read(file, env);
            if (target == null) {
                return ExitCode.USAGE.code();
            }
            // Validation looks at the file alone; unlike test, pruefen asks for no secrets.
            var findings = TargetValidator.validate(target);
            if (!findings.isEmpty()) {
                printFindings("ziel.befunde", findings, env);
                return ExitCode.USAGE.code();
            }
            // Only the success line goes to stdout.
            env.out().println(Texts.get("ziel.ok"));
            return ExitCode.OK.code();
        }
    }

    /**
     * {@code ziel test <ziel.yaml> <datei>} — runs the target against one input file.
     */
    @Command(name = "test", resourceBundle = "de.cybelio.pruefstand.cli.messages")
    static final class Probe implements Callable<Integer> {

        /** Treats every value as set, so the check reports only structural defects. */
        private static final ValueLookup ALL_SET = name -> Optional.of("");

        @Parameters(index = "0", paramLabel = "<ziel.yaml>", descriptionKey = "hilfe.ziel.datei")
        Path file;

        @Parameters(index = "1", paramLabel = "<datei>", descriptionKey = "hilfe.ziel.test.datei")
        Path input;

        @Option(names = "--json", descriptionKey = "hilfe.ziel.test.json")
        boolean json;

        @Option(
                names = {"-h", "--help"},
                usageHelp = true,
                descriptionKey = "hilfe.option.hilfe")
        boolean help;

        private final CliEnvironment env;
        private final SecretResolver secrets;

        Probe(CliEnvironment env, SecretResolver secrets) {
            this.env = env;
            this.secrets = secrets;
        }

        /**
         * Structural defects are listed before any secret is asked for; the signal handling
         * (two-stage abort, temp-dir cleanup) is armed only around the probe run itself.
         */
        @Override
        public Integer call() throws IOException {
            // The target file is read and the input file checked before any validation or prompt.
            TargetSpec target = read(file, env);
            if (target == null) {
                return ExitCode.USAGE.code();
            }
            if (!Files.isRegularFile(input)) {
                env.err().println(Texts.get("datei.fehlt", input));
                return ExitCode.USAGE.code();
            }
            // Structural problems end the command before the prompt, so no secret is requested for
            // a target that cannot run.
            var structural = TargetValidator.validateForExecution(target, ALL_SET, 1);
            if (!structural.isEmpty()) {
                printFindings("ziel.test.befunde", structural, env);
                return ExitCode.USAGE.code();
            }
            // The prompt covers whatever missingEnv reports as unresolved in secrets, and comes
            // before the compile that uses them.
            SecretPrompt.ask(TargetValidator.missingEnv(target, secrets), secrets, env);
            CompiledTarget compiled;
            try {
                // The compile can still fail with findings after the structural check; they are
                // printed like the structural ones.
                compiled = TargetCompiler.compile(target, secrets, 1);
            } catch (InvalidTargetException e) {
                printFindings("ziel.test.befunde", e.findings(), env);
                return ExitCode.USAGE.code();
            }
            // Shared by the signal callbacks and the probe run, and checked after the report to
            // choose the exit code.
            var abort = new AbortSignal();
            // Temporary files of the probe run; removed on every path.
            Path tempDir = Files.createTempDirectory("pruefstand-test-");
            ProbeReport report;
            // The first and third callbacks set the abort flag so the probe can wind down; the
            // second calls halt. The handling is closed when this try ends.
            try (var handling = SignalHandling.install(abort::abort, () -> halt(tempDir), abort::abort)) {
                report = TargetProbe.run(compiled, input, tempDir, abort);
            } catch (IOException e) {
                env.err().println(Texts.get("datei.nicht.lesbar", input, ErrorChain.of(e)));
                return ExitCode.USAGE.code();
            } finally {
                deleteQuietly(tempDir); // success and error path alike: no input-derived remains
            }
            // The report is printed even for an aborted run, as JSON or as formatted lines.
            if (json) {
                env.out().println(Mappers.json().writeValueAsString(ProbeJson.of(report)));
            } else {
                ProbeFormatter.lines(report).forEach(env.out()::println);
            }
            if (abort.isAborted()) {
                // An aborted run never reports success.
                env.err().println(Texts.get("ziel.test.gestoppt"));
                return ExitCode.STOPPED.code();
            }
            // A completed run exits OK only when a document was found, otherwise with FINDINGS.
            return (report.documentFound() ? ExitCode.OK : ExitCode.FINDINGS).code();
        }

        /** Second stage of the abort: removes the temp dir and halts immediately. */
        private void halt(Path tempDir) {
            // Removed here because Runtime.halt runs neither finally blocks nor shutdown hooks.
            deleteQuietly(tempDir);
            // Both streams are flushed by hand for the same reason, so pending output is not lost.
            env.err().flush();
            env.out().flush();
            Runtime.getRuntime().halt(ExitCode.STOPPED.code());
        }

        private static void deleteQuietly(Path dir) {
            // Files.walk lists a directory before its contents, so reverse order deletes children
            // first; for example /t, /t/a, /t/a/b becomes /t/a/b, /t/a, /t.
            try (Stream<Path> paths = Files.walk(dir)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            } catch (IOException | RuntimeException e) {
                // cleanup is best-effort
            }
        }
    }

    /** {@code ziel vorlagen} — lists the templates of {@link TargetTemplates}. */
    @Command(name = "vorlagen", resourceBundle = "de.cybelio.pruefstand.cli.messages")
    static final class Templates implements Callable<Integer> {

        @Option(
                names = {"-h", "--help"},
                usageHelp = true,
                descriptionKey = "hilfe.option.hilfe")
        boolean help;

        private final CliEnvironment env;

        Templates(CliEnvironment env) {
            this.env = env;
        }

        @Override
        public Integer call() {
            env.out().println(Texts.get("ziel.vorlagen.kopf"));
            var entries = TargetTemplates.list();
            // Pads each id to the longest one so the titles line up; with ids rest and doconform,
            // rest gets five spaces. An empty list gives width 0.
            int width = entries.stream().mapToInt(e -> e.id().length()).max().orElse(0);
            for (var entry : entries) {
                String id = entry.id() + " ".repeat(width - entry.id().length());
                env.out().println("  " + Texts.get("ziel.vorlage", id, entry.title(), entry.description()));
            }
            return ExitCode.OK.code();
        }
    }

    /** {@code ziel neu} — creates a target file from a template; an existing file is never overwritten. */
    @Command(name = "neu", resourceBundle = "de.cybelio.pruefstand.cli.messages")
    static final class Create implements Callable<Integer> {

        @Parameters(index = "0", paramLabel = "<vorlage>", descriptionKey = "hilfe.ziel.neu.vorlage")
        String template;

        @Parameters(index = "1", paramLabel = "<name>", arity = "0..1", descriptionKey = "hilfe.ziel.neu.name")
        String name;

        @Mixin
        WorkspaceOption workspace;

        @Option(
                names = {"-h", "--help"},
                usageHelp = true,
                descriptionKey = "hilfe.option.hilfe")
        boolean help;

        private final CliEnvironment env;

        Create(CliEnvironment env) {
            this.env = env;
        }

        @Override
        public Integer call() {
            // Unknown template ids are rejected before any path is resolved.
            if (TargetTemplates.list().stream().noneMatch(e -> e.id().equals(template))) {
                env.err().println(Texts.get("ziel.neu.unbekannt", template));
                return ExitCode.USAGE.code();
            }
            // Without a name the template id is used as the target name.
            String targetName = name != null ? name : template;
            Path root = workspace.resolve(env);
            Path file;
            try {
                // targetFile rejects an unusable name with IllegalArgumentException, reported as a
                // usage error.
                file = new Workspace(root).targetFile(targetName);
            } catch (IllegalArgumentException e) {
                env.err().println(Texts.get("ziel.neu.name", targetName));
                return ExitCode.USAGE.code();
            }
            // Files.exists also counts a directory of that name, so any existing entry stops the
            // command.
            if (Files.exists(file)) {
                env.err().println(Texts.get("ziel.neu.vorhanden", file));
                return ExitCode.USAGE.code();
            }
            try {
                // A write failure is reported with its cause as a usage error.
                AtomicFiles.writeString(file, TargetTemplates.yaml(template));
            } catch (IOException e) {
                env.err().println(Texts.get("ziel.neu.fehler", file, ErrorChain.of(e)));
                return ExitCode.USAGE.code();
            }
            // The workspace is remembered only after the file has been written.
            WorkspaceOption.remember(root, env);
            env.out().println(Texts.get("ziel.neu.angelegt", file));
            env.out().println(Texts.get("ziel.neu.weiter", file));
            return ExitCode.OK.code();
        }
    }
}
