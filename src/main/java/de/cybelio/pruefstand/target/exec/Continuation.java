/*
 * Captures the point from which a job resumes: the job, the step index, the values extracted so
 * far, the retry count and, for a deferred continuation, files carried over from the earlier step.
 * It is handed on inside a retry request and may be consumed once, which markUsed enforces even
 * across threads. Carried files stay on disk until discardCarried deletes them.
 */
package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.extract.ResultExtractor;
import de.cybelio.pruefstand.target.job.Job;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Zurückgestellte Fortsetzung eines Auftrags ab einem bestimmten Schritt.
 *
 * <p>Eine Fortsetzung darf nur einmal verwendet werden.
 */
public final class Continuation {

    /** Mitgeführte Dateien einer aufgeschobenen Fortsetzung. */
    record Carried(Path document, long documentSize, int resultStatus,
                   List<ResultExtractor.Attachment> attachments) {
        Carried {
            // The attachment list is copied so that later changes by the caller do not reach the
            // record.
            attachments = List.copyOf(attachments);
        }

        List<Path> files() {
            // The document comes first, followed by one file per attachment, in attachment order.
            List<Path> files = new ArrayList<>();
            files.add(document);
            attachments.forEach(a -> files.add(a.file()));
            return files;
        }
    }

    private final Job job;
    private final int stepIndex;
    private final Map<String, String> values;
    private final int retries;
    private final Carried carried;

    /**
     * An atomic flag lets only one of several concurrent callers of markUsed succeed.
     */
    private final AtomicBoolean used = new AtomicBoolean();

    Continuation(Job job, int stepIndex, Map<String, String> values, int retries, Carried carried) {
        this.job = job;
        this.stepIndex = stepIndex;
        // The values are copied into an insertion-ordered, unmodifiable map, decoupling them from
        // the caller's map.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.retries = retries;
        this.carried = carried;
    }

    public Job job() {
        return job;
    }

    public int retries() {
        return retries;
    }

    int stepIndex() {
        return stepIndex;
    }

    Map<String, String> values() {
        return values;
    }

    /** Markiert die Fortsetzung als verbraucht; eine zweite Verwendung schlägt fehl. */
    void markUsed() {
        // The first call flips the flag from false to true; every later call finds it set and
        // throws.
        if (!used.compareAndSet(false, true)) {
            throw new IllegalStateException("Die Fortsetzung wurde schon verwendet.");
        }
    }

    Carried carried() {
        return carried;
    }

    /** Löscht die mitgeführten Dateien. */
    void discardCarried() {
        // A continuation without carried files has nothing to delete.
        if (carried == null) {
            return;
        }
        for (Path file : carried.files()) {
            // Each file is deleted on its own, so a failure on one file does not stop the deletion
            // of the rest.
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
                // Aufräumen ist bestmöglich.
            }
        }
    }

}
