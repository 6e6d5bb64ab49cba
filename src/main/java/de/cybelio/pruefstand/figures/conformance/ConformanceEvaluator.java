/*
 * Re-evaluates a finished run from its stored result files. A report is admitted only if the run
 * is inactive, complete, used one file per job and stored its results. The stored result of each
 * report file is then checked on parallel worker threads, the outcomes are tallied, and the
 * conformance figures are written back into the key figures. Workers share one Work object: an
 * atomic index hands out paths, an array keeps outcomes in report order, and a stop flag ends
 * every worker. Any stop makes the evaluation throw CancellationException instead of returning
 * partial figures.
 */
package de.cybelio.pruefstand.figures.conformance;

import de.cybelio.pruefstand.analysis.ConformanceCheck;
import de.cybelio.pruefstand.analysis.FileAnalyzer;
import de.cybelio.pruefstand.analysis.PdfSniffer;
import de.cybelio.pruefstand.analysis.verapdf.PdfaLevel;
import de.cybelio.pruefstand.analysis.verapdf.VeraPdfValidator;
import de.cybelio.pruefstand.figures.store.KeyFiguresStore;
import de.cybelio.pruefstand.figures.text.Texts;
import de.cybelio.pruefstand.workspace.format.KeyFigures;
import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.layout.ResultStore;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Bewertet einen abgeschlossenen Lauf nachträglich mit veraPDF – aus den gespeicherten
 * Ergebnisdateien, ohne erneute Konvertierung.
 */
public final class ConformanceEvaluator implements AutoCloseable {

    /**
     * Used only to warn about files whose check produced an error text.
     */
    private static final System.Logger LOG = System.getLogger(ConformanceEvaluator.class.getName());

    private final FileAnalyzer analyzer;
    /**
     * Decides whether close() also closes the analyzer; only withOwnAnalyzer sets it.
     */
    private final boolean ownsAnalyzer;

    /** Nutzt fremden Analyzer; dessen Lebensdauer übernimmt der Aufrufer. */
    public ConformanceEvaluator(FileAnalyzer analyzer) {
        this(analyzer, false);
    }

    private ConformanceEvaluator(FileAnalyzer analyzer, boolean ownsAnalyzer) {
        this.analyzer = analyzer;
        this.ownsAnalyzer = ownsAnalyzer;
    }

    /** Eigener Analyzer, der beim Schließen mit heruntergefahren wird. */
    public static ConformanceEvaluator withOwnAnalyzer() {
        return new ConformanceEvaluator(new FileAnalyzer(), true);
    }

    @Override
    public void close() {
        // A borrowed analyzer is left open so the caller can keep using it.
        if (ownsAnalyzer) {
            analyzer.close();
        }
    }

    /**
     * Prüft, ob der Lauf neu bewertet werden darf: er läuft nicht mehr, sein Bericht ist vollständig,
     * jede Anfrage umfasste genau eine Datei und die Ergebnisse wurden gespeichert.
     *
     * @return die Zahl der Dateien im Bericht
     * @throws IOException wenn der Bericht fehlt oder unvollständig ist
     * @throws EvaluationRejectedException mit einem fertigen Meldungstext
     */
    public static int checkEvaluable(RunDirectory dir) throws IOException, EvaluationRejectedException {
        // This is the same file list that evaluate later checks, so the count matches the progress
        // total.
        return admissibleReport(dir).files().size();
    }

