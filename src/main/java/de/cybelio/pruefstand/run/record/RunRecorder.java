package de.cybelio.pruefstand.run.record;

import de.cybelio.pruefstand.target.exec.AttemptOutcome;
import de.cybelio.pruefstand.target.exec.AttemptStatus;
import de.cybelio.pruefstand.target.exec.StepTrace;
import de.cybelio.pruefstand.target.extract.ResultExtractor;
import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.job.Job;
import de.cybelio.pruefstand.workspace.format.AuthSpec;
import de.cybelio.pruefstand.workspace.format.ExtractSpec;
import de.cybelio.pruefstand.workspace.format.FailureReport;
import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.io.CsvWriter;
import de.cybelio.pruefstand.workspace.layout.ResultStore;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.text.ErrorChain;
import de.cybelio.pruefstand.workspace.text.Redactor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Das Protokoll des Laufs.
 * <ul>
 *   <li>schreibt die kompakte CSV-Datei mit einer Zeile je Versuch,</li>
 *   <li>speichert Ergebnisse und Fehlerberichte,</li>
 *   <li>führt das Ablaufprotokoll,</li>
 *   <li>schreibt den Abschlussbericht.</li>
 * </ul>
 * {@link #recordAttempt} wird von mehreren Arbeitspfaden gleichzeitig
 * gerufen. Schreibzugriffe auf das Ablaufprotokoll sind daher gesperrt.
 * <p>
 * Nichts im Protokoll kommt ungeschwärzt auf die Platte.
 */
public final class RunRecorder implements AutoCloseable {

    /**
     * The order must match fields(); changing one without the other shifts every CSV column.
     */
    public static final List<String> CSV_HEADER = List.of(
            "Nr", "Worker", "Datei(en)", "Versuch", "Start", "Dauer (s)", "Status",
            "HTTP-Status", "Meldung", "Bytes gesendet", "Bytes empfangen",
            "Dauer je Schritt", "Polling-Abfragen", "Ergebnisdatei");

    /**
     * Zeitstempel mit Zonenversatz.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private static final double NANOS = 1_000_000_000.0;

    /**
     * Wie viele Fehlerberichte gleichzeitig zusammengestellt und geschrieben
     * werden dürfen.
     *
     * @see FailureReport
     */
    static final int FAILURE_REPORT_PERMITS = 4;

    // Höchstzahl der gesammelten Dienstversionen
    static final int MAX_SERVICE_VERSIONS = 10;

    private final RunDirectory dir;
    private final Redactor redactor;
    private final Options options;
    private final ResultStore store;
    private final CsvWriter csv;
    private final Writer logWriter;

    /**
     * Die Stellschrauben der Protokollführung.
     *
     * @param storeResults         {@code false} verwirft die erfolgreichen
     *                             Antworten, die Fehlerberichte werden
     *                             weiterhin gespeichert.
     * @param dropHeaders          Antwort-Header, die nie in einen
     *                             Fehlerbericht gelangen, etwa der Header
     *                             einer Kopf-Authentifizierung.
     * @param attachmentExtensions
     *                             Erweiterungen der Nebenergebnisse; solche,
     *                             die ein Versuch nicht liefert, werden beim
     *                             Speichern als veraltet entfernt.
     * @param logListener          bekommt jede zu protokollierende Zeile
     * @param attemptListener      bekommt jeden gezählten Versuch
     */
    public record Options(boolean storeResults,
                          Set<String> dropHeaders,
                          Collection<String> attachmentExtensions,
                          Consumer<LogLine> logListener,
                          Consumer<AttemptRow> attemptListener) {
        public Options {
            // The copies reject null, so both collections must be non-null, and later changes by
            // the caller do not reach the recorder.
            dropHeaders = Set.copyOf(dropHeaders);
            attachmentExtensions = List.copyOf(attachmentExtensions);
            // Null listeners become no-ops, so deliver() never needs a null check.
            logListener = logListener != null ? logListener : line -> {
            };
            attemptListener = attemptListener != null ? attemptListener : row -> {
            };
        }

        /**
         * Die Vorgaben für einen Zielsteckbrief: der Header einer
         * Kopf-Authentifizierung, der nie im Fehlerbericht landen darf,
         * und die Erweiterungen der Nebenergebnisse aller Schritte.
         */
        public static Options forTarget(TargetSpec target, boolean storeResults,
                                        Consumer<LogLine> logListener,
                                        Consumer<AttemptRow> attemptListener) {
            AuthSpec auth = target.authOrDefault();
            // Only header authentication names a header to drop, and a blank name is ignored.
            Set<String> drop = auth.kindOrDefault().equals("header")
                    && auth.name() != null && !auth.name().isBlank()
                    ? Set.of(auth.name()) : Set.of();
            // Removes extensions shared by several steps while keeping the step order.
            Set<String> extensions = new LinkedHashSet<>();
            for (StepSpec step : target.stepsOrEmpty()) {
                for (ExtractSpec attachment : step.attachmentsOrEmpty()) {
                    extensions.add(attachment.attachmentExtension());
                }
            }
            return new Options(storeResults, drop, extensions, logListener, attemptListener);
        }
    }

    private final Object logLock = new Object();
    private final Object reportLock = new Object();
    private final Semaphore failureReports = new Semaphore(FAILURE_REPORT_PERMITS);
    /**
     * This monitor also guards versionProblemLogged; closed is guarded by logLock.
     */
    private final Set<String> serviceVersions = new LinkedHashSet<>();

    private boolean versionProblemLogged;
    private boolean closed;

    /**
     * Ohne Zielsteckbrief: keine zusätzlich entfernten Header, keine
     * Nebenergebnisse.
     */
    public RunRecorder(RunDirectory dir, Redactor redactor, boolean storeResults,
                       Consumer<LogLine> logListener) throws IOException {
        this(dir, redactor, new Options(storeResults, Set.of(), List.of(), logListener, null));
    }

    public RunRecorder(RunDirectory dir, Redactor redactor, Options options) throws IOException {
        this.dir = dir;
        this.redactor = redactor;
        this.options = options;
        this.store = new ResultStore(dir.resultsDir(), redactor);
        this.csv = CsvWriter.create(dir.jobsCsv(), CSV_HEADER);
        // Only the log opening is guarded, because the CSV is the one resource already open at
        // this point.
        try {
            this.logWriter = new BufferedWriter(new OutputStreamWriter(
                    Files.newOutputStream(dir.log(), StandardOpenOption.CREATE,
                            StandardOpenOption.APPEND), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // Die bereits geöffnete CSV-Datei nicht offen liegen lassen
            csv.close();
            throw e;
        }
    }

    // ---------------------------------------------------------------- Protokoll

    /**
     * Schreibt eine Zeile ins Protokoll und meldet sie der Oberfläche.
     */
    public void log(String text) {
        // Redaction runs before line breaks are flattened. A null text is logged as an empty line.
        String clean = singleLine(redactor.redact(text == null ? "" : text));
        synchronized (logLock) {
            // The timestamp is taken inside the lock, so lines in the file appear in time order.
            OffsetDateTime now = OffsetDateTime.now();
            // After close() the file is no longer written, but listeners still receive the line.
            if (!closed) {
                try {
                    logWriter.write(TIME.format(now) + " " + clean + "\n");
                    // Flushed per line so the log can be read while the run is still going.
                    logWriter.flush();
                } catch (IOException e) {
                    // Ein Schreibfehler im Protokoll hält den Lauf nicht an
                }
            }
            // The listener runs under logLock. Listeners therefore see lines in file order, and a
            // slow listener holds up every other logging thread.
            deliver(options.logListener(), new LogLine(now, clean));
        }
    }

    /**
     * Hält einen Versuch fest: Ergebnisdatei, CSV-Zeile, Protokoll und
     * Beobachter.
     *
     * @return der relative Pfad des zum Versuch gespeicherten Ergebnisses
     * oder Fehlerberichts, sonst leer
     */
    public String recordAttempt(Job job, int worker, int attempt, OffsetDateTime started,
                                AttemptOutcome outcome) {
        // The result is stored first so that its path can go into the CSV row.
        String resultFile = storeResult(job, attempt, started, outcome);

        AttemptRow row = row(job, worker, attempt, started, outcome, resultFile);
        try {
            csv.writeRow(fields(row));
        } catch (IOException | RuntimeException e) {
            // Eine verlorene CSV-Zeile wird im Ablaufprotokoll vermerkt
            log(Texts.get("protokoll.zeile.nicht.geschrieben", ErrorChain.of(e)));
        }
        // The message passed here is the already redacted one from the row.
        logAttempt(job, attempt, outcome, row.message());
        noteServiceVersion(outcome);
        deliver(options.attemptListener(), row);
        return resultFile;
    }

    /**
     * Die im Lauf beobachteten Dienstversionen, höchstens
     * {@link #MAX_SERVICE_VERSIONS}.
     */
    public List<String> serviceVersions() {
        synchronized (serviceVersions) {
            return List.copyOf(serviceVersions);
        }
    }

    /**
     * Sammelt die Dienstversion eines Versuchs. Ein Problem beim Lesen der
     * Version wird nur einmal je Lauf protokolliert.
     */
    private void noteServiceVersion(AttemptOutcome outcome) {
        boolean logProblem = false;
        synchronized (serviceVersions) {
            // Duplicates do not count toward the limit; once ten distinct versions are held, new
            // ones are ignored.
            outcome.serviceVersion().ifPresent(version -> {
                if (serviceVersions.size() < MAX_SERVICE_VERSIONS) {
                    serviceVersions.add(version);
                }
            });
            if (outcome.serviceVersionProblem().isPresent() && !versionProblemLogged) {
                versionProblemLogged = true;
                logProblem = true;
            }
        }
        // Logging happens after the set's lock is released, so that lock is never held while
        // waiting for logLock.
        if (logProblem) {
            log(Texts.get("protokoll.version.nicht.lesbar",
                    outcome.serviceVersionProblem().get()));
        }
    }

    /**
     * Schreibt den Abschlussbericht; gleichzeitige Aufrufe werden
     * nacheinander ausgeführt.
     */
    public void writeReport(RunReport report) throws IOException {
        synchronized (reportLock) {
            RunFiles.writeReport(dir.report(), report, redactor);
        }
    }

    /**
     * Freier Plattenplatz im Laufordner.
     */
    public long usableSpace() throws IOException {
        return Files.getFileStore(dir.dir()).getUsableSpace();
    }

    @Override
    public void close() {
        synchronized (logLock) {
            // A repeated or concurrent close returns here, so the CSV below is closed only once.
            if (closed) return;
            closed = true;
            try {
                logWriter.close();
            } catch (IOException e) {
                // Das Schließen scheitert nicht am Protokoll
            }
        }
        try {
            csv.close();
        } catch (IOException e) {
            // Das Schließen scheitert nicht an der CSV-Datei
        }
    }

    // ----------------------------------------------------------------- intern

    private String storeResult(Job job, int attempt, OffsetDateTime started, AttemptOutcome outcome) {
        try {
            // An empty file list throws here. The exception is caught below, logged, and the row
            // is still written, with an empty result path.
            String relativePath = job.files().getFirst().relativePath();
            // Anzahl der im Auftrag zusammengefassten Dateien
            int merged = Math.max(1, job.files().size());
            return switch (outcome.status()) {
                case OK -> storeSuccess(relativePath, merged, outcome);
                // Vor einer Wiederholung wird kein Fehlerbericht gespeichert
                case ERROR, TIMEOUT -> outcome.retry().isPresent()
                        ? ""
                        : storeFailure(job, attempt, started, outcome, relativePath, merged);
                case ABORTED -> "";
            };
        } catch (IOException | RuntimeException e) {
            // Ein nicht gespeichertes Ergebnis wird nur protokolliert
            logNotStored(e);
            return "";
        }
    }

    /**
     * Baut den Fehlerbericht und speichert ihn. Die Zahl gleichzeitig
     * gebauter Berichte ist durch {@link #FAILURE_REPORT_PERMITS} begrenzt.
     */
    private String storeFailure(Job job, int attempt, OffsetDateTime started,
                                AttemptOutcome outcome, String relativePath,
                                int merged) throws IOException {
        // An interrupt does not end the wait. The permit is always returned in finally, even if
        // building or storing fails.
        failureReports.acquireUninterruptibly();
        try {
            FailureReport report = FailureReports.build(job, attempt, started, outcome,
                    redactor, options.dropHeaders());
            Path stored = store.storeFailure(relativePath, report, merged,
                    options.attachmentExtensions());
            return runPath(stored);
        } finally {
            failureReports.release();
        }
    }

    private String storeSuccess(String relativePath, int merged,
                                AttemptOutcome outcome) throws IOException {
        if (!options.storeResults()) {
            // Ergebnisse werden nicht gespeichert; ein früherer Fehlerbericht wird entfernt
            store.removeFailure(relativePath, merged);
            return "";
        }
        // Without a document nothing is stored, and stale attachments stay in place.
        if (outcome.document().isEmpty()) return "";
        // Nebenergebnisse, die dieser Versuch nicht liefert, gelten als veraltet
        Set<String> stale = new LinkedHashSet<>(options.attachmentExtensions());
        // For example, configured extensions {a, b} with only "a" delivered leave {b} to be
        // removed as stale.
        outcome.attachments().forEach(a -> stale.remove(a.extension()));
        Path stored = store.storeDocument(relativePath, outcome.document().get(), merged, stale);
        for (ResultExtractor.Attachment attachment : outcome.attachments()) {
            try {
                store.storeAttachment(relativePath, attachment.extension(),
                        attachment.file(), merged);
            } catch (IOException | RuntimeException e) {
                // Ein nicht gespeichertes Nebenergebnis verwirft das Hauptergebnis nicht
                logNotStored(e);
            }
        }
        return runPath(stored);
    }

    private void logNotStored(Exception e) {
        log(Texts.get("protokoll.ergebnis.nicht.gespeichert", ErrorChain.of(e)));
    }

    private AttemptRow row(Job job, int worker, int attempt, OffsetDateTime started,
                           AttemptOutcome o, String resultFile) {
        String files = job.files().stream()
                .map(InputFile::relativePath)
                .collect(Collectors.joining("|"));
        // Redaction runs on the joined string, after the step names are combined.
        String steps = redactor.redact(stepDurations(o.steps()));
        String message = o.message() == null ? "" : redactor.redact(o.message());
        return new AttemptRow(job.number(), worker, redactor.redact(files), attempt,
                started, o.durationNanos() / NANOS, o.status(), o.lastHttpStatus(),
                message, o.bytesSent(), o.bytesReceived(), steps, o.polls(),
                redactor.redact(resultFile));
    }

    /**
     * Die Zeile in genau der Reihenfolge von {@link #CSV_HEADER}.
     */
    private static List<String> fields(AttemptRow r) {
        return List.of(
                Long.toString(r.job()),
                Integer.toString(r.worker()),
                r.files(),
                Integer.toString(r.attempt()),
                TIME.format(r.start()),
                CsvWriter.decimal(r.seconds(), 3),
                r.status().code(),
                r.httpStatus() > 0 ? Integer.toString(r.httpStatus()) : "",
                r.message(),
                Long.toString(r.bytesSent()),
                Long.toString(r.bytesReceived()),
                r.stepDurations(),
                Integer.toString(r.polls()),
                r.resultFile());
    }

    /**
     * Protokolliert nicht erfolgreiche Versuche und danach die Hinweise des
     * Versuchs.
     */
    private void logAttempt(Job job, int attempt, AttemptOutcome outcome, String message) {
        String number = Long.toString(job.number());
        String description = job.description();
        String attemptText = Integer.toString(attempt);
        if (outcome.status() != AttemptStatus.OK) {
            String status = Texts.get("status." + outcome.status().code());
            // The message is already redacted and on one line? Not necessarily; log() flattens it
            // anyway.
            log(message.isBlank()
                    ? Texts.get("protokoll.versuch.ohne.meldung",
                    number, description, attemptText, status)
                    : Texts.get("protokoll.versuch",
                    number, description, attemptText, status, message));
        }
        for (String note : outcome.notes()) {
            log(Texts.get("protokoll.hinweis", number, description, attemptText, note));
        }
    }

    // Pfade immer mit '/' als Trenner
    private static String runPath(Path relativeToRun) {
        return relativeToRun.toString().replace('\\', '/');
    }

    private static String singleLine(String text) {
        // "\r\n" is replaced first so that a Windows line break becomes one space, not two.
        return text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
    }

    private static <T> void deliver(Consumer<T> listener, T value) {
        try {
            // Only runtime exceptions are swallowed; Errors still propagate.
            listener.accept(value);
        } catch (RuntimeException e) {
            // Ein Beobachter hat den Lauf nicht anzuhalten
        }
    }

    /**
     * Die Schrittzeit kompakt als {@code schritt=Sekunden}, getrennt durch
     * {@code |}, in Ablaufreihenfolge.
     */
    private static String stepDurations(List<StepTrace> steps) {
        return steps.stream()
                .map(s -> s.name() + "=" + CsvWriter.decimal(s.durationNanos() / NANOS, 3))
                .collect(Collectors.joining("|"));
    }


}
