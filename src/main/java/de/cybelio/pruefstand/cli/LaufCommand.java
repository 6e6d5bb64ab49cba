/*
 * Implements the run subcommand in one pass through call. It checks the spec argument, parses the
 * expectations and conditions, and reads the run spec. It then prepares and starts the run, waits
 * for it to end, and writes the report and key figures. Last it prints either a text summary or
 * one JSON object. prepare may prompt for missing secrets and retry once. awaitEnd polls the
 * handle for progress lines and routes an abort signal to stop. Failures before the start return a
 * usage or internal exit code, while report and key-figure failures after the run only print to
 * stderr. The static keyFiguresWriter is shared by every instance and can be replaced.
 */
package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.figures.expect.Expectation;
import de.cybelio.pruefstand.figures.expect.ExpectationResult;
import de.cybelio.pruefstand.figures.expect.Expectations;
import de.cybelio.pruefstand.figures.store.KeyFiguresStore;
import de.cybelio.pruefstand.report.run.RunReportWriter;
import de.cybelio.pruefstand.run.engine.PreparedRun;
import de.cybelio.pruefstand.run.engine.RunHandle;
import de.cybelio.pruefstand.run.engine.RunObserver;
import de.cybelio.pruefstand.run.engine.RunOverrides;
import de.cybelio.pruefstand.run.engine.RunPreparation;
import de.cybelio.pruefstand.run.engine.RunService;
import de.cybelio.pruefstand.run.engine.RunStartException;
import de.cybelio.pruefstand.run.engine.RunState;
import de.cybelio.pruefstand.run.stats.StatsSnapshot;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.workspace.format.KeyFigures;
import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.format.TargetFormatException;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.NullNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * {@code pruefstand lauf <datei> [optionen]}: eine Laufspezifikation ({@code lauf.yaml}) lesen,
 * den Lauf vorbereiten, starten und bis zu seinem Ende begleiten; danach Bericht, Kennzahlen und
 * Erwartungen ausgeben.
 */
@CommandLine.Command(name = "lauf", resourceBundle = "de.cybelio.pruefstand.cli.messages", sortOptions = false,
        synopsisSubcommandLabel = "[BEFEHL]",
        subcommands = {LaufAuswertenCommand.class, LaufExportCommand.class})
final class LaufCommand implements Callable<Integer> {

    /** Wie oft die Fortschrittszeile erscheint. */
    static final Duration PROGRESS_INTERVAL = Duration.ofSeconds(10);

    /** Welche Kernfelder {@code --json} aus dem Laufbericht übernimmt. */
    private static final List<String> JSON_KEYS = List.of(
            "id", "bezeichnung", "beginn", "ende", "parameter", "zaehler", "statistik", "token_abrufe");

    /** Wie lange ein Abbruchsignal auf den geordneten Abbruch warten darf. */
    private static final Duration SHUTDOWN_WAIT = Duration.ofSeconds(30);

    // Kept apart from keyFiguresWriter, so code that replaces the writer can set it back to this
    // method reference.
    static final KeyFiguresWriter DEFAULT_KEY_FIGURES_WRITER = KeyFiguresStore::ensure;

    /**
     * Wie Kennzahlen für einen beendeten Lauf entstehen – standardmäßig
     * {@link KeyFiguresStore#ensure}; austauschbar, etwa für Tests.
     */
    static volatile KeyFiguresWriter keyFiguresWriter = DEFAULT_KEY_FIGURES_WRITER;

    // Arity 0..1 lets parsing succeed without the file; call then reports the missing <lauf.yaml>
    // itself and returns the usage code.
    @CommandLine.Parameters(index = "0", arity = "0..1", descriptionKey = "hilfe.lauf.datei", paramLabel = "<lauf.yaml>")
    Path runFile;

    @CommandLine.Mixin
    WorkspaceOption workspace;

