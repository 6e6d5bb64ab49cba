package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.extract.ResultExtractor;
import de.cybelio.pruefstand.target.extract.StepEvaluation;
import de.cybelio.pruefstand.target.extract.ValueExtractor;
import de.cybelio.pruefstand.target.extract.VersionExtractor;
import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.http.Exchange;
import de.cybelio.pruefstand.target.response.ExtractionException;
import de.cybelio.pruefstand.target.response.ResponseFile;
import de.cybelio.pruefstand.workspace.format.RetrySpec;
import de.cybelio.pruefstand.workspace.text.Redactor;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * One attempt: runs the main steps in order; always-steps run in between and,
 * after a stop, as cleanup. Cleanup results go into the notes and never change
 * the main result.
 */
final class Attempt {

    /** Time limit for one cleanup step. */
    static final Duration CLEANUP_CAP = Duration.ofSeconds(10);

    /**
     * Measures the attempt duration: token latencies are subtracted, and cleanup
     * steps run between main steps are excluded once a further main step starts.
     */
    private static final class Timing {
        /**
         * start stays -1 until the first main step begins; duration() then reports 0.
         */
        long start = -1, end, tokensAtStart, tokensAtEnd;
        long excludedWall, excludedTokens;
        long pendingWall, pendingTokens;

        /**
         * Starts the clock at the first main step; later main steps exclude the
         * cleanup time since the previous one.
         */
        void mainStarts(long now, long tokens) {
            // Only the first main step sets the start. Later ones turn the cleanup time gathered
            // since the previous main step into excluded time, because that time lies inside the
            // start..end window.
            if (start < 0) {
                start = now;
                tokensAtStart = tokens;
            } else {
                excludedWall += pendingWall;
                excludedTokens += pendingTokens;
            }
            pendingWall = 0;
            pendingTokens = 0;
        }

        /**
         * Cleanup before the first main step lies before start and is ignored. Cleanup after the
         * last main step stays pending and is never excluded, since it runs after end.
         */
        void cleanupRan(long wall, long tokens) {
            if (start >= 0) {
                pendingWall += wall;
                pendingTokens += tokens;
            }
        }

        long duration() {
            if (start < 0) {
                return 0;
            }
            // Token latencies of the main steps are not counted.
            long tokens = (tokensAtEnd - tokensAtStart) - excludedTokens;
            // Token time spent inside excluded cleanup is already part of excludedWall, so it
            // comes off the token delta to avoid subtracting it twice. Example: window 10 s,
            // excludedWall 2 s, token delta 3 s of which 1 s was in cleanup, gives 10 − 2 − 2 = 6
            // s. max() keeps the result at least 0.
            return Math.max(0, (end - start) - excludedWall - tokens);
        }
    }

    private final TargetSession session;
    private final CompiledTarget target;
    private final AttemptState state;
    private final int retries;
    private final AbortSignal abort;

    private final List<StepTrace> traces = new ArrayList<>();
    private final List<String> notes = new ArrayList<>();
    private final List<ResultExtractor.Attachment> attachments = new ArrayList<>();
    private final Timing timing = new Timing();

    private StepEvaluation.Document document;
    private int resultStatus;
    private int lastHttpStatus;
    private AttemptStatus status;
    private String message = "";
    private String chain = "";
    private RetryRequest retry;

    /** The service's reported version from the version step — or why it could not be read. */
    private String serviceVersion;

    private String versionProblem;

    Attempt(TargetSession session, AttemptState state, int retries, AbortSignal abort,
            Continuation.Carried carried) {
        this.session = session;
        this.target = session.target();
        this.state = state;
        this.retries = retries;
        this.abort = abort;
        // carried is null unless a retry follows an attempt that had already downloaded a
        // document.
        if (carried != null) {
            // A document downloaded by an earlier attempt carries over to this one.
            document = new StepEvaluation.Document(carried.document(), carried.documentSize());
            resultStatus = carried.resultStatus();
            attachments.addAll(carried.attachments());
            // The carried files are owned by this attempt again and go to its outcome.
            carried.files().forEach(state::track);
        }
    }