    /**
     * Bewertet den Lauf neu und schreibt die Konformitätszahlen in die Kennzahlen zurück. Der
     * Zeitpunkt ist der der jetzigen Auswertung.
     *
     * @param targetLevel Soll-Stufe, gegen die geprüft wird (darf {@code null} sein)
     */
    public KeyFigures.Conformance evaluate(RunDirectory dir, TargetLevel targetLevel,
            ConformanceProgress progress, BooleanSupplier cancelled)
            throws IOException, EvaluationRejectedException {
        // A null target means no target level; the tally then reports null instead of a target
        // count.
        PdfaLevel target = targetLevel == null ? null : targetLevel.level();
        // The admission check runs again here, so evaluate also rejects a run without a prior
        // checkEvaluable call.
        RunReport report = admissibleReport(dir);
        KeyFiguresStore.ensure(dir);
        // Report order is kept: the outcome at index i belongs to path i.
        List<String> paths = report.files().stream().map(RunReport.FileEntry::path).toList();
        // Throws CancellationException when the workers stopped early, so nothing is written back.
        List<FileOutcome> outcomes = checkAll(dir, paths, target, progress, cancelled);
        ConformanceTally tally = new ConformanceTally(target != null);
        outcomes.forEach(tally::add);
        // The timestamp is the time of this evaluation, truncated to milliseconds.
        var conformance = new KeyFigures.Conformance(VeraPdfValidator.version(),
                OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS),
                target == null ? null : target.label(), tally.total(), tally.groups());
        return KeyFiguresStore.updateConformance(dir, conformance).conformance();
    }

    /**
     * Liefert den Bericht, wenn der Lauf nicht mehr aktiv ist, der Bericht vollständig ist und er
     * gespeicherte Einzeldateien führt.
     */
    private static RunReport admissibleReport(RunDirectory dir)
            throws IOException, EvaluationRejectedException {
        // A run that is still active is rejected with a ready user message, not with an
        // IOException.
        if (RunDirectory.isActive(dir.dir())) {
            throw new EvaluationRejectedException(Texts.get("auswertung.laeuft", dir.id()));
        }
        RunReport report = RunFiles.readReport(dir.report());
        // A missing report, or one without parameters or a file list, counts as incomplete and
        // raises an IOException.
        if (report == null || report.parameters() == null || report.files() == null) {
            throw new IOException(Texts.get("lauf.unvollstaendig", dir.id()));
        }
        // With, for example, 2 files per job, a result cannot be matched to a single file, so the
        // run is rejected.
        if (report.parameters().filesPerJob() != 1) {
            throw new EvaluationRejectedException(Texts.get("auswertung.sammelanfrage", dir.id()));
        }
        if (!report.parameters().storeResults()) {
            throw new EvaluationRejectedException(Texts.get("auswertung.ohne.ergebnisse", dir.id()));
        }
        return report;
    }

    private List<FileOutcome> checkAll(RunDirectory dir, List<String> paths, PdfaLevel target,
            ConformanceProgress progress, BooleanSupplier cancelled) {
        var work = new Work(dir, paths, target, progress, cancelled);
        // Worker count is limited by the analyzer's parallelism and by the file count. For
        // example, parallelism 8 and 3 paths give 3 workers; 0 paths still start one worker, which
        // returns at once.
        int threads = Math.max(1, Math.min(analyzer.parallelism(), paths.size()));
        // One platform daemon thread per task, named with a counter starting at 1.
        var pool = Executors.newThreadPerTaskExecutor(
                Thread.ofPlatform().daemon().name("pruefstand-auswertung-", 1).factory());
        try {
            var futures = new ArrayList<Future<?>>();
            for (int i = 0; i < threads; i++) {
                // Every task runs the same loop, and the tasks compete for indexes through the
                // shared counter.
                futures.add(pool.submit(work::run));
            }
            for (Future<?> f : futures) {
                // Joins in submission order. A worker failure is rethrown here; the finally block
                // still shuts the pool down.
                await(f);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is turned into a
            // cancellation.
            Thread.currentThread().interrupt();
            // hält die übrigen Arbeiter an
            work.stopped.set(true);
            throw new CancellationException(Texts.get("auswertung.abgebrochen"));
        } finally {
            // shutdown does not interrupt running workers; they end through the stopped flag.
            pool.shutdown();
        }
        // Cancelled or interrupted checks leave gaps in the outcomes, so no overview is returned.
        if (work.stopped.get()) {
            throw new CancellationException(Texts.get("auswertung.abgebrochen"));   // keine halbe Übersicht
        }
        // Without a stop, every index was taken and filled, so List.of, which rejects null
        // elements, gets a full array.
        return List.of(work.outcomes);
    }

    private static void await(Future<?> f) throws InterruptedException {
        try {
            f.get();
        } catch (ExecutionException e) { // Fehler der Arbeiter unverändert weiterreichen
            // Workers are submitted as Runnable tasks. Unchecked exceptions and errors are
            // rethrown as they are; any other cause is wrapped.
            switch (e.getCause()) {
                case RuntimeException re -> throw re;
                case Error err -> throw err;
                default -> throw new IllegalStateException(e.getCause());
            }
        }
    }

    /**
     * Order of steps: no stored result means not converted, a result that is not a PDF gets no
     * PDF/A level, and only real PDFs reach the veraPDF check.
     */
    private FileOutcome check(RunDirectory dir, String relativePath, PdfaLevel target) {
        FormatGroup group = FormatGroup.of(relativePath);
        String extension = FormatGroup.extensionOf(relativePath);
        Optional<Path> result = ResultStore.findDocument(dir.resultsDir(), relativePath);
        if (result.isEmpty()) {
            return FileOutcome.notConverted(group, extension);
        }
        try {
            if (!PdfSniffer.isPdf(result.get())) {
                return FileOutcome.notPdf(group, extension, null);
            }
        } catch (IOException e) {
            // ein unlesbares Ergebnis zählt als kein PDF, mit Fehlertext
            return FileOutcome.notPdf(group, extension,
                    Texts.get("auswertung.ergebnis.unlesbar", ErrorChain.of(e)));
        }
        // target may be null; the analyzer then checks only the declared claim.
        ConformanceCheck check = analyzer.conformance(result.get(), target);
        return FileOutcome.of(group, extension, check);
    }

    private final class Work {
        final RunDirectory dir;
        final List<String> paths;
        final PdfaLevel target;
        final ConformanceProgress progress;
        final BooleanSupplier cancelled;
        /**
         * Each slot is written by exactly one worker, because getAndIncrement hands out each index
         * only once.
         */
        final FileOutcome[] outcomes;
        final AtomicInteger next = new AtomicInteger();
        final AtomicBoolean stopped = new AtomicBoolean();
        private int done; // nur unter der Sperre von reportDone

        Work(RunDirectory dir, List<String> paths, PdfaLevel target, ConformanceProgress progress,
                BooleanSupplier cancelled) {
            this.dir = dir;
            this.paths = paths;
            this.target = target;
            this.progress = progress;
            this.cancelled = cancelled;
            this.outcomes = new FileOutcome[paths.size()];
        }

        void run() {
            try {
                takeFiles();
            } catch (RuntimeException | Error e) {
                // The flag stops the other workers before the failure propagates to await.
                stopped.set(true);
                throw e;
            }
        }

        private void takeFiles() {
            while (!stopped.get()) {
                // Indexes may pass the end; with 3 workers and 2 paths, one worker draws index 2
                // and leaves.
                int index = next.getAndIncrement();
                if (index >= paths.size()) {
                    return;
                }
                // Cancellation is polled before each file, so a file already being checked
                // finishes first.
                if (cancelled.getAsBoolean()) {
                    stopped.set(true);
                    return;
                }
                FileOutcome outcome = check(dir, paths.get(index), target);
                if (outcome.interrupted()) {
                    // eine unterbrochene Prüfung gilt nicht: weder zählen noch melden, der Lauf endet
                    stopped.set(true);
                    return;
                }
                // The outcome is stored only after the interruption test, so an interrupted file
                // is never counted.
                outcomes[index] = outcome;
                reportDone(paths.get(index), outcome.error());
            }
        }

        /**
         * Synchronized so that done increases without gaps, 1 up to paths.size(), and progress
         * callbacks never overlap.
         */
        private synchronized void reportDone(String relativePath, String error) {
            if (error != null) {
                LOG.log(System.Logger.Level.WARNING, "Nicht prüfbar: " + relativePath + ": " + error);
                progress.fileFailed(relativePath, error);
            }
            progress.fileDone(++done, paths.size());
        }
    }
}
