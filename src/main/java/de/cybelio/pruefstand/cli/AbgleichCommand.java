package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.compare.ComparisonSpec;
import de.cybelio.pruefstand.compare.SourceSpec;
import de.cybelio.pruefstand.compare.Tolerances;
import de.cybelio.pruefstand.compare.engine.ComparisonEngine;
import de.cybelio.pruefstand.compare.engine.ComparisonObserver;
import de.cybelio.pruefstand.compare.input.ComparisonSources;
import de.cybelio.pruefstand.compare.input.InputCheck;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.report.ReportOptions;
import de.cybelio.pruefstand.report.ReportSet;
import de.cybelio.pruefstand.report.pdf.PdfCheck;
import de.cybelio.pruefstand.workspace.layout.ComparisonDirectory;
import de.cybelio.pruefstand.workspace.layout.Workspace;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import picocli.CommandLine;

/**
 * {@code pruefstand abgleich} — creates a comparison in the workspace and runs it, or regenerates the
 * reports of a stored comparison with {@code --berichte}. A finished comparison prints its status
 * summary and result folder, a stopped one the folder it leaves behind.
 */
@CommandLine.Command(
        name = "abgleich",
        resourceBundle = "de.cybelio.pruefstand.cli.messages",
        sortOptions = false)
final class AbgleichCommand implements Callable<Integer> {

    /** How long the run may need after an interrupt or deadline stop — the engine's shutdown wait plus slack. */
    static final Duration SHUTDOWN_WAIT = ComparisonEngine.SHUTDOWN_WAIT.plusSeconds(5);

    /**
     * Decorates the observer handed to the engine; by default it is passed on unchanged.
     */
    static volatile BiFunction<ComparisonObserver, AtomicBoolean, ComparisonObserver> observerDecorator
            = (observer, cancel) -> observer;

    /** Runs after every report write, before the conformity check. */
    static volatile Consumer<ComparisonDirectory> afterReports = dir -> { };

    @CommandLine.Parameters(arity = "0..*", paramLabel = "<quelle>", descriptionKey = "hilfe.abgleich.quellen")
    List<String> sources = new ArrayList<>();

    @CommandLine.Option(names = "--referenz", paramLabel = "<quelle>", descriptionKey = "hilfe.abgleich.referenz")
    String reference;

    @CommandLine.Option(names = "--bezeichnung", paramLabel = "T", descriptionKey = "hilfe.abgleich.bezeichnung")
    String label;

    @CommandLine.Option(names = "--toleranz-groesse", paramLabel = "PROZENT", descriptionKey = "hilfe.abgleich.toleranz.groesse")
    Integer toleranceSize;

    @CommandLine.Option(names = "--toleranz-aufloesung", paramLabel = "PROZENT", descriptionKey = "hilfe.abgleich.toleranz.aufloesung")
    Integer toleranceResolution;

    @CommandLine.Option(names = "--toleranz-text", paramLabel = "PROZENT", descriptionKey = "hilfe.abgleich.toleranz.text")
    Integer toleranceText;

    @CommandLine.Option(names = "--soll-stufe", paramLabel = "STUFE", descriptionKey = "hilfe.abgleich.soll.stufe")
    String targetLevel;

    @CommandLine.Option(names = "--pdfua", descriptionKey = "hilfe.abgleich.pdfua")
    boolean pdfua;

    @CommandLine.Option(names = "--ohne-textauszuege", descriptionKey = "hilfe.abgleich.ohne.textauszuege")
    boolean withoutExcerpts;

    @CommandLine.Option(names = "--ohne-unterordner", descriptionKey = "hilfe.abgleich.ohne.unterordner")
    boolean withoutSubfolders;

    @CommandLine.Mixin
    OpticsOptions optics;
    @CommandLine.Mixin
    WorkspaceOption workspace;

    @CommandLine.Option(names = "--still", descriptionKey = "hilfe.abgleich.still")
    boolean quiet;

    @CommandLine.Option(names = "--json", descriptionKey = "hilfe.abgleich.json")
    boolean json;

    @CommandLine.Option(names = "--berichte", paramLabel = "<abgleich>", descriptionKey = "hilfe.abgleich.berichte")
    String reportsOf;

    @CommandLine.Option(names = {"-h", "--help"}, usageHelp = true, descriptionKey = "hilfe.option.hilfe")
    boolean help;