    /**
     * from is the first step index to run; a retry resumes at the step that got 429 or 503.
     */
    AttemptOutcome run(int from) {
        // Measure only this attempt's token latencies.
        session.resetTokenNanos();
        List<CompiledStep> steps = target.steps();
        int stopped = -1;
        int i = from;
        try {
            while (i < steps.size()) {
                CompiledStep step = steps.get(i);
                // Always-steps run in place and never stop the loop; only a main step can end it.
                if (step.always()) {
                    runAlways(step);
                } else if (!runMain(step)) {
                    stopped = i;
                    break;
                }
                i++;
            }
            // status is still null only if every main step passed; finish() then decides between
            // OK and a missing document.
            if (status == null) {
                finish();
            }
        } catch (Exception e) {
            Ending ending = Ending.of(e, abort.isAborted());
            fail(ending.status(), ending.message(), ending.chain());
            // Cleanup then starts after the step that threw.
            stopped = i;
        }
        // The duration is fixed here — before cleanup: cleanup pauses are not
        // counted.
        long duration = timing.duration();
        // A scheduled retry skips cleanup, because the retry runs the remaining steps,
        // always-steps included.
        if (stopped >= 0 && retry == null) {
            // Cleanup runs only if no retry follows; the retry runs the remaining steps.
            cleanupFrom(stopped + 1);
        }
        return outcome(duration);
    }

    /** Abandons the attempt: runs the cleanup steps, deletes all files and returns the notes. */
    List<String> abandon(int from) {
        cleanupFrom(from);
        // Also deletes a document already downloaded; nothing of an abandoned attempt survives.
        state.deleteAll();
        Redactor redactor = target.redactor();
        return notes.stream().map(redactor::redact).toList();
    }

