package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.history.RunFilesReader;
import de.cybelio.pruefstand.workspace.history.RunSummary;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * A stored run's last picture as one feed message, read from the files of its run
 * directory.
 */
final class StoredFeed {

    private StoredFeed() {}

    /** The summary's stored picture; attempts and logs capped to the newest 10000. */
    static FeedEvent of(RunSummary summary, RunReport report) throws IOException {
        RunDirectory dir = new RunDirectory(summary.directory());
        // Only the newest 10000 job rows are read. Rows that fromCsv cannot read (empty Optional)
        // are dropped instead of failing the whole feed.
        List<RunDtos.AttemptRowDto> attempts =
                RunFilesReader.lastJobRows(dir.jobsCsv(), 10_000).stream()
                        .map(RunDtos.AttemptRowDto::fromCsv).flatMap(Optional::stream).toList();
        List<RunDtos.LogDto> log =
                RunFilesReader.lastLogLines(dir.log(), 10_000).stream()
                        .map(RunDtos.LogDto::of).toList();
        // A stored run has no live snapshot, so its statistics come from the report; they are null
        // when the report has no counters.
        return new FeedEvent(summary.state(), StatsDtos.of(report), attempts, log, true, true);
    }
}
