package de.cybelio.pruefstand.cli;

import de.cybelio.pruefstand.figures.expect.ExpectationResult;
import de.cybelio.pruefstand.run.engine.RunState;
import de.cybelio.pruefstand.run.stats.StatsSnapshot;
import de.cybelio.pruefstand.workspace.format.KeyFigures;

import java.util.List;

/**
 * Process outcomes of the command line.
 */
public enum ExitCode {

    /** Successful: no findings. */
    OK(0),
    /** Ran through with findings. */
    FINDINGS(1),
    /** Start error: invalid command line, unknown run. */
    USAGE(2),
    /** Stopped before completion. */
    STOPPED(3),
    /** Internal error. */
    INTERNAL(4);

    private final int code;

    ExitCode(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * Unmet expectations mark the run even without converter errors; an aborted run
     * stays stopped.
     */
    static ExitCode afterRun(RunState finalState, StatsSnapshot finalStats, List<ExpectationResult> results) {
        // With expectations and no abort, only the expectations decide, so converter errors alone
        // do not give FINDINGS. An empty list falls back to the run statistics.
        return finalState != RunState.ABORTED && !results.isEmpty() ? afterExpectations(results) : afterRun(finalState, finalStats);
    }

    static ExitCode afterRun(RunState finalState, StatsSnapshot finalStats) {
        if (finalState == RunState.ABORTED) {
            return STOPPED;
        }
        // Any error or timeout counts; the two are added, not checked separately.
        return finalStats.errors() + finalStats.timeouts() > 0 ? FINDINGS : OK;
    }

    static ExitCode afterExpectations(List<ExpectationResult> results) {
        // An empty list passes allMatch, so it yields OK.
        return results.stream().allMatch(ExpectationResult::met) ? OK : FINDINGS;
    }

    /**
     * OK only when every file was converted and every converted file is valid, or,
     * with a target level, reaches at least that level.
     */
    static ExitCode afterEvaluation(KeyFigures.Counts total) {
        // The target count replaces the valid count whenever a target level was evaluated.
        long good = total.atLeastTarget() != null ? total.atLeastTarget() : total.valid();
        // Ten files with nine converted give FINDINGS even if all nine are valid. Zero files with
        // zero converted give OK.
        boolean complete = total.converted() >= total.files();
        return complete && good >= total.converted() ? OK : FINDINGS;
    }
}
