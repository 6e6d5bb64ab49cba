/*
 * Runs PDF/A validation with the veraPDF library on a bounded set of worker threads and turns the
 * outcome into a ValidationResult. validate hands validateHere to VeraPdfThreads together with a
 * time limit and a cancel callback. On the worker, validateHere gives veraPDF its own temp
 * subdirectory under the instance's temp directory, and parseAndValidate maps library exceptions
 * to failure messages. validate maps the timeout, interrupt, blocked, rejected and execution
 * failures that the pool reports. close shuts the threads down before deleting the temp tree, so
 * it belongs after the last validation.
 */
package de.cybelio.pruefstand.analysis.verapdf;

import de.cybelio.pruefstand.analysis.text.Texts;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.verapdf.containers.StaticCoreContainers;
import org.verapdf.core.EncryptedPdfException;
import org.verapdf.core.ModelParsingException;
import org.verapdf.core.VeraPDFException;
import org.verapdf.exceptions.LoopedException;
import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.gf.model.impl.containers.StaticContainers;
import org.verapdf.io.TempFileHandler;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.PDFAValidator;
import org.verapdf.pdfa.VeraPDFFoundry;
import org.verapdf.processor.reports.enums.JobEndStatus;
import org.verapdf.tools.StaticResources;
import org.verapdf.xmp.containers.StaticXmpCoreContainers;

/**
 * veraPDF-Validierung. Validierungen laufen in bis zu {@link #parallelism()} Threads ({@link VeraPdfThreads}),
 * jede mit eigenem Temp-Verzeichnis; der globale Dokumentzustand der Bibliothek wird über
 * {@link #clearDocumentState()} geleert.
 */
public final class VeraPdfValidator implements AutoCloseable {

    /** Obergrenze fehlgeschlagener Prüfpunkte je Dokument, die an die veraPDF-Konfiguration geht. */
    static final int MAX_FAILED_CHECKS = 1000;

    /**
     * Classpath resource read by version(); its "version" key is returned as is.
     */
    private static final String VERSION_RESOURCE = "/de/cybelio/pruefstand/analysis/verapdf.properties";
    private static final System.Logger LOG = System.getLogger(VeraPdfValidator.class.getName());

    private final VeraPdfThreads threads;
    private final Path tempDirectory;

    // Greenfield-Foundry einmalig registrieren, bevor Foundries.defaultInstance() benutzt wird
    static {
        VeraGreenfieldFoundryProvider.initialise();
    }

    public VeraPdfValidator() {
        // Caps the default pool at four, e.g. eight cores give 4 and two cores give 2.
        this(Math.min(4, Runtime.getRuntime().availableProcessors()));
    }