    private final CliEnvironment env;

    AbgleichCommand(CliEnvironment env) {
        this.env = env;
    }

    @Override
    public Integer call() {
        // The workspace is resolved before the `--berichte` branch, so both paths use the same
        // root.
        Path root = workspace.resolve(env);
        Workspace ws = new Workspace(root);
        if (reportsOf != null) {
            return regenerateReports(ws);
        }

        // Switching optics off while giving optics settings is a contradiction. The check needs no
        // sources, so it precedes building the spec.
        if (optics.off && !optics.givenSettings().isEmpty()) {
            env.err().println(Texts.get("abgleich.start.fehler",
                    Texts.get("abgleich.optik.widerspruch", String.join(", ", optics.givenSettings()))));
            return ExitCode.USAGE.code();
        }

        List<String> labels = new ArrayList<>();
        ComparisonSpec spec = buildSpec(ws, labels);

        // Field checks first — the comparison folder is created only when they have passed.
        List<InputCheck.Finding> findings = InputCheck.checkFields(spec);
        if (!findings.isEmpty()) {
            findings.forEach(f -> env.err().println(
                    Texts.get("abgleich.start.fehler", describe(f, labels))));
            return ExitCode.USAGE.code();
        }

        // The workspace is remembered only once the field checks have passed, so a rejected call
        // leaves the remembered choice unchanged.
        WorkspaceOption.remember(root, env);
        return compare(ws, spec);
    }

    /** Names a per-source finding by what the user typed, instead of the positional field name. */
    private static String describe(InputCheck.Finding finding, List<String> labels) {
        String field = finding.field();
        if (field.startsWith("quellen[") && field.endsWith("]")) {
            try {
                // A field "quellen[2]" gives index 2, which maps to labels.get(2). This works
                // because `labels` is kept parallel to the spec list, including the reference
                // inserted at 0.
                int index = Integer.parseInt(field.substring("quellen[".length(), field.length() - 1));
                if (index >= 0 && index < labels.size()) {
                    return Texts.get("abgleich.quelle.feld", labels.get(index), finding.message());
                }
            } catch (NumberFormatException ignore) {
                // not an index — fall through
            }
        }
        return finding.message();
    }

    /**
     * Collapses the optional parameters to the {@link ComparisonSpec}. The order of the sources is
     * that of the command line; a set {@code --referenz} that is not among the sources is added to
     * them — positionally before the sources, so that it gets index 0.
     */
    private ComparisonSpec buildSpec(Workspace ws, List<String> labels) {
        List<SourceSpec> specs = new ArrayList<>();
        for (String source : sources) {
            specs.add(resolve(source, ws));
            labels.add(source);
        }
        // The default reference is chosen from the command-line sources alone. A given
        // `--referenz` below replaces it.
        int referenceIndex = ComparisonSources.defaultReference(specs);
        if (reference != null) {
            SourceSpec wanted = resolve(reference, ws);
            // If `--referenz` names one of the sources, that source keeps its position and becomes
            // the reference without being duplicated.
            referenceIndex = indexOf(specs, wanted);
            if (referenceIndex < 0) {
                specs.add(0, wanted);
                // The label is inserted at the same position as the spec, so finding indices keep
                // naming what the user typed.
                labels.add(0, reference);
                referenceIndex = 0;
            }
        }

        Tolerances tolerances = Tolerances.withDefaults(toleranceSize, toleranceResolution, toleranceText);
        // A blank `--soll-stufe` counts as no target level here, and the value is stripped of
        // surrounding whitespace.
        String level = targetLevel == null || targetLevel.isBlank() ? null : targetLevel.strip();
        return new ComparisonSpec(label, specs, referenceIndex, tolerances, level, pdfua,
                !withoutExcerpts, optics.parameters());
    }

    /**
     * One positional argument is the saved run's name or its folder's path. Missing paths are not
     * checked here.
     */
    private SourceSpec resolve(String source, Workspace ws) {
        // Subfolders are included unless `--ohne-unterordner` is given. The flag applies to every
        // source and to the reference alike.
        return new SourceSpec(folder(source, ws), !withoutSubfolders);
    }

