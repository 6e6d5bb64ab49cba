/*
 * Runs the `auswerten` subcommand. It first checks the syntax of the level and the expectations,
 * then resolves the run, then checks that the run can be evaluated. Only after all of that does it
 * start the evaluation. Every start failure returns USAGE. A cancellation returns STOPPED, and any
 * other failure during evaluation returns INTERNAL. Otherwise the exit code comes from the
 * expectations if there are any, or from the conformance totals if there are none.
 */
package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.figures.conformance.ConformanceEvaluator;
import de.cybelio.pruefstand.figures.conformance.ConformanceProgress;
import de.cybelio.pruefstand.figures.conformance.EvaluationRejectedException;
import de.cybelio.pruefstand.figures.conformance.TargetLevel;
import de.cybelio.pruefstand.figures.expect.Expectation;
import de.cybelio.pruefstand.figures.expect.ExpectationResult;
import de.cybelio.pruefstand.figures.expect.Expectations;
import de.cybelio.pruefstand.figures.store.KeyFiguresStore;
import de.cybelio.pruefstand.workspace.format.KeyFigures;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

import picocli.CommandLine;

import tools.jackson.databind.node.ObjectNode;

/**
 * {@code auswerten <lauf>} — evaluates the PDF/A conformance of a run, prints the
 * result as a table or JSON and optionally checks {@code --erwarte} expectations
 * against the key figures.
 */
@CommandLine.Command(name = "auswerten",
        resourceBundle = "de.cybelio.pruefstand.cli.messages",
        sortOptions = false)
final class LaufAuswertenCommand implements Callable<Integer> {

    /**
     * Passed to the signal handling together with the two stop message keys.
     */
    static final Duration SHUTDOWN_WAIT = Duration.ofSeconds(30L);

    /**
     * Wraps the live progress and the cancellation flag before the evaluator sees
     * them; the default leaves the progress unchanged.
     */
    static volatile BiFunction<ConformanceProgress, AtomicBoolean, ConformanceProgress> progressDecorator = (progress, cancel) -> progress;

    @CommandLine.Parameters(index = "0", paramLabel = "<lauf>", descriptionKey = "hilfe.auswerten.lauf")
    String run;

    @CommandLine.Option(names = "--soll-stufe", paramLabel = "STUFE",
            descriptionKey = "hilfe.auswerten.soll.stufe")
    String targetLevel;

    /**
     * Repeatable option, initialized to an empty list so that giving no expectations never leaves
     * it null.
     */
    @CommandLine.Option(names = "--erwarte", paramLabel = "AUSDRUCK",
            descriptionKey = "hilfe.auswerten.erwarte")
    List<String> expectations = new ArrayList<>();

    @CommandLine.Mixin
    WorkspaceOption workspace;

    @CommandLine.Option(names = "--still", descriptionKey = "hilfe.auswerten.still")
    boolean quiet;

