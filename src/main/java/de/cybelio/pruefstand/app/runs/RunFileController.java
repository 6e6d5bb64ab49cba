/*
 * Handles the quick check of a run file given by an absolute path. The path is validated first and
 * then read with a size cap. The spec is resolved against the file's own directory and the current
 * workspace. The code then tries a full run preparation: if it succeeds, the preview comes from
 * the prepared selection and the findings are empty. If preparation fails with a
 * `RunStartException`, the response still carries the resolved spec, a preview built from the
 * sources alone, and the findings from the exception. Problems found before resolution end the
 * request early with an `ApiException` status or a `Findings.Rejected`.
 */
package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.app.api.ResponseRedactor;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.run.engine.PreparedRun;
import de.cybelio.pruefstand.run.engine.RunOverrides;
import de.cybelio.pruefstand.run.engine.RunPreparation;
import de.cybelio.pruefstand.run.engine.RunSpecResolver;
import de.cybelio.pruefstand.run.engine.RunStartException;
import de.cybelio.pruefstand.run.selection.FileDetailsReader;
import de.cybelio.pruefstand.run.selection.FileDetailsSummary;
import de.cybelio.pruefstand.run.selection.FileSelection;
import de.cybelio.pruefstand.run.selection.FileSelector;
import de.cybelio.pruefstand.run.selection.Source;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.format.SourceSpec;
import de.cybelio.pruefstand.workspace.format.TargetFormatException;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Öffnet eine Laufdatei ({@code /api/laeufe/laufdatei}): liest und prüft sie und liefert Vorschau und Befunde.
 */
@RestController
class RunFileController {

    /**
     * 1024 × 1024 = 1,048,576 bytes. The size message divides this by 1024 twice, so it reports
     * "1".
     */
    static final long MAX_BYTES = 1024 * 1024;

    private final WorkspaceHolder workspace;
    private final SecretResolver secrets;
    private final ResponseRedactor redactor;

    RunFileController(WorkspaceHolder workspace, SecretResolver secrets, ResponseRedactor redactor) {
        this.workspace = workspace;
        this.secrets = secrets;
        this.redactor = redactor;
    }

    /** Laufdatei-Schnellprüfung. */
    @PostMapping("/api/laeufe/laufdatei")
    RunDtos.Opened open(@RequestBody RunDtos.OpenRequest request) {
        // A null request body is treated like a null path and ends in the 400 "empty" branch.
        var file = existingFile(request == null ? null : request.path());
        var spec = read(file);
        // The file's parent directory is the base for everything in the spec that the resolver and
        // the preparation treat as relative to the run file.
        var dir = file.getParent();
        var ws = workspace.current();
        // Resolution happens outside the try, so the success branch and the failure branch both
        // return the same resolved spec.
        var resolved = RunSpecResolver.resolve(spec, dir, ws);
        try {
            // `RunController.withFormat` is applied before preparation, and no overrides are
            // passed, so the check prepares the file exactly as written.
            var prepared = RunPreparation.prepare(RunController.withFormat(resolved), dir, ws, secrets,
                    RunOverrides.none());
            var preview = preview(prepared.selection().files().size(), prepared.fileDetails());
            // Success means an empty findings list and null missing variables; NON_NULL on
            // `Opened` drops the null from the JSON.
            return opened(file, resolved, preview, new Findings.Body(List.of(), null));
        } catch (RunStartException e) {
            // If the exception carries no findings, its message becomes a single entry under the
            // field "lauf" after passing through `redactor.text`. Otherwise the findings are
            // converted with the secret resolver's redactor.
            var findings = e.findings().isEmpty()
                    ? new Findings.Body(List.of(new Findings.Entry("lauf", redactor.text(e.getMessage()))), null)
                    : RunController.findingsOf(e, secrets.redactor());
            // No prepared run exists here, so the preview is rebuilt from the sources alone and
            // does not depend on the target.
            return opened(file, resolved, previewWithoutTarget(resolved, dir), findings);
        }
    }

