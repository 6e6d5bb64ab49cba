package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.extract.ResultExtractor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The result of one attempt: status, HTTP status, timing, step history and
 * extracted result.
 *
 * <p>The outcome owns the attempt's temporary files and deletes them on
 * {@link #close()} ({@code try}-with-resources).
 */
public final class AttemptOutcome implements AutoCloseable {

    // Immutable contents of the outcome.
    record Data(
            AttemptStatus status,
            String message,
            String errorChain,
            int lastHttpStatus,
            long durationNanos,
            List<StepTrace> steps,
            Path document,
            long documentSize,
            List<ResultExtractor.Attachment> attachments,
            List<String> notes,
            RetryRequest retry,
            String serviceVersion,
            String versionProblem) {}

    private final Data data;
    private final List<Path> files;
    private final AtomicBoolean closed = new AtomicBoolean();

    AttemptOutcome(Data data, Collection<Path> files) {
        this.data = data;
        // Copied here, so files tracked by the state later are not owned or deleted by this
        // outcome.
        this.files = List.copyOf(files);
    }

    /** An aborted attempt without steps. */
    public static AttemptOutcome aborted(List<String> notes) {
        // Owns no files; close() has nothing to delete.
        Data data = new Data(AttemptStatus.ABORTED, Texts.get("http.abgebrochen"), "", 0,
                0, List.of(), null, 0, List.of(), List.copyOf(notes), null, null, null);
        return new AttemptOutcome(data, List.of());
    }

    /** A failed attempt without steps. */
    public static AttemptOutcome error(String message) {
        // The message doubles as the error chain.
        Data data = new Data(AttemptStatus.ERROR, message, message, 0, 0, List.of(),
                null, 0, List.of(), List.of(), null, null, null);
        return new AttemptOutcome(data, List.of());
    }

    public AttemptStatus status() {
        return data.status();
    }

    /** Localized headline. */
    public String message() {
        return data.message();
    }

    /** Exception chain of the failure. */
    public String errorChain() {
        return data.errorChain();
    }

    /** HTTP status of the last response; 0 if there was none. */
    public int lastHttpStatus() {
        return data.lastHttpStatus();
    }

    public long durationNanos() {
        return data.durationNanos();
    }

    public long bytesSent() {
        // Sums over all traces, cleanup steps included.
        return data.steps().stream().mapToLong(StepTrace::bytesSent).sum();
    }

    public long bytesReceived() {
        return data.steps().stream().mapToLong(StepTrace::bytesReceived).sum();
    }

    public int polls() {
        // Includes polls made by cleanup steps.
        return data.steps().stream().mapToInt(StepTrace::polls).sum();
    }

    public List<StepTrace> steps() {
        return data.steps();
    }

    /** Temporary file of the extracted result document; empty unless {@code OK}. */
    public Optional<Path> document() {
        // After close() the path may point to a deleted file.
        return Optional.ofNullable(data.document());
    }

    public long documentSize() {
        return data.documentSize();
    }

    public List<ResultExtractor.Attachment> attachments() {
        return data.attachments();
    }

    public List<String> notes() {
        return data.notes();
    }

    /** The scheduled retry, if any. */
    public Optional<RetryRequest> retry() {
        return Optional.ofNullable(data.retry());
    }

    /**
     * The service version read by the version step; present only for a
     * successful attempt that read one. {@link #serviceVersionProblem()} names
     * why a reading failed.
     */
    public Optional<String> serviceVersion() {
        return Optional.ofNullable(data.serviceVersion());
    }

    /** Why reading the version from the service's response failed. */
    public Optional<String> serviceVersionProblem() {
        return Optional.ofNullable(data.versionProblem());
    }

    /** Deletes the attempt's temporary files; closes exactly once. */
    @Override
    public void close() {
        // compareAndSet lets concurrent or repeated close() calls delete only once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        for (Path file : files) {
            try {
                // deleteIfExists returns normally when the file is already gone.
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
                // Cleanup only — a stuck temporary file must not mask the result.
            }
        }
    }
}
