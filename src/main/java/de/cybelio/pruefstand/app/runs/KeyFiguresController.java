/*
 * Serves the key figures and the measurement package of one run under /api/laeufe/{id}: reading or
 * creating the figures, downloading them, adding conditions, starting, querying and cancelling an
 * evaluation, and building the ZIP. Most endpoints go through finished(), which looks the run up
 * in the current workspace's history and answers 404 when it is missing and 409 while it is still
 * active. The status and cancel endpoints only use existing(), so they also work during an active
 * run. Store errors are mapped consistently: IllegalStateException becomes 409 and IOException
 * becomes 422. JSON and message texts pass through the redactor before they leave.
 */
package de.cybelio.pruefstand.app.runs;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Downloads;
import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.app.api.ResponseRedactor;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.figures.conformance.ConformanceEvaluator;
import de.cybelio.pruefstand.figures.conformance.EvaluationRejectedException;
import de.cybelio.pruefstand.figures.conformance.TargetLevel;
import de.cybelio.pruefstand.figures.export.ExportException;
import de.cybelio.pruefstand.figures.export.MeasurementPackage;
import de.cybelio.pruefstand.figures.store.InvalidConditionsException;
import de.cybelio.pruefstand.figures.store.KeyFiguresStore;
import de.cybelio.pruefstand.workspace.format.Conditions;
import de.cybelio.pruefstand.workspace.format.KeyFigures;
import de.cybelio.pruefstand.workspace.history.RunHistory;
import de.cybelio.pruefstand.workspace.history.RunSummary;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import tools.jackson.databind.JsonNode;

/**
 * Kennzahlen und Messpaket eines Laufs: liefern, nachtragen, auswerten.
 */
@RestController
@RequestMapping("/api/laeufe/{id}")
class KeyFiguresController {
    private static final Logger LOG = LoggerFactory.getLogger(KeyFiguresController.class);

    private final LiveRuns runs;
    private final WorkspaceHolder workspace;
    private final EvaluationJobs evaluations;
    private final ResponseRedactor redactor;
    private final PackageExports exports;

    KeyFiguresController(
            LiveRuns runs,
            WorkspaceHolder workspace,
            EvaluationJobs evaluations,
            ResponseRedactor redactor,
            PackageExports exports) {
        this.runs = runs;
        this.workspace = workspace;
        this.evaluations = evaluations;
        this.redactor = redactor;
        this.exports = exports;
    }

    /** Die Kennzahlen; fuer einen Lauf ohne Datei wird eine erzeugt. */
    @GetMapping("/kennzahlen")
    JsonNode figures(@PathVariable String id) {
        // ensure writes a figures file if the run has none yet, and tree redacts the result.
        return tree(ensure(finished(id)));
    }