    /**
     * A plain name is looked up among the saved runs first; otherwise the argument is taken as a path.
     */
    private static Path folder(String source, Workspace ws) {
        try {
            if (RunRef.isPlainName(source)) {
                // A saved run of that name wins over a same-named folder relative to the working
                // directory. Only when no such run folder exists is the argument read as a path.
                Path run = ws.runsDir().resolve(source);
                if (Files.isDirectory(run)) {
                    return run.toAbsolutePath().normalize();
                }
            }
            return Path.of(source).toAbsolutePath().normalize();
        } catch (java.nio.file.InvalidPathException nul) {
            // Paths reject NUL characters; replace them so that a path can still be formed.
            return Path.of(source.replace('\0', '?')).toAbsolutePath().normalize();
        }
    }

    /** Position by equality of the resolved paths; the path is the stable identity here. */
    private static int indexOf(List<SourceSpec> specs, SourceSpec wanted) {
        for (int i = 0; i < specs.size(); i++) {
            // The paths are absolute and normalized, so "a" and "./a" match. The subfolder flag is
            // not compared.
            if (specs.get(i).path().equals(wanted.path())) {
                return i;
            }
        }
        return -1;
    }

    /** Creates the comparison folder and runs the engine in it; progress on stderr. */
    private int compare(Workspace ws, ComparisonSpec spec) {
        ComparisonDirectory dir;
        try {
            // The date comes from the injected clock, so the folder name is reproducible under a
            // fixed clock.
            dir = ws.createComparisonDirectory(LocalDate.now(env.clock()));
        } catch (IOException e) {
            env.err().println(Texts.get("abgleich.fehler", ErrorChain.of(e)));
            return ExitCode.INTERNAL.code();
        }

        // `--still` only silences progress. The closing summary on stdout is still printed.
        ComparisonPrinter printer = new ComparisonPrinter(env.err(), !quiet, System::nanoTime);
        AtomicBoolean cancel = new AtomicBoolean();
        final ComparisonResult result;
        // The handling is closed when the run returns, so a signal after that point no longer sets
        // the cancel flag.
        try (SignalHandling handling = SignalHandling.cancelling(env, cancel,
                "abgleich.stopp", "abgleich.stopp.shutdown", SHUTDOWN_WAIT)) {
            // The decorator receives the same cancel flag the engine polls, so a decorated
            // observer can stop the run.
            result = new ComparisonEngine(ws)
                    .run(spec, dir, observerDecorator.apply(printer, cancel), cancel);
        } catch (IOException | RuntimeException e) {
            // The comparison folder already exists at this point, so the message names it.
            return fail(ErrorChain.of(e), dir);
        }
        // A stopped run writes no reports and prints no summary, only the folder it leaves behind.
        if (!result.finished()) {
            env.err().println(Texts.get("abgleich.abgebrochen", dir.dir().toAbsolutePath()));
            return ExitCode.STOPPED.code();
        }
        // `writeReports` never throws. A report failure is only a message, and the exit code below
        // still depends solely on the findings.
        writeReports(dir);
        if (json) {
            env.out().println(ComparisonPrinter.json(result, dir.dir()));
        } else {
            ComparisonPrinter.lines(result, dir.dir()).forEach(env.out()::println);
        }
        // Any file that is neither identical nor equivalent makes the exit code FINDINGS, even
        // when the run itself succeeded.
        return ComparisonPrinter.withFindings(result) > 0 ? ExitCode.FINDINGS.code() : ExitCode.OK.code();
    }

    /** The run failed — reports the error chain and the comparison folder. */
    private int fail(String chain, ComparisonDirectory dir) {
        env.err().println(Texts.get("abgleich.fehler.ordner", chain, dir.dir().toAbsolutePath()));
        return ExitCode.INTERNAL.code();
    }

    /**
     * Writes the report files from the stored comparison. A failure does not undo the comparison
     * — the user learns that the reports are missing and can regenerate them later.
     */
    private void writeReports(ComparisonDirectory dir) {
        try {
            ReportSet.write(dir, new ReportOptions(true, true));
            warnIfNotConform(dir);
        } catch (IOException | RuntimeException e) {
            env.err().println(Texts.get("abgleich.berichte.nicht.geschrieben", ErrorChain.of(e)));
        }
    }

