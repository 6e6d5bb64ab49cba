/*
 * Repeats one step through the step runner until the response meets the end or failure condition,
 * returns an HTTP status of 400 or higher, or the total time runs out. The outcome is not
 * returned: a normal return leaves the progress without a failure, while polling timeouts and
 * matched failure conditions are recorded through progress.fail. Only the newest response file is
 * kept; earlier ones are discarded from the attempt state.
 */
package de.cybelio.pruefstand.target.exec;

import de.cybelio.pruefstand.target.auth.TokenFetchException;
import de.cybelio.pruefstand.target.extract.ConditionEvaluator;
import de.cybelio.pruefstand.target.http.AbortSignal;
import de.cybelio.pruefstand.target.http.AbortedException;
import de.cybelio.pruefstand.target.http.Exchange;
import de.cybelio.pruefstand.target.response.ExtractionException;
import de.cybelio.pruefstand.target.response.ResponseFile;
import de.cybelio.pruefstand.workspace.format.PollSpec;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.time.Duration;

/**
 * Polling: wiederholt den Schritt, bis die Antwort die End- oder Fehlerbedingung erfüllt, einen
 * HTTP-Fehlerstatus liefert oder die Gesamtzeit abgelaufen ist.
 */
final class PollingLoop {

    private final StepRunner runner;

    PollingLoop(StepRunner runner) {
        this.runner = runner;
    }

    void run(CompiledStep step, AttemptState state, AbortSignal abort, Duration cap,
             StepProgress progress)
            throws IOException, InterruptedException, AbortedException, TokenFetchException, ExtractionException {
        PollSpec poll = step.spec().poll();
        // The total budget is bounded by the cap, so a 60-second total with a 30-second cap allows
        // 30 seconds.
        long total = Duration.ofSeconds(poll.totalOrDefault()).toNanos();
        if (cap != null) {
            total = Math.min(total, cap.toNanos());
        }
        // The interval may be fractional: 0.5 seconds becomes 500,000,000 nanoseconds.
        long interval = Math.round(poll.intervalOrDefault() * 1e9);
        long start = System.nanoTime();
        boolean last = false;
        while (true) {
            long remaining = total - (System.nanoTime() - start);
            // The remaining time is clamped to at least 1 nanosecond so the request limit stays
            // positive once the budget is spent.
            Duration limit = Duration.ofNanos(Math.max(1L, remaining));
            // When the remaining budget is shorter than the step's own timeout, the request gets
            // the remaining budget instead, and a timeout then counts as a polling timeout. On the
            // final round this does not apply, and the cap is passed as usual.
            boolean limitedByTotal = !last && limit.compareTo(runner.timeout(step, cap)) < 0;
            Exchange previous = progress.last();
            try {
                runner.send(step, state, abort, limitedByTotal ? limit : cap, progress);
            } catch (HttpTimeoutException e) {
                // A timeout from the step's own limit is not a polling timeout and is passed on to
                // the caller.
                if (!limitedByTotal) {
                    throw e;
                }
                progress.fail(AttemptStatus.TIMEOUT, timeout(poll));
                return;
            }
            // Nur die letzte Antwort bleibt erhalten.
            if (previous != null) {
                state.discard(previous.body().file());
            }
            progress.polled();
            ResponseFile response = progress.last().body();
            if (poll.failure() != null && ConditionEvaluator.matches(response, poll.failure())) {
                progress.fail(AttemptStatus.ERROR,
                        ConditionEvaluator.failureMessage(response, poll.failure()));
                return;
            }
            // An HTTP error status ends polling without recording a failure, which leaves that
            // response for the caller to judge.
            if (ConditionEvaluator.matches(response, poll.until()) || response.status() >= 400) {
                return;
            }
            long elapsed = System.nanoTime() - start;
            if (last || elapsed >= total) {
                break;
            }
            // The wait never exceeds the remaining budget; if the budget has passed after
            // sleeping, exactly one more request is made with last set.
            abort.sleep(Duration.ofNanos(Math.min(interval, total - elapsed)));
            last = System.nanoTime() - start >= total;
        }
        progress.fail(AttemptStatus.TIMEOUT, timeout(poll));
    }

    private static String timeout(PollSpec poll) {
        return Texts.get("exec.polling.timeout", poll.totalOrDefault());
    }
}