    /** Die Kennzahlendatei des Laufs als Download, geschwaerzt. */
    @GetMapping("/kennzahlen/datei")
    ResponseEntity<StreamingResponseBody> download(@PathVariable String id) {
        var dir = finished(id);
        // Called so that a missing or unreadable file fails as an ApiException before the response
        // starts. Errors inside the streaming body occur after the headers are sent.
        ensure(dir);
        var file = dir.keyFigures();
        StreamingResponseBody body =
                out -> {
                    // The file is opened only when Spring writes the body, after this method has
                    // returned.
                    try (var in = Files.newInputStream(file)) {
                        redactor.copyJson(in, out);
                    }
                };
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON)
                .header("Content-Disposition", Downloads.attachment("kennzahlen-" + id + ".json"))
                .header("X-Content-Type-Options", "nosniff").body(body);
    }

    /** Traegt die Bedingungen nach. */
    @PutMapping("/kennzahlen/bedingungen")
    JsonNode conditions(@PathVariable String id, @RequestBody KeyFiguresDtos.ConditionsRequest request) {
        var dir = finished(id);
        try {
            // An IllegalStateException from the store is treated as the run still being active and
            // answered with 409.
            return tree(KeyFiguresStore.updateConditions(dir, request.conditions()));
        } catch (InvalidConditionsException e) {
            // Each problem becomes its own field finding, so the client sees all of them at once.
            throw new Findings.Rejected(
                    e.problems().stream().map(this::finding).toList());
        } catch (IllegalStateException e) {
            throw stillRunning();
        } catch (IOException e) {
            throw unreadable(e);
        }
    }

    /**
     * Wertet einen Lauf gegen die gewuenschte Stufe aus. Die Meldung kommt sofort; wie es
     * laeuft sagt die Zustandsabfrage.
     */
    @PostMapping("/auswertung")
    @ResponseStatus(HttpStatus.ACCEPTED)
    KeyFiguresDtos.EvaluationState evaluate(
            @PathVariable String id, @RequestBody(required = false) KeyFiguresDtos.EvaluationRequest request) {
        // Uses evaluation-specific texts for the 409, unlike the key-figure endpoints.
        var dir = finished(id, "auswertung.lauf.laeuft", "auswertung.lauf.laeuft.hinweis");
        TargetLevel target;
        try {
            // A missing body or a missing level reaches parse as null. An invalid value is
            // reported against the field soll_stufe.
            target = TargetLevel.parse(request == null ? null : request.level());
        } catch (IllegalArgumentException e) {
            throw new Findings.Rejected("soll_stufe", e.getMessage());
        }
        try {
            // checkEvaluable runs on the request thread and returns the file count used as the
            // job's total. If it rejects the run, no thread is started. A 409 from start passes
            // through unchanged.
            return evaluations.start(dir, target, ConformanceEvaluator.checkEvaluable(dir));
        } catch (EvaluationRejectedException e) {
            throw new Findings.Rejected("lauf", redactor.text(e.getMessage()));
        } catch (IOException e) {
            throw new Findings.Rejected(
                    "lauf", redactor.text(ApiTexts.get("auswertung.nicht.moeglich", ErrorChain.of(e))));
        }
    }

    /** Wie weit eine laufende Auswertung ist. */
    @GetMapping("/auswertung")
    KeyFiguresDtos.EvaluationState evaluation(@PathVariable String id) {
        // Uses existing() instead of finished(), so progress can be queried while the run
        // directory is still active. When nothing is in memory, EvaluationJobs falls back to the
        // stored figures.
        return evaluations.state(new RunDirectory(existing(id).directory()));
    }

    /** Bricht eine laufende Auswertung ab. Ein Lauf ohne bleibt ohne Folgen. */
    @PostMapping("/auswertung/abbrechen")
    @ResponseStatus(HttpStatus.ACCEPTED)
    void cancel(@PathVariable String id) {
        // Does nothing when the run has no running evaluation.
        evaluations.cancel(new RunDirectory(existing(id).directory()));
    }

    /** Das Messpaket des Laufs als ZIP. */
    @GetMapping("/messpaket")
    ResponseEntity<Resource> measurementPackage(@PathVariable String id) throws IOException {
        var dir = finished(id);
        // Temporaeres Verzeichnis fuer das Messpaket; wird nach der Anfrage geloescht.
        var temp = Files.createTempDirectory("pruefstand-messpaket");
        // The callback is registered before writing, so the directory is also removed when the
        // export fails. The name contains the temp directory, keeping callbacks of parallel
        // requests apart. Scope 0 is the request scope.
        RequestContextHolder.currentRequestAttributes()
                .registerDestructionCallback("messpaket-" + temp.getFileName(), () -> deleteQuietly(temp), 0);
        var zip = temp.resolve("messpaket.zip");
        try {
            // The package is written through exports.exclusive, and an ExportException becomes a
            // redacted finding on "lauf".
            exports.exclusive(() -> MeasurementPackage.write(dir, zip));
        } catch (ExportException e) {
            throw new Findings.Rejected("lauf", redactor.text(e.getMessage()));
        }
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/zip"))
                .header("Content-Disposition", Downloads.attachment("messpaket-" + id + ".zip"))
                .header("X-Content-Type-Options", "nosniff")
                .body(new FileSystemResource(zip));
    }

    private RunSummary existing(String id) {
        // The history is built from workspace.current() on every call, so the workspace current at
        // request time is used.
        return new RunHistory(workspace.current())
                .find(id)
                .orElseThrow(() -> new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("lauf.fehlt")));
    }

    private RunDirectory finished(String id) {
        return finished(id, "kennzahlen.laeuft", "kennzahlen.laeuft.hinweis");
    }

    private RunDirectory finished(String id, String messageKey, String hintKey) {
        var summary = existing(id);
        // Any of the three signals is enough to reject: a live run in this process, a history
        // state of "laeuft", or the directory marking itself active.
        if (runs.running(id).isPresent()
                || "laeuft".equals(summary.state())
                || RunDirectory.isActive(summary.directory())) {
            throw new ApiException(HttpStatus.CONFLICT, ApiTexts.get(messageKey), ApiTexts.get(hintKey));
        }
        return new RunDirectory(summary.directory());
    }

    private KeyFigures ensure(RunDirectory dir) {
        try {
            return KeyFiguresStore.ensure(dir);
        } catch (IllegalStateException e) {
            // Same 409 as finished(), covering a run that became active after that check.
            throw stillRunning();
        } catch (IOException e) {
            throw unreadable(e);
        }
    }

    private JsonNode tree(KeyFigures figures) {
        // Redaction is applied to the JSON tree, after the figures have been converted.
        return redactor.tree(Mappers.json().valueToTree(figures));
    }

    private Findings.Entry finding(Conditions.Problem problem) {
        // An empty key yields the field "bedingungen"; a key "temp" yields "bedingungen.temp".
        var field = problem.key().isEmpty() ? "bedingungen" : "bedingungen." + problem.key();
        return new Findings.Entry(field, redactor.text(problem.message()));
    }

    private static ApiException stillRunning() {
        return new ApiException(HttpStatus.CONFLICT, ApiTexts.get("kennzahlen.laeuft"), ApiTexts.get("kennzahlen.laeuft.hinweis"));
    }

    private ApiException unreadable(IOException e) {
        // Only the exception class is logged; the redacted cause chain goes to the client as 422.
        LOG.warn("Kennzahlen nicht lesbar: {}", e.getClass().getName());
        return new ApiException(
                HttpStatus.UNPROCESSABLE_CONTENT,
                redactor.text(ApiTexts.get("kennzahlen.nicht.lesbar", ErrorChain.of(e))));
    }

    private static void deleteQuietly(Path dir) {
        // Removes the directory's direct entries and then the directory itself; any IOException is
        // only logged at debug level.
        try (var children = Files.list(dir)) {
            // The cast lets the stream be walked in a for-each loop while try-with-resources still
            // closes it.
            for (var child : (Iterable<Path>) children::iterator) {
                Files.deleteIfExists(child);
            }
            Files.deleteIfExists(dir);
        } catch (IOException e) {
            LOG.debug("Temporäres Messpaket nicht gelöscht: {}", e.getClass().getName());
        }
    }
}