    private void cleanupFrom(int from) {
        // Cleanup runs regardless of the abort or the session's interruption — but
        // must not inherit the interrupt status, or its own waits would be
        // pointlessly interrupted.
        boolean interrupted = Thread.interrupted();
        try {
            List<CompiledStep> steps = target.steps();
            for (int j = from; j < steps.size(); j++) {
                if (steps.get(j).always()) {
                    runAlways(steps.get(j));
                }
            }
        } finally {
            // The interrupt status is restored so the caller still sees it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** @return {@code true} if the next main step follows; {@code false} if it ended. */
    private boolean runMain(CompiledStep step) throws Exception {
        StepProgress progress = timed(step, abort, null, true);

        if (progress.failure() != null) {
            fail(progress.failure(), progress.message(), "");
            return false;
        }
        Exchange exchange = progress.last();
        ResponseFile response = exchange.body();

        // Checked before evaluation, so a 429 or 503 body is never evaluated and no values are
        // read from it.
        if (retryable(response.status())) {
            scheduleRetry(step, response);
            return false;
        }

        StepEvaluation evaluation = session.extractor()
                .evaluate(response, step.spec(), step.index() == target.resultIndex());
        switch (evaluation) {
            case StepEvaluation.Failure failure -> {
                fail(AttemptStatus.ERROR, failure.message(), "");
                return false;
            }
            case StepEvaluation.Document found -> keepDocument(found, response, step);
            case StepEvaluation.Passed ignored -> {
                // No document; values are still collected below.
            }
        }
        // Values are read for both a Document and a Passed evaluation.
        collectValues(ValueExtractor.extract(response, step.spec(), exchange.finalUri()));
        readVersion(step, response);
        return true;
    }

    /**
     * Reads the service version from the version step's response. A failed read
     * records the problem instead and never fails the attempt.
     *
     * @param step the step just evaluated
     * @param response the evaluated response
     */
    private void readVersion(CompiledStep step, ResponseFile response) {
        // Runs for main and always-steps alike, but only at the version index.
        if (step.index() != target.versionIndex()) {
            return;
        }
        Redactor redactor = target.redactor();
        try {
            String raw = VersionExtractor.read(response, target.spec().versionSource(), step.name());
            // Redact first, then make control characters printable.
            String shown = VersionExtractor.printable(redactor.redact(raw));
            // A value that is empty after redaction and printing counts as a failed read.
            if (shown.isEmpty()) {
                throw new ExtractionException(Texts.get("version.leer", step.name()));
            }
            serviceVersion = shown;
            // A later successful read clears an earlier problem.
            versionProblem = null;
        } catch (ExtractionException | RuntimeException e) {
            serviceVersion = null;
            // A null exception message falls back to the exception's class name.
            versionProblem = redactor.redact(e.getMessage() == null
                    ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private void collectValues(Map<String, String> found) {
        // Later values overwrite earlier ones of the same name. The state keeps raw values for
        // rendering; only the trace copy is redacted.
        state.values().putAll(found);
        // Values read from this response belong to the step that just ran — the
        // history shows them there.
        if (!found.isEmpty() && !traces.isEmpty()) {
            Redactor redactor = target.redactor();
            Map<String, String> shown = new LinkedHashMap<>();
            found.forEach((name, value) -> shown.put(name, redactor.redact(value)));
            // The last trace is the one timed() just added for this step.
            traces.set(traces.size() - 1, traces.getLast().withValues(shown));
        }
    }

    private void keepDocument(StepEvaluation.Document found, ResponseFile response,
            CompiledStep step) {
        // A later document replaces the kept one. The earlier file stays tracked and is deleted
        // with the outcome's files.
        state.track(found.file());
        document = found;
        resultStatus = response.status();

        ResultExtractor.AttachmentResult result =
                session.extractor().attachments(response, step.spec());
        result.found().forEach(a -> state.track(a.file()));
        // Attachments accumulate across all steps that yield a document.
        attachments.addAll(result.found());
        notes.addAll(result.notes());
    }

    /**
     * Runs one step — with polling if it has a {@code poll:} block — records its
     * trace and feeds the attempt timing.
     */
    private StepProgress timed(CompiledStep step, AbortSignal signal, Duration cap,
            boolean measured) throws Exception {
        StepProgress progress = new StepProgress();
        long tokens = session.tokenNanos();
        long begin = System.nanoTime();
        // The reset makes lastHttpStatus reflect only this main step: 0 if it received no
        // response.
        if (measured) {
            state.resetLastStatus();
            timing.mainStarts(begin, tokens);
        }
        try {
            if (step.spec().poll() != null) {
                session.polling().run(step, state, signal, cap, progress);
            } else {
                session.runner().send(step, state, signal, cap, progress);
            }
            return progress;
        } finally {
            // On failure too: the trace shows what was sent.
            long now = System.nanoTime();
            // Latencies of an in-step token renewal are subtracted.
            long tokenNanos = session.tokenNanos() - tokens;
            // The trace is added even when the step throws.
            traces.add(trace(step, progress, Math.max(0, now - begin - tokenNanos)));
            if (measured) {
                // end moves with every main step, so the measured window closes at the last main
                // step that ran.
                timing.end = now;
                timing.tokensAtEnd = session.tokenNanos();
                lastHttpStatus = state.lastStatus();
            } else {
                // Cleanup passes its full wall time and its token part separately, so Timing can
                // avoid subtracting tokens twice.
                timing.cleanupRan(now - begin, tokenNanos);
            }
        }
    }

    /**
     * retries counts earlier attempts. With a maximum of 3, attempts with retries 0 to 2 retry and
     * the one with 3 does not.
     */
    private boolean retryable(int httpStatus) {
        RetrySpec spec = target.spec().retryOrDefault();
        // 429 and 503 are retried while retries are enabled and left.
        return (httpStatus == 429 || httpStatus == 503)
                && spec.enabled() && retries < spec.maxCountOrDefault();
    }

    private void scheduleRetry(CompiledStep step, ResponseFile response) {
        RetrySpec spec = target.spec().retryOrDefault();
        // A missing Retry-After header is passed as null; waitTime then works from the configured
        // wait and ceiling.
        String retryAfter = response.header("Retry-After").orElse(null);
        Duration wait = RetryAfter.waitTime(retryAfter, Duration.ofSeconds(spec.waitOrDefault()),
                Duration.ofSeconds(spec.ceilingOrDefault()), Instant.now());

        // The state carries the values read so far; a downloaded document is not
        // thrown away, but moves to the retry — the rest comes from the following
        // attempt.
        Continuation.Carried carried = null;
        if (document != null) {
            carried = new Continuation.Carried(document.file(), document.size(),
                    resultStatus, attachments);
            // Released so that closing this attempt's outcome does not delete files the retry
            // still needs.
            carried.files().forEach(state::release);
        }
        // The continuation starts at this step's index, so the retry repeats the throttled step
        // with the values read so far.
        retry = new RetryRequest(wait, new Continuation(state.job(), step.index(),
                state.values(), retries + 1, carried));
        // The attempt itself ends as ERROR with a retry set; run() then skips cleanup.
        fail(AttemptStatus.ERROR, Texts.get("exec.wiederholung",
                String.valueOf(response.status()), RetryAfter.format(wait)), "");
    }

    private void finish() {
        if (document == null) {
            fail(AttemptStatus.ERROR, Texts.get("ergebnis.kein.dokument"), "");
            return;
        }
        status = AttemptStatus.OK;
        // Size in KiB, rounded up: 0 bytes → 0, 1 → 1, 1024 → 1, 1025 → 2.
        message = Texts.get("exec.ok", String.valueOf(resultStatus), (document.size() + 1023) / 1024);
    }

    private void fail(AttemptStatus failure, String text, String errorChain) {
        status = failure;
        // Null text or chain becomes an empty string.
        message = text == null ? "" : text;
        chain = errorChain == null ? "" : errorChain;
    }

    private void runAlways(CompiledStep step) {
        // A step that references a value no earlier step produced is not run; the note names the
        // first missing value.
        Optional<String> missing = step.referencedValues().stream()
                .filter(name -> !state.values().containsKey(name)).findFirst();
        if (missing.isPresent()) {
            notes.add(Texts.get("exec.aufraeumen.entfaellt", step.name(), missing.get()));
            return;
        }
        // A cleanup step gets its own deadline, independent of the attempt's abort signal.
        AbortSignal deadline = new AbortSignal();
        // A virtual timer aborts the step's own deadline after CLEANUP_CAP, whatever the attempt's
        // abort signal says.
        Thread timer = Thread.ofVirtual().name("pruefstand-aufraeumen").start(() -> {
            try {
                Thread.sleep(CLEANUP_CAP);
                deadline.abort();
            } catch (InterruptedException | RuntimeException ignored) {
                // Cleanup is over.
            }
        });
        try {
            StepProgress progress = timed(step, deadline, CLEANUP_CAP, false);
            notes.add(cleanupNote(step, progress));
        } catch (Exception e) {
            // If the deadline fired, the note reports a timeout instead of the exception's own
            // text.
            String reason = deadline.isAborted()
                    ? Texts.get("http.timeout", String.valueOf(CLEANUP_CAP.toSeconds()))
                    : Ending.of(e, false).message();
            notes.add(Texts.get("exec.aufraeumen.fehler", step.name(), reason));
        } finally {
            // Stops the timer once the step ends, so no timer outlives its step.
            timer.interrupt();
        }
    }

    private String cleanupNote(CompiledStep step, StepProgress progress) throws Exception {
        if (progress.failure() != null) {
            return Texts.get("exec.aufraeumen.fehler", step.name(), progress.message());
        }
        ResponseFile response = progress.last().body();
        // A cleanup step is never evaluated as the result step, so it never yields a document.
        StepEvaluation evaluation = session.extractor().evaluate(response, step.spec(), false);
        if (evaluation instanceof StepEvaluation.Failure failure) {
            return Texts.get("exec.aufraeumen.fehler", step.name(), failure.message());
        }
        // Cleanup steps can read values too.
        collectValues(ValueExtractor.extract(response, step.spec(), progress.last().finalUri()));
        // The version step may be an always-step.
        readVersion(step, response);
        return Texts.get("exec.aufraeumen.ok", step.name(), String.valueOf(response.status()));
    }

    private StepTrace trace(CompiledStep step, StepProgress progress, long nanos) {
        Redactor redactor = target.redactor();
        Exchange exchange = progress.last();
        // Headers are sorted regardless of case; names differing only in case collapse into one
        // entry, the last one put.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // exchange is null when the step failed before any response; the trace then shows status 0
        // and no body file.
        if (exchange != null) {
            exchange.headers().forEach((name, values) -> {
                if (!session.sensitiveHeaders().contains(name)) {
                    headers.put(name, values.stream().map(redactor::redact).toList());
                }
            });
        }
        return new StepTrace(
                step.name(), step.spec().methodOrDefault(), session.runner().shown(progress.url()),
                exchange == null ? 0 : exchange.status(), headers, nanos,
                progress.polls(), progress.bytesSent(), progress.bytesReceived(),
                exchange == null ? null : exchange.body().file(), progress.lastSize(), Map.of());
    }

    private AttemptOutcome outcome(long duration) {
        Redactor redactor = target.redactor();
        // Document, attachments and version reach the outcome only for OK. Otherwise the files are
        // still handed over and deleted on close.
        boolean ok = status == AttemptStatus.OK;
        return new AttemptOutcome(new AttemptOutcome.Data(
                status,
                redactor.redact(message),
                redactor.redact(chain),
                lastHttpStatus,
                duration,
                List.copyOf(traces),
                ok ? document.file() : null,
                ok ? document.size() : 0,
                ok ? List.copyOf(attachments) : List.of(),
                notes.stream().map(redactor::redact).toList(),
                retry,
                ok ? serviceVersion : null,
                ok ? versionProblem : null),
                state.files());
    }
}