    /**
     * A failed PDF/UA check does not stop the run — a deviating short report is a result the
     * user reads, not a crashed comparison; they hear of it beside the status summary.
     */
    private void warnIfNotConform(ComparisonDirectory dir) {
        afterReports.accept(dir);
        if (PdfCheck.verdict(dir.pdfCheck()).failed()) {
            env.err().println(Texts.get("abgleich.kurzbericht.nicht.konform"));
        }
    }

    /**
     * Regenerates the reports of a stored comparison. The comparison's parameters come from the stored
     * result and cannot be changed here — the other parameters are rejected beside
     * {@code --berichte}, not silently ignored.
     */
    private int regenerateReports(Workspace ws) {
        // Conflicting options are rejected before any lookup, so a wrong call touches nothing in
        // the workspace.
        List<String> refused = refusedWithReports();
        if (!refused.isEmpty()) {
            env.err().println(Texts.get("abgleich.start.fehler",
                    Texts.get("berichte.optionen", String.join(", ", refused))));
            return ExitCode.USAGE.code();
        }

        ComparisonDirectory dir = findComparison(ws);
        if (dir == null) {
            env.err().println(Texts.get("berichte.unbekannt", reportsOf));
            return ExitCode.USAGE.code();
        }
        try {
            ComparisonResult stored = ComparisonResult.read(dir.json());
            // An interrupted comparison has no complete result to report on, so it is refused as a
            // usage error.
            if (!stored.finished()) {
                env.err().println(Texts.get("berichte.nicht.beendet", reportsOf));
                return ExitCode.USAGE.code();
            }
            ReportSet.write(dir, new ReportOptions(true, true));
            warnIfNotConform(dir);
            // The workspace is remembered only after the reports have been written without an
            // exception.
            WorkspaceOption.remember(ws.root(), env);

            // `--json` takes precedence over `--still`. Quiet suppresses only the plain
            // confirmation line.
            if (json) {
                env.out().println(ComparisonPrinter.json(stored, dir.dir()));
            } else if (!quiet) {
                env.out().println(Texts.get("berichte.fertig", dir.dir().toAbsolutePath()));
            }
            return ExitCode.OK.code();
        } catch (IOException | RuntimeException e) {
            env.err().println(Texts.get("berichte.nicht.lesbar", reportsOf, ErrorChain.of(e)));
            return ExitCode.INTERNAL.code();
        }
    }

    /** The comparison options that must not run along with {@code --berichte}. */
    private List<String> refusedWithReports() {
        List<String> refused = new ArrayList<>();
        if (!sources.isEmpty()) {
            refused.add("<quelle>");
        }
        addIf(refused, reference != null, "--referenz");
        addIf(refused, label != null, "--bezeichnung");
        addIf(refused, toleranceSize != null, "--toleranz-groesse");
        addIf(refused, toleranceResolution != null, "--toleranz-aufloesung");
        addIf(refused, toleranceText != null, "--toleranz-text");
        // Unlike `buildSpec`, a blank `--soll-stufe` still counts as given here and is refused.
        addIf(refused, targetLevel != null, "--soll-stufe");
        addIf(refused, pdfua, "--pdfua");
        addIf(refused, withoutExcerpts, "--ohne-textauszuege");
        addIf(refused, withoutSubfolders, "--ohne-unterordner");
        // Any optics option the user set is refused as well, named as typed.
        refused.addAll(optics.given());
        return refused;
    }

    private static void addIf(List<String> list, boolean condition, String name) {
        if (condition) {
            list.add(name);
        }
    }

    /**
     * One stored comparison by its id or its path, read-only — null if no candidate holds a stored
     * result.
     */
    private ComparisonDirectory findComparison(Workspace ws) {
        List<Path> candidates = new ArrayList<>();
        try {
            // A plain name is tried first as a comparison id in the workspace, then as a path. The
            // first candidate holding a stored result wins.
            if (RunRef.isPlainName(reportsOf)) {
                candidates.add(ws.comparisonsDir().resolve(reportsOf));
            }
            candidates.add(Path.of(reportsOf).toAbsolutePath().normalize());
        } catch (java.nio.file.InvalidPathException nul) {
            // An argument that cannot form a path counts as unknown, which gives the usage message
            // rather than an internal error.
            return null;
        }
        return candidates.stream()
                .map(ComparisonDirectory::new)
                .filter(d -> Files.isRegularFile(d.json()))
                .findFirst()
                .orElse(null);
    }

}
