/*
 * Serves the HTML report of a finished run. The run is looked up in the history of the current
 * workspace; an unknown id gives 404. A run still counts as active if the live-run registry knows
 * it, if its state is "laeuft", or if its directory is marked active, and in all three cases the
 * request gets 404. Otherwise the report file is brought up to date and sent as an HTML download
 * named "lauf-<id>.html" with the report's CSP. Any failure to produce the report is logged and
 * also mapped to 404.
 */
package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Downloads;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.workspace.history.RunHistory;
import de.cybelio.pruefstand.workspace.history.RunSummary;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Liefert den HTML-Bericht eines abgeschlossenen Laufs ({@code /api/laeufe/{id}/bericht}).
 */
@RestController
@RequestMapping("/api/laeufe")
class RunReportController {

    private static final Logger LOG = LoggerFactory.getLogger(RunReportController.class);

    private final LiveRuns runs;
    private final WorkspaceHolder workspace;

    RunReportController(LiveRuns runs, WorkspaceHolder workspace) {
        this.runs = runs;
        this.workspace = workspace;
    }

    /** Der HTML-Bericht des abgeschlossenen Laufs; ohne Bericht oder bei laufendem Lauf {@code 404}. */
    @GetMapping("/{id}/bericht")
    ResponseEntity<Resource> report(@PathVariable String id, HttpServletResponse response) {
        // A new history reader is built over the current workspace on every request, so a
        // workspace switch takes effect immediately.
        RunSummary run = new RunHistory(workspace.current()).find(id)
                .orElseThrow(() -> new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("lauf.fehlt")));
        // Solange der Lauf noch aktiv ist, gibt es keinen Bericht.
        if (runs.running(id).isPresent()
                || "laeuft".equals(run.state())
                || RunDirectory.isActive(run.directory())) {
            throw new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("bericht.laeuft"));
        }
        // The report is regenerated on demand when it is stale, so a download can trigger a write
        // under the shared lock in `RunReports`.
        var html = ensure(new RunDirectory(run.directory()));
        return Downloads.html(html, Downloads.RUN_REPORT_CSP, "lauf-" + id + ".html", response);
    }

    private static Path ensure(RunDirectory dir) {
        try {
            return RunReports.ensureCurrent(dir);
        } catch (IOException | RuntimeException e) {
            // Only the exception class name is logged, not its message.
            LOG.warn("Laufbericht {} nicht erzeugt: {}", dir.id(), e.getClass().getName());
            throw new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("bericht.fehlt"));
        }
    }
}