    /** Baut die Antwort mit geschwärzter Laufdatei. */
    private RunDtos.Opened opened(Path file,
            RunSpec resolved,
            RunDtos.Preview preview,
            Findings.Body findings) {
        // The spec is returned as a tree produced by `redactor.tree`, never as the raw file
        // contents. The findings body is split into its list and its missing-variables part.
        return new RunDtos.Opened(file.toString(), redactor.tree(resolved), preview,
                findings.findings(), findings.missingVariables());
    }

    /**
     * Null or blank source paths are skipped, and so are paths that `Path.of` rejects. The
     * remaining paths are taken as written, not resolved against `dir`.
     */
    private static RunDtos.Preview previewWithoutTarget(RunSpec spec, Path dir) {
        var sources = new ArrayList<Source>();
        for (var s : spec.sourcesOrEmpty()) {
            if (s == null || s.path() == null || s.path().isBlank()) {
                continue;
            }
            try {
                sources.add(new Source(Path.of(s.path()), s.subfoldersOrDefault()));
            } catch (InvalidPathException ignored) {
                // Ungültige Pfade werden übersprungen.
            }
        }
        var selection = FileSelector.select(sources);
        // File details are read only when the spec names a details file and at least one file was
        // selected. With zero files, `details` stays null and "angaben_je_datei" is left out of
        // the JSON.
        var details = spec.fieldsPerFile() == null || selection.files().isEmpty()
                ? null
                : FileDetailsReader.read(spec.fieldsPerFile(), dir, selection).summary();
        return preview(selection.files().size(), details);
    }

    private static RunDtos.Preview preview(int files, FileDetailsSummary details) {
        return new RunDtos.Preview(files, details == null ? null : new RunDtos.FileDetailsPreview(
                details.fileName(), details.filesWithEntry(), details.files()));
    }

    /**
     * Checks run in a fixed order: empty gives 400, bad syntax gives 400, a relative path gives
     * 400, a missing or non-regular file gives 404, and an unreadable file gives 403.
     */
    private static Path existingFile(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new ApiException(HttpStatus.BAD_REQUEST, ApiTexts.get("laufdatei.leer"),
                    ApiTexts.get("laufdatei.hinweis"));
        }
        Path path;
        try {
            path = Path.of(raw);
        } catch (InvalidPathException e) {
            throw new ApiException(HttpStatus.BAD_REQUEST, ApiTexts.get("pfad.ungueltig"),
                    ApiTexts.get("pfad.ungueltig.hinweis"));
        }
        if (!path.isAbsolute()) {
            throw new ApiException(HttpStatus.BAD_REQUEST, ApiTexts.get("laufdatei.nicht.absolut"),
                    ApiTexts.get("laufdatei.hinweis"));
        }
        // Normalising removes "." and ".." segments before the file checks. For example,
        // /a/b/../run.json becomes /a/run.json.
        path = path.normalize();
        if (!Files.isRegularFile(path)) {
            throw new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("laufdatei.fehlt"),
                    ApiTexts.get("laufdatei.fehlt.hinweis"));
        }
        if (!Files.isReadable(path)) {
            throw unreadable();
        }
        return path;
    }

    private RunSpec read(Path file) {
        try {
            // The size is checked before any parsing, so an oversized file is rejected without
            // being read.
            if (Files.size(file) > MAX_BYTES) {
                throw new Findings.Rejected("laufdatei",
                        ApiTexts.get("laufdatei.zu.gross", String.valueOf(MAX_BYTES / 1024 / 1024)));
            }
            return RunFiles.readRunSpec(file);
        } catch (TargetFormatException e) {
            // A format error with no field name is reported under "laufdatei". The error message
            // is passed through the redactor before it goes into the response.
            var field = e.field().isEmpty() ? "laufdatei" : e.field();
            throw new Findings.Rejected(field, redactor.text(ApiTexts.get("laufdatei.ungueltig", e.getMessage())));
        } catch (IOException e) {
            // Any other I/O failure while reading gets the same 403 as a file that is not
            // readable.
            throw unreadable();
        }
    }

    /**
     * Builds the shared 403 exception used by both `existingFile` and `read`.
     */
    private static ApiException unreadable() {
        return new ApiException(HttpStatus.FORBIDDEN, ApiTexts.get("laufdatei.nicht.lesbar"),
                ApiTexts.get("laufdatei.nicht.lesbar.hinweis"));
    }
}
