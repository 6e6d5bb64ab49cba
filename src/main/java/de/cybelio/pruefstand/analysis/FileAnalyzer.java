/*
 * Measures a single file step by step and turns each failure into a message in the result instead
 * of an exception. analyze runs collect, which records size, SHA-256 and the PDF sniff result. For
 * PDFs it then runs the injected inspector through within, on a separate daemon thread bounded by
 * analysisLimit, and finally validate against the claimed level, an optional target level and
 * optionally PDF/UA. conformance takes a shorter path: sniff, read only the claim under the same
 * time bound, then validate. Partial results live in a mutable Collected and become an immutable
 * FileMetrics at the end.
 */
package de.cybelio.pruefstand.analysis;

import de.cybelio.pruefstand.analysis.hash.Sha256;
import de.cybelio.pruefstand.analysis.pdf.Inspection;
import de.cybelio.pruefstand.analysis.pdf.PdfInspector;
import de.cybelio.pruefstand.analysis.pdf.PdfMetrics;
import de.cybelio.pruefstand.analysis.pdf.PdfUnreadableException;
import de.cybelio.pruefstand.analysis.text.Texts;
import de.cybelio.pruefstand.analysis.verapdf.PdfaLevel;
import de.cybelio.pruefstand.analysis.verapdf.ValidationResult;
import de.cybelio.pruefstand.analysis.verapdf.Validations;
import de.cybelio.pruefstand.analysis.verapdf.VeraPdfValidator;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

/**
 * Sammelt pro Datei Größe, SHA-256, PDF-Sniffing und bei PDFs die Messgrößen
 * ({@link PdfInspector}) samt PDF/A- und PDF/UA-Validierung. Scheitert eine
 * Stufe, bleibt die übrige Erhebung erhalten.
 * <p>
 * Die PDF-Lektüre läuft in eigenen Threads unter einem Zeitlimit; Speicher-
 * und Tiefenfehler werden als Fehler der Datei gemeldet.
 */
public final class FileAnalyzer implements AutoCloseable {

    /**
     * Passed to each validator call as its own time bound, whereas ANALYSIS_LIMIT bounds the
     * inspection and the claim reading done in within.
     */
    public static final Duration VALIDATION_LIMIT = Duration.ofSeconds(300);
    public static final Duration ANALYSIS_LIMIT = Duration.ofSeconds(300);

    /** Beginn des Namens der Analyse-Threads. */
    static final String THREAD_PREFIX = "pruefstand-analyse-";

    private static final System.Logger LOG = System.getLogger(FileAnalyzer.class.getName());
    /**
     * Daemon threads, so a reading still running after a timeout does not keep the JVM alive; the
     * names run pruefstand-analyse-1, -2 and so on.
     */
    private static final ThreadFactory THREADS = Thread.ofPlatform()
            .daemon()
            .name(THREAD_PREFIX, 1)
            .factory();

    private final VeraPdfValidator validator;
    /**
     * True only when the no-argument constructor created the validator; close() releases the
     * validator only in that case, since a passed-in one belongs to the caller.
     */
    private final boolean ownsValidator;
    private final Duration limit;
    private final Duration analysisLimit;
    private final Inspector inspector;

    public FileAnalyzer() {
        this(new VeraPdfValidator(), true, VALIDATION_LIMIT, ANALYSIS_LIMIT, PdfInspector::inspect);
    }

    public FileAnalyzer(VeraPdfValidator validator) {
        this(validator, false, VALIDATION_LIMIT, ANALYSIS_LIMIT, PdfInspector::inspect);
    }

    /**
     * Package-private constructors let the limits and the inspector be replaced, for example with
     * short limits or a stub inspector; none of them owns the validator.
     */
    FileAnalyzer(VeraPdfValidator validator, Duration limit) {
        this(validator, false, limit, ANALYSIS_LIMIT, PdfInspector::inspect);
    }

