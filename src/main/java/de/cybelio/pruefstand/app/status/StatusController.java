/*
 * Serves the app status and the switch of the working folder over REST. The status combines the
 * current workspace and first-start flag from WorkspaceHolder, the running run's id from
 * ActiveRunSource, and remote access from whether a listen host is configured. Choosing a folder
 * checks the text first, then passes the path to WorkspaceHolder.choose with a running-run check,
 * and maps each failure to a rejection of the field `pfad` or to a 409.
 */
package de.cybelio.pruefstand.app.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.app.config.AppProperties;
import de.cybelio.pruefstand.workspace.Version;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The app status in one call (workspace, version, first start, running run, remote
 * access), and choosing the working folder. The only place where the current
 * workspace is replaced.
 */
@RestController
@RequestMapping("/api")
class StatusController {

    private final WorkspaceHolder holder;
    private final ActiveRunSource activeRun;
    private final AppProperties properties;

    StatusController(WorkspaceHolder holder, ActiveRunSource activeRun, AppProperties properties) {
        this.holder = holder;
        this.activeRun = activeRun;
        this.properties = properties;
    }

    /** The status. */
    record Status(String version, @JsonProperty("arbeitsordner") String workspace,
                  @JsonProperty("erster_start") boolean firstStart,
                  @JsonProperty("laufender_lauf") String activeRun,
                  @JsonProperty("fernzugriff") boolean remoteAccess) {}

    /** The chosen working folder. */
    record WorkspaceRequest(@JsonProperty("pfad") String path) {}

    /** The working folder as it is now current. */
    record WorkspaceReply(@JsonProperty("arbeitsordner") String workspace) {}

    @GetMapping("/status")
    Status status() {
        // `laufender_lauf` is null when no run is running; remote access is reported whenever a
        // listen host is set.
        return new Status(Version.current(), holder.current().root().toString(),
                holder.firstStart(), activeRun.currentRunId(), properties.listenHost() != null);
    }

    @PutMapping("/arbeitsordner")
    WorkspaceReply choose(@RequestBody WorkspaceRequest request) throws IOException {
        String text = request.path();
        // Null and blank text are refused before any path is built.
        if (text == null || text.isBlank()) {
            throw new Findings.Rejected("pfad", ApiTexts.get("arbeitsordner.leer"));
        }
        final Path path;
        try {
            // Surrounding whitespace is stripped for parsing, while the messages quote the text as
            // sent.
            path = Path.of(text.strip());
        } catch (InvalidPathException e) {
            throw new Findings.Rejected("pfad",
                    ApiTexts.get("arbeitsordner.ungueltig", text));
        }
        // Only an existing non-directory is refused here; a missing path passes, since choose
        // creates its directories.
        if (Files.exists(path) && !Files.isDirectory(path)) {
            throw new Findings.Rejected("pfad", ApiTexts.get("arbeitsordner.datei", text));
        }
        try {
            // The running-run check is a supplier so that WorkspaceHolder evaluates it inside its
            // lock, right before replacing the workspace; the reply shows the absolute, normalized
            // root.
            Workspace chosen = holder.choose(path, () -> activeRun.currentRunId() != null);
            return new WorkspaceReply(chosen.root().toString());
        } catch (WorkspaceBusyException e) {
            // A running run is a conflict, not a bad path, so it answers 409 instead of a field
            // rejection.
            throw new ApiException(HttpStatus.CONFLICT,
                    ApiTexts.get("arbeitsordner.lauf"), ApiTexts.get("arbeitsordner.lauf.hinweis"));
        } catch (IOException | SecurityException e) {
            // A folder that cannot be created is reported as an invalid path
            // instead of a 500.
            throw new Findings.Rejected("pfad", ApiTexts.get("arbeitsordner.ungueltig", text));
        }
    }
}
