package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.job.Job;
import de.cybelio.pruefstand.target.template.RenderContext;
import de.cybelio.pruefstand.target.template.ValueLookup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Mutable state of one attempt: job, values, render context and the temporary
 * files it owns.
 */
final class AttemptState {

    private final Job job;
    private final JobVariables variables;
    private final Map<String, String> values;
    private final ValueLookup lookup;
    private final Clock clock;
    /**
     * Adding a file twice is a no-op; deletion follows tracking order.
     */
    private final Set<Path> files = new LinkedHashSet<>();

    /** Whether the token was already renewed in this attempt. */
    private boolean tokenRenewed;

    /** HTTP status of the last received response. */
    private int lastStatus;

    AttemptState(Job job, JobVariables variables, Map<String, String> values,
            ValueLookup lookup, Clock clock) {
        this.job = job;
        this.variables = variables;
        // Copied, so writes into the live values() map never reach the caller's map.
        this.values = new LinkedHashMap<>(values);
        this.lookup = lookup;
        this.clock = clock;
    }

    Job job() {
        return job;
    }

    Map<String, String> values() {
        return values;
    }

    RenderContext context() {
        // Built fresh on each call, so it sees the values read up to now.
        return new RenderContext(job, variables.common(), values, lookup, clock, variables.byType());
    }

    boolean tokenRenewed() {
        return tokenRenewed;
    }

    void markTokenRenewed() {
        tokenRenewed = true;
    }

    int lastStatus() {
        return lastStatus;
    }

    /** Clears the status before a main step. */
    void resetLastStatus() {
        // 0 means no response has been received since the reset.
        lastStatus = 0;
    }

    void received(int status) {
        lastStatus = status;
    }

    /** Takes ownership of a temporary file. */
    void track(Path file) {
        files.add(file);
    }

    /** Stops tracking a file and deletes it; keeps tracking it if deletion fails. */
    void discard(Path file) {
        // Removed first and re-added only if the delete throws.
        files.remove(file);
        try {
            Files.deleteIfExists(file);
        } catch (IOException stuck) {
            // Deleted later by deleteAll rather than lost.
            files.add(file);
        }
    }

    /** Cancels ownership without deleting — the file will live on in the retry state. */
    void release(Path file) {
        files.remove(file);
    }

    Set<Path> files() {
        return files;
    }

    /** Deletes all files still tracked. */
    void deleteAll() {
        for (Path file : files) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
                // Cleanup only.
            }
        }
        // Cleared even when some deletes failed; those files are then no longer tracked.
        files.clear();
    }
}