    // The option fields down to --felder-datei use boxed types so an absent option stays null;
    // prepare passes them all into RunOverrides.
    @CommandLine.Option(names = "--worker", paramLabel = "N", descriptionKey = "hilfe.lauf.worker")
    Integer workers;

    @CommandLine.Option(names = "--durchlaeufe", paramLabel = "N", descriptionKey = "hilfe.lauf.durchlaeufe")
    Long passes;

    @CommandLine.Option(names = "--dauer", paramLabel = "D", descriptionKey = "hilfe.lauf.dauer",
            converter = DurationOption.class)
    Duration duration;

    @CommandLine.Option(names = "--rate", paramLabel = "N", descriptionKey = "hilfe.lauf.rate")
    Long rate;

    @CommandLine.Option(names = "--bezeichnung", paramLabel = "T", descriptionKey = "hilfe.lauf.bezeichnung")
    String label;

    // Each entry must be KEY=VALUE; parseConditions splits at the first '=', so "a=b=c" gives key
    // "a" and value "b=c".
    @CommandLine.Option(names = "--bedingung", paramLabel = "SCHLUESSEL=WERT", descriptionKey = "hilfe.lauf.bedingung")
    List<String> conditions = new ArrayList<>();

    // Handed to RunOverrides as List.copyOf, or as null when no --quelle was given.
    @CommandLine.Option(names = "--quelle", paramLabel = "PFAD", descriptionKey = "hilfe.lauf.quelle")
    List<Path> sources = new ArrayList<>();

    @CommandLine.Option(names = "--ziel", paramLabel = "ZIELDATEI", descriptionKey = "hilfe.lauf.ziel")
    Path targetFile;

    @CommandLine.Option(names = "--reihenfolge", paramLabel = "ART", descriptionKey = "hilfe.lauf.reihenfolge")
    String order;

    @CommandLine.Option(names = "--seed", paramLabel = "N", descriptionKey = "hilfe.lauf.seed")
    Long seed;

    @CommandLine.Option(names = "--planlaenge", paramLabel = "N", descriptionKey = "hilfe.lauf.planlaenge")
    Integer planLength;

    @CommandLine.Option(names = "--reihenfolge-datei", paramLabel = "PFAD", descriptionKey = "hilfe.lauf.reihenfolge.datei")
    Path orderFile;

    @CommandLine.Option(names = "--felder-datei", paramLabel = "PFAD", descriptionKey = "hilfe.lauf.felder.datei")
    Path fieldsFile;

    // Parsed before the spec file is read, so a malformed expression ends the command with the
    // usage code before anything is prepared.
    @CommandLine.Option(names = "--erwarte", paramLabel = "AUSDRUCK", descriptionKey = "hilfe.lauf.erwarte")
    List<String> expectations = new ArrayList<>();

    // Suppresses only the progress lines; the start lines and summary are still printed.
    @CommandLine.Option(names = "--still", descriptionKey = "hilfe.lauf.still")
    boolean quiet;

