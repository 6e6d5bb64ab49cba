/*
 * Builds the runtime for one target and runs transfers through it. The constructor opens an HTTP
 * transport from the spec's proxy, optional CA file, worker count and temp directory. It creates
 * an OAuth2 token provider only when the auth kind is "oauth2", then wires an AuthApplier,
 * StepRunner, PollingLoop and ResultExtractor that Attempt reaches through the package-private
 * accessors. execute starts a job at step 0; resume and abandon consume a Continuation and
 * continue from its stored step, values and retries. Runtime failures are redacted and returned as
 * an AttemptOutcome, and close releases the transport.
 */
package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.auth.AuthApplier;
import de.cybelio.pruefstand.target.auth.OAuth2TokenProvider;
import de.cybelio.pruefstand.target.auth.TokenStats;
import de.cybelio.pruefstand.target.extract.ResultExtractor;
import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.http.HttpTransport;
import de.cybelio.pruefstand.target.job.Job;
import de.cybelio.pruefstand.workspace.format.AuthSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Laufzeitkontext für <em>ein</em> Ziel: Transport, Auth-Anwendung und die Step-Kette —
 * aus dem {@link CompiledTarget} aufgebaut.
 *
 * <p>{@link #execute} und {@link #resume} fassen Laufzeitfehler selbst in ein
 * {@link AttemptOutcome}.
 */
public final class TargetSession implements AutoCloseable {

    private final CompiledTarget target;
    private final HttpTransport transport;
    private final OAuth2TokenProvider oauth;
    private final StepRunner runner;
    private final PollingLoop polling;
    private final ResultExtractor extractor;
    private final Set<String> sensitiveHeaders;
    /**
     * Zone-based clock used for target variables and attempt state; the OAuth provider gets its
     * own UTC clock.
     */
    private final Clock clock = Clock.systemDefaultZone();

    TargetSession(CompiledTarget target, Path tempDir, int workers) {
        TargetSpec spec = target.spec();
        String caFile = spec.caFile();
        this.target = target;
        // A null or blank CA file means no extra CA path; otherwise the stripped value becomes the
        // path.
        this.transport = HttpTransport.open(spec.proxyOrDefault(),
                caFile == null || caFile.isBlank() ? null : Path.of(caFile.strip()),
                workers, tempDir);
        AuthSpec auth = spec.authOrDefault();
        // Stays null for every other auth kind, which is why tokenStats, tokenNanos and
        // resetTokenNanos each check for null.
        this.oauth = auth.kindOrDefault().equals("oauth2")
                ? new OAuth2TokenProvider(auth, target.secrets(), transport, Clock.systemUTC())
                : null;
        AuthApplier applier = new AuthApplier(auth, target.secrets(), oauth);
        // Read once here, so the set of sensitive header names is fixed for the session's
        // lifetime.
        this.sensitiveHeaders = applier.sensitiveHeaderNames();
        this.runner = new StepRunner(target, transport, applier);
        this.polling = new PollingLoop(runner);
        this.extractor = new ResultExtractor(tempDir);
    }

    /** Führt einen frisch gezogenen Transfer aus. */
    public AttemptOutcome execute(Job job, AbortSignal abort) {
        Objects.requireNonNull(job, "job");
        Objects.requireNonNull(abort, "abort");
        // A fresh transfer has no carried values, starts at step index 0 with zero retries and has
        // no carried data.
        return attempt(job, Map.of(), 0, 0, null, abort);
    }

    /** Setzt einen geparkten Transfer fort; konsumiert die Continuation. */
    public AttemptOutcome resume(Continuation continuation, AbortSignal abort) {
        Objects.requireNonNull(continuation, "continuation");
        Objects.requireNonNull(abort, "abort");
        // Marked before any work, so the continuation is consumed even when building the state or
        // running the attempt throws.
        continuation.markUsed();
        return attempt(continuation.job(), continuation.values(),
                continuation.stepIndex(), continuation.retries(), continuation.carried(), abort);
    }

    /**
     * Bricht einen geparkten Transfer ab und liefert die Abbruch-Meldungen. Konsumiert die
     * Continuation und verwirft ihre mitgeführten Daten.
     */
    public List<String> abandon(Continuation continuation) {
        Objects.requireNonNull(continuation, "continuation");
        continuation.markUsed();
        try {
            // No caller signal exists here, so a new AbortSignal is used and no carried data is
            // passed; the finally block discards that data on success and failure alike.
            AttemptState state = new AttemptState(continuation.job(), target.variables(continuation.job(), clock),
                    continuation.values(), target.secrets(), clock);
            return new Attempt(this, state, continuation.retries(), new AbortSignal(), null)
                    .abandon(continuation.stepIndex());
        } catch (RuntimeException e) {
            // Failures are reported as not aborted and reduced to one redacted message.
            return List.of(target.redactor().redact(Ending.of(e, false).message()));
        } finally {
            continuation.discardCarried();
        }
    }

    private AttemptOutcome attempt(Job job, Map<String, String> values, int from, int retries,
                                   Continuation.Carried carried, AbortSignal abort) {
        // Declared outside the try so the catch block can still collect files if the state was
        // built before the failure.
        AttemptState state = null;
        try {
            state = new AttemptState(job, target.variables(job, clock), values, target.secrets(), clock);
            return new Attempt(this, state, retries, abort, carried).run(from);
        } catch (RuntimeException e) {
            // The abort flag decides how the exception is classified, so a cancelled run and a
            // genuine error end with different statuses.
            Ending ending = Ending.of(e, abort.isAborted());
            String message = target.redactor().redact(ending.message());
            // Only status, redacted message and redacted chain are filled; counters are 0 and the
            // lists are empty.
            AttemptOutcome.Data data = new AttemptOutcome.Data(ending.status(), message,
                    target.redactor().redact(ending.chain()), 0, 0, List.of(),
                    null, 0, List.of(), List.of(), null, null, null);
            // Temp files from the partial state and from carried data go back in the outcome so
            // the caller still receives them.
            List<Path> files = new ArrayList<>(state == null ? List.of() : state.files());
            if (carried != null) {
                files.addAll(carried.files());
            }
            return new AttemptOutcome(data, files);
        }
    }

    /** Kumulative Token-Statistik. */
    public TokenStats tokenStats() {
        // Without OAuth all three statistics are 0.
        return oauth == null ? new TokenStats(0, 0, 0) : oauth.stats();
    }

    @Override
    public void close() {
        transport.close();
    }

    CompiledTarget target() {
        return target;
    }

    StepRunner runner() {
        return runner;
    }

    PollingLoop polling() {
        return polling;
    }

    ResultExtractor extractor() {
        return extractor;
    }

    /** Namen der Auth-Header, die als sensibel gelten. */
    Set<String> sensitiveHeaders() {
        return sensitiveHeaders;
    }

    /** Token-Holzeit des aufrufenden Threads seit dem letzten {@link #resetTokenNanos()}. */
    long tokenNanos() {
        // Reports 0 when the target does not use OAuth.
        return oauth == null ? 0 : oauth.fetchNanosOfCurrentThread();
    }

    void resetTokenNanos() {
        if (oauth != null) {
            oauth.resetThreadNanos();
        }
    }
}