    public VeraPdfValidator(int parallelism) {
        try {
            // Created once per instance; each validation makes its own subdirectory here, and
            // close removes the whole tree.
            tempDirectory = Files.createTempDirectory("pruefstand-verapdf-");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Passed as a method reference so the pool can reset veraPDF's static per-document state;
        // VeraPdfThreads decides when it runs.
        threads = new VeraPdfThreads(parallelism, VeraPdfValidator::clearDocumentState);
    }

    /**
     * Wie viele Dokumente gleichzeitig validiert werden ({@link VeraPdfThreads#size()}).
     */
    public int parallelism() {
        return threads.size();
    }

    public static String version() {
        try (InputStream in = VeraPdfValidator.class.getResourceAsStream(VERSION_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Ressource fehlt: " + VERSION_RESOURCE);
            }
            Properties properties = new Properties();
            properties.load(in);
            // Properties.getProperty yields null when the key is absent, so a resource without
            // "version" returns null rather than failing.
            return properties.getProperty("version");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Validiert eine Datei und liefert einen Befund. Läuft das Zeitlimit ab, wird die Prüfung
     * abgebrochen und ein Fehlschlag gemeldet.
     */
    public ValidationResult validate(Path pdf, PdfaLevel level, Duration limit) {
        // The caller and the worker share this object: the pool gets running::cancel, and
        // parseAndValidate attaches the validator to it and checks its flag.
        RunningValidation running = new RunningValidation();
        try {
            return threads.call(() -> validateHere(pdf, level, running), limit, running::cancel);
        } catch (TimeoutException e) {
            LOG.log(System.Logger.Level.WARNING, "veraPDF: Zeitlimit überschritten: " + pdf);
            return ValidationResult.failed(level.label(), timeoutMessage(limit));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so callers up the
            // stack still see the interrupt.
            Thread.currentThread().interrupt();
            return ValidationResult.interrupted(level.label(), Texts.get("validierung.unterbrochen"));
        } catch (VeraPdfThreads.BlockedException e) {
            LOG.log(System.Logger.Level.WARNING, "veraPDF: " + e.getMessage());
            return ValidationResult.failed(level.label(), Texts.get("validierung.blockiert"));
        } catch (RejectedExecutionException e) {
            return ValidationResult.interrupted(level.label(), Texts.get("validierung.unterbrochen"));
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so the logged and reported message names the error
            // thrown inside the worker.
            return failure(level, e.getCause());
        }
    }

    static String timeoutMessage(Duration limit) {
        // Converts to whole seconds without rounding, e.g. 1500 ms gives 1500000000 ns, then
        // 1.500000000, then 1.5.
        BigDecimal seconds = BigDecimal.valueOf(limit.toNanos()).movePointLeft(9).stripTrailingZeros();
        return Texts.get("validierung.zeit", seconds);
    }

    Path tempDirectory() {
        return tempDirectory;
    }

    VeraPdfThreads threads() {
        return threads;
    }

    @Override
    public void close() {
        // Threads close first so no worker is still writing into the temp tree while it is
        // deleted.
        threads.close();
        deleteTree(tempDirectory);
    }

    /**
     * Körper einer Validierung, läuft in einem Worker-Thread ({@link VeraPdfThreads}). Gibt veraPDF ein
     * eigenes Temp-Verzeichnis und löscht es danach wieder.
     */
    private ValidationResult validateHere(Path pdf, PdfaLevel level, RunningValidation running) throws IOException {
        // A fresh subdirectory per call keeps parallel validations from sharing temp files.
        Path temp = Files.createTempDirectory(tempDirectory, "v");
        TempFileHandler.setTempDirectory(temp.toFile());
        try {
            return parseAndValidate(pdf, level, running);
        } finally {
            // Runs in finally, so the setting is cleared and the subdirectory removed even when
            // parsing or validation throws.
            TempFileHandler.clearTempDirectory();
            deleteTree(temp);
        }
    }

    private ValidationResult parseAndValidate(Path pdf, PdfaLevel level, RunningValidation running) {
        // The default foundry is the Greenfield one registered in the static initialiser.
        VeraPDFFoundry foundry = Foundries.defaultInstance();
        try (PDFAParser parser = foundry.createParser(pdf.toFile(), level.flavour());
             PDFAValidator validator = foundry.createValidator(VeraPdfResults.config(level, MAX_FAILED_CHECKS),
                     level.flavour())) {
            // The validator is handed to running before the flag is checked; a cancel already
            // requested ends here without validating.
            running.attach(validator);
            if (running.isCancelled()) {
                return ValidationResult.failed(level.label(), Texts.get("validierung.unterbrochen"));
            }
            // Hooks for observers around the actual check; with Probe.NONE they do nothing.
            probe.started();
            org.verapdf.pdfa.results.ValidationResult result = validator.validate(parser);
            probe.ended(result.getJobEndStatus());
            // Parser and validator are closed by try-with-resources after the result has been
            // mapped.
            return VeraPdfResults.toResult(level, result);
        } catch (EncryptedPdfException e) {
            return ValidationResult.failed(level.label(), Texts.get("validierung.verschluesselt"));
        } catch (ModelParsingException | LoopedException e) {
            return ValidationResult.failed(level.label(), Texts.get("validierung.unlesbar", ErrorChain.of(e)));
        } catch (VeraPDFException | IOException e) {
            // Any other library or I/O error is logged with its full cause chain by failure.
            return failure(level, e);
        }
    }

    private static ValidationResult failure(PdfaLevel level, Throwable cause) {
        LOG.log(System.Logger.Level.WARNING, "veraPDF: Validierung fehlgeschlagen", cause);
        return ValidationResult.failed(level.label(), Texts.get("validierung.fehlgeschlagen", ErrorChain.of(cause)));
    }

    /**
     * Leert die statischen Container der veraPDF-Bibliothek, die Dokumentzustand halten.
     */
    static void clearDocumentState() {
        // Each of the library's static stores is emptied, so no document data carries over to the
        // next validation on a reused thread.
        StaticContainers.clearAllContainers();
        StaticCoreContainers.clearAllContainers();
        StaticResources.clear();
        StaticXmpCoreContainers.clearAllContainers();
    }

    private static void deleteTree(Path root) {
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse order deletes children before their parents, since a directory must be empty
            // first, e.g. root/v1/a.tmp, then root/v1, then root.
            files.sorted(Comparator.reverseOrder()).forEach(VeraPdfValidator::deleteQuietly);
        } catch (IOException | UncheckedIOException e) {
            LOG.log(System.Logger.Level.WARNING, "veraPDF: temporäre Dateien nicht gelöscht: " + root, e);
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            // A path that is already gone counts as deleted.
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e); // wird von deleteTree gemeldet, nicht verschluckt
        }
    }

    /**
     * Ereignisse rund um die eigentliche Prüfung.
     */
    interface Probe {

        /**
         * Uses only the default no-op methods.
         */
        Probe NONE = new Probe() {
        };

        /** Wird unmittelbar vor {@link org.verapdf.pdfa.PDFAValidator#validate(org.verapdf.pdfa.PDFAParser)} gemeldet. */
        default void started() {
        }

        /** Wird nach der Prüfung mit dem von veraPDF gemeldeten Endstatus gemeldet. */
        default void ended(JobEndStatus status) {
        }
    }

    /**
     * Volatile because it may be set from another thread and is read by worker threads in
     * parseAndValidate.
     */
    volatile Probe probe = Probe.NONE;
}