    // Replaces the start lines, summary and expectation lines with one JSON object on stdout, and
    // moves the progress lines to stderr.
    @CommandLine.Option(names = "--json", descriptionKey = "hilfe.lauf.json")
    boolean json;

    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, descriptionKey = "hilfe.option.hilfe")
    boolean help;

    private final CliEnvironment env;
    // Used for preparing the run, for prompting missing secrets, and for redacting start and stop
    // error messages before they are printed.
    private final SecretResolver secrets;

    LaufCommand(CliEnvironment env, SecretResolver secrets) {
        this.env = env;
        this.secrets = secrets;
    }

    @Override
    public Integer call() throws InterruptedException {
        if (runFile == null) {
            env.err().println(Texts.get("fehler.argumente",
                    Texts.get("fehler.fehlt", "<lauf.yaml>"),
                    "pruefstand lauf"));
            return ExitCode.USAGE.code();
        }
        List<Expectation> expected;
        Map<String, String> conditionOverrides;
        // Both parsers report bad input as IllegalArgumentException, whose message becomes the
        // error line; the usage code is returned before the spec is touched.
        try {
            expected = Expectations.parseAll(expectations, false);
            conditionOverrides = parseConditions();
        } catch (IllegalArgumentException e) {
            env.err().println(Texts.get("lauf.start.fehler", e.getMessage()));
            return ExitCode.USAGE.code();
        }
        // readSpec has already printed the cause when it returns null.
        RunSpec spec = readSpec();
        if (spec == null) {
            return ExitCode.USAGE.code();
        }
        Path root = workspace.resolve(env);
        Workspace ws = new Workspace(root);
        String runLabel;
        String fileDetails;
        RunHandle handle;
        try {
            PreparedRun prepared = prepare(spec, ws, conditionOverrides);
            runLabel = prepared.parameters().label();
            fileDetails = prepared.fileDetailsLine();
            // The observer overrides nothing; progress comes from polling handle.snapshot in
            // awaitEnd.
            handle = new RunService(ws, env.clock()).start(prepared, new RunObserver() {
            });
        } catch (RunStartException e) {
            env.err().println(secrets.redactor().redact(e.getMessage()));
            // Only the INTERNAL kind maps to the internal exit code; every other kind counts as a
            // usage error.
            return (e.kind() == RunStartException.Kind.INTERNAL ? ExitCode.INTERNAL : ExitCode.USAGE)
                    .code();
        }
        // Reached only after a successful start; every earlier return skips remembering the
        // workspace root.
        WorkspaceOption.remember(root, env);
        if (!json) {
            env.out().println(Texts.get("lauf.gestartet", handle.id(), runLabel,
                    handle.directory()));
            if (fileDetails != null) {
                env.out().println(fileDetails);
            }
        }
        // Blocks until the run ends; on interruption the run is stopped and the exception leaves
        // call.
        RunState state = awaitEnd(handle);
        StatsSnapshot stats = handle.snapshot();
        RunDirectory dir = new RunDirectory(handle.directory());
        // The report is written before printJson, which reads lauf.json back from the run
        // directory to fill its fields.
        writeReport(dir);
        // May be null when writing the key figures failed; the summary then receives null instead
        // of their path.
        KeyFigures figures = writeKeyFigures(dir);
        List<ExpectationResult> results = Expectations.evaluate(expected, figures);
        if (json) {
            printJson(handle, state, figures, results);
        } else {
            SummaryPrinter.lines(handle.id(), runLabel, state, stats,
                            handle.directory(), figures == null ? null : dir.keyFigures().toAbsolutePath())
                    .forEach(env.out()::println);
            ExpectationPrinter.lines(results).forEach(env.out()::println);
        }
        // The exit code depends on the final state, the last statistics and the expectation
        // results together.
        return ExitCode.afterRun(state, stats, results).code();
    }

    /**
     * Meldet Optionen oder Argumente, die vor einem Unterbefehl von {@code lauf} angegeben wurden
     * und dort nicht hingehören.
     *
     * @return den Hinweis, oder {@code null}, wenn nichts daneben steht
     */
    static String misplacedBeforeSubcommand(CommandLine.Model.CommandSpec subcommand) {
        // Inspects the parse result of the parent command: each matched option is listed by its
        // longest name and each positional by its raw strings. For example, "lauf --json export r1
        // a.zip" yields a hint naming "--json".
        CommandLine parent = subcommand.commandLine().getParent();
        CommandLine.ParseResult parsed = parent == null ? null : parent.getParseResult();
        // Without a parent or a parse result there is nothing to report.
        if (parsed == null) {
            return null;
        }
        List<String> given = new ArrayList<>();
        parsed.matchedOptions().forEach(option -> given.add(option.longestName()));
        parsed.matchedPositionals().forEach(positional -> given.addAll(positional.originalStringValues()));
        if (given.isEmpty()) {
            return null;
        }
        return Texts.get("fehler.argumente",
                Texts.get("lauf.vor.unterbefehl", String.join(", ", given), subcommand.name()),
                subcommand.qualifiedName());
    }

    /** {@code --bedingung a=b} als Tabelle; {@code null}, wenn keine gegeben wurde. */
    private Map<String, String> parseConditions() {
        // Null, not an empty map, tells RunOverrides that no --bedingung was given.
        if (conditions.isEmpty()) {
            return null;
        }
        Map<String, String> parsed = new LinkedHashMap<>();
        for (String condition : conditions) {
            int eq = condition.indexOf('=');
            // An eq of -1 (no '=') or 0 (empty key, as in "=x") is rejected.
            if (eq <= 0) {
                throw new IllegalArgumentException(Texts.get("bedingung.form", condition));
            }
            // The key is stripped but the value is kept verbatim, so "a = b" gives key "a" and
            // value " b". A repeated key keeps its last value at its first position.
            parsed.put(condition.substring(0, eq).strip(), condition.substring(eq + 1));
        }
        return parsed;
    }


    /** {@code lauf.json} neu schreiben; ein Fehlschlag bleibt sichtbar und scheitert nicht. */
    private void writeReport(RunDirectory dir) {
        try {
            // A failure is printed as its error chain and swallowed, so the key figures and
            // summary still follow.
            RunReportWriter.write(dir);
        } catch (IOException | RuntimeException e) {
            env.err().println(Texts.get("lauf.bericht.nicht.geschrieben", ErrorChain.of(e)));
        }
    }

    /**
     * Kennzahlen sicherstellen und gelesen zurückgeben; ein Fehlschlag bleibt sichtbar und
     * ergibt {@code null}.
     */
    private KeyFigures writeKeyFigures(RunDirectory dir) {
        try {
            // Reads the volatile static once per call, so a replacement made before this point
            // takes effect.
            return keyFiguresWriter.ensure(dir);
        } catch (IOException | RuntimeException e) {
            env.err().println(Texts.get("lauf.kennzahlen.nicht.geschrieben", ErrorChain.of(e)));
            return null;
        }
    }

    /**
     * Die Laufspezifikation lesen; {@code null}, wenn sie nicht brauchbar ist – die Fehlerzeile
     * nennt dann die Ursache.
     */
    private RunSpec readSpec() {
        try {
            // The catches run from most to least specific, so a missing file and a format error
            // get their own messages before the general I/O case.
            return RunFiles.readRunSpec(runFile);
        } catch (NoSuchFileException e) {
            env.err().println(Texts.get("lauf.start.fehler", Texts.get("datei.fehlt", runFile)));
        } catch (TargetFormatException e) {
            // An empty field gives the bare message; otherwise the output is "field: message".
            String detail = e.field().isEmpty() ? e.getMessage() : e.field() + ": " + e.getMessage();
            env.err().println(Texts.get("lauf.start.fehler", Texts.get("datei.ungueltig", runFile, detail)));
        } catch (IOException | RuntimeException e) {
            env.err().println(Texts.get("lauf.start.fehler",
                    Texts.get("datei.nicht.lesbar", runFile, ErrorChain.of(e))));
        }
        return null;
    }

    /**
     * Den Lauf vorbereiten; fehlen nur Geheimnisse, werden sie abgefragt ({@link SecretPrompt})
     * und die Vorbereitung genau einmal wiederholt, sonst geht der Fehler unverändert weiter.
     */
    private PreparedRun prepare(RunSpec spec, Workspace ws, Map<String, String> conditionOverrides)
            throws RunStartException {
        // Options not given stay null; an empty source list becomes null as well.
        RunOverrides overrides = new RunOverrides(workers, passes, duration, rate, label,
                conditionOverrides, sources.isEmpty() ? null : List.copyOf(sources),
                targetFile, order, seed, planLength, orderFile, fieldsFile);
        // toAbsolutePath comes first because getParent of a bare name such as "lauf.yaml" would be
        // null.
        Path specDir = runFile.toAbsolutePath().getParent();
        try {
            return RunPreparation.prepare(spec, specDir, ws, secrets, overrides, env.clock());
        } catch (RunStartException e) {
            // Retries only when missing variables are the sole finding and the prompt reports
            // success. The second attempt is not caught, so preparation runs at most twice.
            if (e.otherFindings().isEmpty()
                    && SecretPrompt.ask(e.missingVariables(), secrets, env)) {
                return RunPreparation.prepare(spec, specDir, ws, secrets, overrides, env.clock());
            }
            throw e;
        }
    }

    /**
     * Auf das Ende warten und dabei die Fortschrittszeilen schreiben; ein Abbruchsignal stoppt
     * den Lauf geordnet über {@link SignalHandling#aborting}.
     */
    private RunState awaitEnd(RunHandle handle) throws InterruptedException {
        // Progress is null when quiet, stderr in JSON mode so stdout carries only the JSON object,
        // and stdout otherwise.
        PrintStream progress = quiet ? null : (json ? env.err() : env.out());
        // While waiting, an abort signal calls stop(handle) under the given message keys and the
        // 30-second SHUTDOWN_WAIT.
        try (SignalHandling ignored = SignalHandling.aborting(env, () -> stop(handle),
                "lauf.stopp.signal", "lauf.stopp", SHUTDOWN_WAIT)) {
            // A progress line is printed each time the timed await returns false. With the
            // 10-second interval, a run lasting 35 seconds prints three lines.
            while (!handle.await(PROGRESS_INTERVAL)) {
                if (progress != null) {
                    progress.println(ProgressPrinter.line(handle.snapshot()));
                }
            }
            // After the timed wait reports the end, the untimed await yields the final RunState.
            return handle.await();
        } catch (InterruptedException e) {
            // Stops the run before rethrowing, so an interrupted wait does not leave it running.
            handle.stop();
            throw e;
        }
    }

    /** Den Lauf stoppen; ein Fehler dabei wird als bereinigte Zeile gemeldet. */
    private void stop(RunHandle handle) {
        try {
            // A RuntimeException here only becomes a redacted error line and does not escape the
            // signal handling.
            handle.stop();
        } catch (RuntimeException e) {
            env.err().println(secrets.redactor().redact(Texts.get("lauf.stopp.fehler", ErrorChain.of(e))));
        }
    }

    private void printJson(RunHandle handle, RunState state, KeyFigures figures,
                           List<ExpectationResult> results) {
        // The object always has zustand and laufordner. Only the JSON_KEYS present in lauf.json
        // are copied; if the file cannot be read or parsed, those fields are missing and an error
        // goes to stderr. kennzahlen becomes JSON null when the figures are missing.
        ObjectNode summary = Mappers.json().createObjectNode();
        summary.put("zustand", state.code());
        summary.put("laufordner", handle.directory().toAbsolutePath().toString());
        try {
            JsonNode report = Mappers.json().readTree(
                    Files.readString(handle.directory().resolve("lauf.json"), StandardCharsets.UTF_8));
            for (String key : JSON_KEYS) {
                if (report.has(key)) {
                    summary.set(key, report.get(key));
                }
            }
        } catch (IOException | JacksonException e) {
            env.err().println(Texts.get("lauf.json.nicht.lesbar", ErrorChain.of(e)));
        }
        summary.set("kennzahlen", figures == null ? NullNode.getInstance()
                : Mappers.json().valueToTree(figures));
        summary.set("erwartungen", ExpectationPrinter.json(results));
        env.out().println(Mappers.json().writeValueAsString(summary));
    }

    /** Erzeugt die Kennzahlen für einen beendeten Lauf. */
    @FunctionalInterface
    interface KeyFiguresWriter {
        /**
         * Same shape as KeyFiguresStore.ensure, so that method reference fits as the default.
         */
        KeyFigures ensure(RunDirectory dir) throws IOException;
    }
}