    FileAnalyzer(VeraPdfValidator validator, Duration limit, Duration analysisLimit, Inspector inspector) {
        this(validator, false, limit, analysisLimit, inspector);
    }

    private FileAnalyzer(VeraPdfValidator validator, boolean ownsValidator, Duration limit,
            Duration analysisLimit, Inspector inspector) {
        this.validator = validator;
        this.ownsValidator = ownsValidator;
        this.limit = limit;
        this.analysisLimit = analysisLimit;
        this.inspector = inspector;
    }

    /**
     * Analysiert eine Datei; Fehler werden in den Messgrößen gemeldet statt
     * geworfen.
     */
    public AnalyzedFile analyze(Path file, AnalysisOptions options) {
        // Collected is filled step by step, so whatever was gathered before a failure still ends
        // up in the result.
        Collected out = new Collected();
        try {
            collect(file, options, out);
        } catch (IOException e) {
            out.error = Texts.get("datei.unlesbar", ErrorChain.of(e));
        } catch (OutOfMemoryError e) {
            // After running out of memory or stack, the partly read content is discarded; size,
            // hash, sniff result and the error message remain.
            out.dropContent();
            LOG.log(System.Logger.Level.WARNING, "Analyse ohne Speicher: " + file);
            out.error = Texts.get("analyse.speicher");
        } catch (StackOverflowError e) {
            out.dropContent();
            LOG.log(System.Logger.Level.WARNING, "Analyse zu tief verschachtelt: " + file);
            out.error = Texts.get("analyse.tiefe");
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "Analyse fehlgeschlagen: " + file, e);
            out.error = Texts.get("analyse.fehler", ErrorChain.of(e));
        }
        // The interrupted flag is computed only now, after all catches, so it reflects both the
        // thread's interrupt status and any interrupted validation.
        return new AnalyzedFile(out.metrics(), out.text, out.interrupted(), out.textTruncated);
    }

    /**
     * Der Anspruch der Datei und ob sie ihn sowie die gewählte Stufe besteht.
     * Das Lesen des Anspruchs steht unter dem Zeitlimit der Analyse; Fehler
     * werden im Ergebnis gemeldet.
     */
    public ConformanceCheck conformance(Path file, PdfaLevel target) {
        try {
            // A non-PDF returns before any reading thread is started; this is a finding about the
            // file, so interrupted is false.
            if (!PdfSniffer.isPdf(file)) {
                return ConformanceCheck.failed(null, Texts.get("validierung.kein.pdf"), false);
            }
            // Only the claim reading runs under analysisLimit; the validations after it are
            // bounded by the validator limit.
            String claim = within(() -> PdfInspector.claim(file));
            return checkConformance(file, claim, target);
        } catch (IOException e) {
            return ConformanceCheck.failed(null, Texts.get("datei.unlesbar", ErrorChain.of(e)), false);
        } catch (PdfUnreadableException e) {
            return ConformanceCheck.failed(null, e.getMessage(), false);
        } catch (TimeoutException e) {
            LOG.log(System.Logger.Level.WARNING, "Anspruch nach Zeitlimit nicht gelesen: " + file);
            return ConformanceCheck.failed(null, Texts.get("analyse.zeit", seconds(analysisLimit)), false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt status is restored so callers still see it; only this outcome reports
            // interrupted as true.
            return ConformanceCheck.failed(null, Texts.get("analyse.unterbrochen"), true);
        } catch (OutOfMemoryError e) {
            LOG.log(System.Logger.Level.WARNING, "Konformität ohne Speicher: " + file);
            return ConformanceCheck.failed(null, Texts.get("analyse.speicher"), false);
        } catch (StackOverflowError e) {
            return ConformanceCheck.failed(null, Texts.get("analyse.tiefe"), false);
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "Konformität nicht geprüft: " + file, e);
            return ConformanceCheck.failed(null, Texts.get("analyse.fehler", ErrorChain.of(e)), false);
        }
    }

    private ConformanceCheck checkConformance(Path file, String claim, PdfaLevel target) {
        // The target reuses the claim's result when both name the same level, so such a file is
        // validated only once.
        var claimed = validateClaim(file, claim);
        var targeted = validateTarget(file, target, claimed);
        // Of the two results, the claim's error wins over the target's; the value is null when
        // neither carries one.
        String error = Stream.of(claimed, targeted)
                .filter(r -> r != null && r.error() != null)
                .map(ValidationResult::error)
                .findFirst()
                .orElse(null);
        boolean interrupted = Thread.currentThread().isInterrupted()
                || Stream.of(claimed, targeted).anyMatch(r -> r != null && r.interrupted());
        // A level counts as achieved only when compliant is exactly TRUE: both a failed check
        // (FALSE) and an uncheckable one (null) yield keine.
        String achieved = claimed == null || !Boolean.TRUE.equals(claimed.compliant())
                ? FileMetrics.NONE : claimed.level();
        return new ConformanceCheck(claim, achieved,
                claimed == null ? null : claimed.compliant(),
                targeted == null ? null : targeted.compliant(),
                error, interrupted);
    }

    public int parallelism() {
        return validator.parallelism();
    }

    private void collect(Path file, AnalysisOptions options, Collected out) throws IOException {
        // An IOException from size or hashing is not caught here but in analyze, which then
        // reports the file as unreadable while keeping whatever was set before.
        out.size = Files.size(file);
        out.sha256 = Sha256.of(file);
        out.pdf = PdfSniffer.isPdf(file);
        if (!out.pdf) {
            return;
        }
        Inspection inspection;
        try {
            // Each failure of the inspection sets the error and returns without validating; size,
            // hash and sniff result are kept.
            inspection = inspectWithin(file, options.withText());
        } catch (PdfUnreadableException e) {
            out.error = e.getMessage();
            return;
        } catch (TimeoutException e) {
            LOG.log(System.Logger.Level.WARNING, "Analyse nach Zeitlimit abgebrochen: " + file);
            out.error = Texts.get("analyse.zeit", seconds(analysisLimit));
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            out.error = Texts.get("analyse.unterbrochen");
            return;
        }
        out.pdfMetrics = inspection.metrics();
        out.text = inspection.text();
        out.textTruncated = inspection.textTruncated();
        // Validation runs only after a successful inspection, because the claim comes from its
        // metrics.
        validate(file, options, out);
    }

    private Inspection inspectWithin(Path file, boolean withText)
            throws PdfUnreadableException, TimeoutException, InterruptedException {
        return within(() -> inspector.inspect(file, withText));
    }

    private <T> T within(Reading<T> reading) throws PdfUnreadableException, TimeoutException, InterruptedException {
        // Each reading gets a fresh thread, and the caller waits at most analysisLimit for it.
        FutureTask<T> task = new FutureTask<>(reading::read);
        THREADS.newThread(task).start();
        try {
            return task.get(analysisLimit.toNanos(), TimeUnit.NANOSECONDS);
        } catch (TimeoutException | InterruptedException e) {
            // cancel(true) interrupts the worker thread; then the same exception is rethrown to
            // the caller.
            task.cancel(true);
            throw e;
        } catch (ExecutionException e) {
            // Unwraps the cause so callers see the original exception. PdfUnreadableException
            // keeps its type, and RuntimeException and Error pass unchanged so that analyze can
            // still catch OutOfMemoryError and StackOverflowError. Any other cause is wrapped in
            // an IllegalStateException.
            switch (e.getCause()) {
                case PdfUnreadableException unreadable -> throw unreadable;
                case RuntimeException runtime -> throw runtime;
                case Error error -> throw error;
                default -> throw new IllegalStateException(e.getCause());
            }
        }
    }

    /** Zeitlimit in Sekunden für Meldungen, ohne Gleitkomma-Artefakte. */
    static BigDecimal seconds(Duration limit) {
        // Example: 1.5 s is 1500000000 ns; movePointLeft(9) gives 1.500000000, and
        // stripTrailingZeros leaves 1.5.
        return BigDecimal.valueOf(limit.toNanos()).movePointLeft(9).stripTrailingZeros();
    }

    private void validate(Path file, AnalysisOptions options, Collected out) {
        // The claim comes from the inspected metrics; no claim gives a null result and therefore
        // no achieved level.
        var claimed = validateClaim(file, out.pdfMetrics.pdfaClaimed());
        var target = validateTarget(file, options.targetLevel(), claimed);
        // PDF/UA is checked only on request, always as PDFUA_1 and under the validator limit.
        var pdfua = options.pdfua() ? validator.validate(file, PdfaLevel.PDFUA_1, limit) : null;
        // Validations stays null when nothing was validated, so it drops out of the metrics.
        if (claimed != null || target != null || pdfua != null) {
            out.validations = new Validations(claimed, target, pdfua);
        }
        // The same rule as in checkConformance applies: only TRUE gives the claimed level, and
        // anything else gives keine.
        if (claimed != null) {
            out.pdfaAchieved = Boolean.TRUE.equals(claimed.compliant())
                    ? claimed.level() : FileMetrics.NONE;
        }
    }

    /**
     * Validiert gegen die beanspruchte Stufe; eine unbekannte Stufe ergibt ein
     * gescheitertes Ergebnis, kein Anspruch {@code null}.
     */
    private ValidationResult validateClaim(Path file, String claim) {
        // Example: a claim that PdfaLevel.parse does not recognize yields a failed result carrying
        // the claim text and the validierung.stufe.unbekannt message, without calling the
        // validator.
        return claim == null ? null
                : PdfaLevel.parse(claim)
                        .map(level -> validator.validate(file, level, limit))
                        .orElseGet(() -> ValidationResult.failed(claim,
                                Texts.get("validierung.stufe.unbekannt", claim)));
    }

    private ValidationResult validateTarget(Path file, PdfaLevel target, ValidationResult claimed) {
        // Compares the target label with the level string of the claim result. On a match, the
        // claim's result stands for the target too; otherwise a second validation runs.
        return target == null ? null
                : claimed != null && target.label().equals(claimed.level())
                        ? claimed
                        : validator.validate(file, target, limit);
    }

    @Override
    public void close() {
        if (ownsValidator) {
            validator.close();
        }
    }

    /**
     * The inspection step as a function, so the constructors can swap in another implementation;
     * by default it is PdfInspector::inspect.
     */
    @FunctionalInterface
    interface Inspector {
        Inspection inspect(Path file, boolean withText) throws PdfUnreadableException;
    }

    @FunctionalInterface
    private interface Reading<T> {
        T read() throws PdfUnreadableException;
    }

    /** Erfassung einer Datei; scheitert eine Messebene, behält die übrige Erhebung Bestand. */
    private static final class Collected {
        /**
         * Boxed fields stay null until their step succeeds, and FileMetrics omits null fields.
         */
        Long size;
        String sha256;
        Boolean pdf;
        String error;
        PdfMetrics pdfMetrics;
        String pdfaAchieved;
        Validations validations;
        String text;
        boolean textTruncated;

        /** Verwirft die Inhalte nach Speicher- oder Tiefenfehlern. */
        void dropContent() {
            pdfMetrics = null;
            text = null;
            validations = null;
            pdfaAchieved = null;
        }

        boolean interrupted() {
            // Because && binds tighter than ||, the thread's interrupt status alone is enough;
            // otherwise any interrupted validation result counts.
            return Thread.currentThread().isInterrupted() || validations != null && Stream.of(
                    validations.claimed(), validations.target(), validations.pdfua())
                    .anyMatch(result -> result != null && result.interrupted());
        }

        FileMetrics metrics() {
            // The two duration fields are left null here; withDuration returns a copy with them
            // set.
            return new FileMetrics(size, sha256, pdf, null, null,
                    error, pdfMetrics, pdfaAchieved, validations);
        }
    }
}