    @CommandLine.Option(names = "--json", descriptionKey = "hilfe.auswerten.json")
    boolean json;

    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, descriptionKey = "hilfe.option.hilfe")
    boolean help;

    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    private final CliEnvironment env;

    LaufAuswertenCommand(CliEnvironment env) {
        this.env = env;
    }

    @Override
    public Integer call() {
        // Options placed before the subcommand are reported as a start error before anything else
        // is checked.
        String misplaced = LaufCommand.misplacedBeforeSubcommand(spec);
        if (misplaced != null) {
            env.err().println(misplaced);
            return ExitCode.USAGE.code();
        }
        // Syntax checks of level and expressions come before the run directory is probed.
        List<Expectation> expected;
        TargetLevel level;
        try {
            expected = Expectations.parseAll(expectations, true);
            level = TargetLevel.parse(targetLevel);
        } catch (IllegalArgumentException e) {
            return usageError(e.getMessage());
        }
        Workspace ws = new Workspace(workspace.resolve(env));
        // An unresolvable run reference becomes a start error.
        RunDirectory dir = RunRef.resolve(run, ws).orElse(null);
        if (dir == null) {
            return usageError(Texts.get("lauf.unbekannt", run));
        }
        // Refuse a run that cannot be evaluated before any heavy work is set up.
        try {
            ConformanceEvaluator.checkEvaluable(dir);
        } catch (EvaluationRejectedException e) {
            return usageError(e.getMessage());
        } catch (IOException | RuntimeException e) {
            return usageError(Texts.get("auswertung.lauf.unlesbar", run, ErrorChain.of(e)));
        }
        // The workspace is remembered only after the run was found and accepted, so a failed start
        // records nothing.
        WorkspaceOption.remember(ws.root(), env);
        return evaluate(dir, level, expected);
    }

    /** Reports a start error and returns {@link ExitCode#USAGE}. */
    private int usageError(String message) {
        env.err().println(Texts.get("auswertung.start.fehler", message));
        return ExitCode.USAGE.code();
    }

    private int evaluate(RunDirectory dir, TargetLevel level, List<Expectation> expected) {
        KeyFigures.Conformance conformance;
        KeyFigures figures;
        try {
            conformance = runEvaluation(dir, level);
            // The stored key figures are read after the evaluation; if there are none, null
            // figures are handed to the expectation check.
            figures = KeyFiguresStore.read(dir).orElse(null);
        } catch (CancellationException e) {
            env.err().println(Texts.get("auswertung.abgebrochen", dir.dir().toAbsolutePath()));
            return ExitCode.STOPPED.code();
        } catch (EvaluationRejectedException e) {
            return usageError(e.getMessage());
        } catch (IOException | RuntimeException e) {
            env.err().println(Texts.get("auswertung.fehler", ErrorChain.of(e))); // internal error
            return ExitCode.INTERNAL.code();
        }
        // Runs even with no expectations, in which case the result list is empty and the printers
        // add nothing.
        List<ExpectationResult> results = Expectations.evaluate(expected, figures);
        if (json) {
            ObjectNode summary = Mappers.json().createObjectNode();
            summary.put("lauf", dir.id());
            summary.put("laufordner", dir.dir().toAbsolutePath().toString());
            summary.set("konformitaet", Mappers.json().valueToTree(conformance));
            summary.set("erwartungen", ExpectationPrinter.json(results));
            env.out().println(Mappers.json().writeValueAsString(summary));
        } else {
            ConformancePrinter.lines(dir.id(), conformance).forEach(env.out()::println);
            env.out().println(Texts.get("zusammenfassung.kennzahlen", dir.keyFigures().toAbsolutePath()));
            ExpectationPrinter.lines(results).forEach(env.out()::println);
        }
        // When expectations are given, they alone decide the outcome. For example, with 10 files,
        // 9 converted and all expectations met, the code is OK; without expectations,
        // `afterEvaluation` would give FINDINGS for the same run.
        ExitCode code = expected.isEmpty()
                ? ExitCode.afterEvaluation(conformance.total())
                : ExitCode.afterExpectations(results);
        return code.code();
    }

    /** Runs the evaluation under signal handling that sets the cancellation flag. */
    private KeyFigures.Conformance runEvaluation(RunDirectory dir, TargetLevel level)
            throws IOException, EvaluationRejectedException {
        AtomicBoolean cancel = new AtomicBoolean();
        // The decorator receives the same cancellation flag that the evaluator polls, so a wrapped
        // progress can observe or set it.
        ConformanceProgress progress = progressDecorator.apply(
                new ConformancePrinter.Progress(env.err(), !quiet, System::nanoTime), cancel);
        // Try-with-resources closes these in reverse order, so the signal handling is closed
        // before the evaluator.
        try (ConformanceEvaluator evaluator = ConformanceEvaluator.withOwnAnalyzer();
             SignalHandling handling = SignalHandling.cancelling(env, cancel,
                     "auswertung.stopp", "auswertung.stopp.shutdown", SHUTDOWN_WAIT)) {
            // The evaluator polls the flag through `cancel::get`, which is how a signal caught by
            // the handling reaches the running evaluation.
            return evaluator.evaluate(dir, level, progress, cancel::get);
        }
    }
}
