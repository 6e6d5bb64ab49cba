/*
 * Accepts a probe request over REST, rejects it unless a target spec and a readable regular file
 * are given, compiles the target with the secret resolver, and hands ProbeJobs a task that probes
 * the target in its own temp directory under the current workspace and returns the redacted report
 * tree. Checking and compiling run on the request thread, so bad input is rejected before any job
 * exists. Clients poll the returned id with GET and can stop the run with DELETE.
 */
package de.cybelio.pruefstand.app.probe;

import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.app.api.ResponseRedactor;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.target.exec.CompiledTarget;
import de.cybelio.pruefstand.target.exec.InvalidTargetException;
import de.cybelio.pruefstand.target.exec.TargetCompiler;
import de.cybelio.pruefstand.target.probe.TargetProbe;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.target.validation.TargetValidator;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/** Vorab-Aufruf eines Ziels in einem Hintergrundjob. */
@RestController
@RequestMapping("/api/testaufrufe")
class ProbeController {

    /**
     * Subdirectory of the workspace root that holds one temporary directory per probe run.
     */
    private static final String TEMP = "temp-testaufruf";

    private final ProbeJobs jobs;
    private final WorkspaceHolder workspace;
    private final SecretResolver secrets;
    private final ResponseRedactor redactor;

    ProbeController(
            ProbeJobs jobs, WorkspaceHolder workspace, SecretResolver secrets, ResponseRedactor redactor) {
        this.jobs = jobs;
        this.workspace = workspace;
        this.secrets = secrets;
        this.redactor = redactor;
    }

    @PostMapping
    @ResponseStatus(HttpStatus.ACCEPTED)
    ProbeDtos.Started start(@RequestBody ProbeDtos.Request request) {
        if (request.target() == null) {
            throw new Findings.Rejected("ziel", ApiTexts.get("ziel.leer"));
        }
        // A missing or blank file name counts as absent; surrounding whitespace is stripped before
        // the path is built.
        var file = request.file() == null || request.file().isBlank() ? null : Path.of(request.file().strip());
        if (file == null || !Files.isRegularFile(file) || !Files.isReadable(file)) {
            throw new Findings.Rejected("datei", ApiTexts.get("probe.datei.fehlt"));
        }
        // Compiled before the job starts, so an invalid target becomes a rejection response rather
        // than a failed job.
        var target = compile(request.target());
        // workspace.current() is read once here, so the job uses the workspace that was current
        // when the request arrived, even if it changes later.
        var tempRoot = workspace.current().root().resolve(TEMP);

        return new ProbeDtos.Started(jobs.start(abort -> {
            // Runs on the job thread; createDirectories also succeeds when the temp root already
            // exists, and each run gets a fresh directory prefixed "aufruf-".
            var own = Files.createTempDirectory(Files.createDirectories(tempRoot), "aufruf-");
            try {
                // The whole report tree is redacted before ProbeJobs stores it as the job result.
                return redactor.tree(ProbeDtos.of(TargetProbe.run(target, file, own, abort)));
            } finally {
                // Runs after success, failure or abort alike; an IOException thrown here replaces
                // the return value, so ProbeJobs records the job as "fehler".
                delete(own);
            }
        }));
    }

    private CompiledTarget compile(TargetSpec spec) {
        try {
            return TargetCompiler.compile(spec, secrets, 1);
        } catch (InvalidTargetException e) {
            // Findings are passed through the secret redactor before they reach the response,
            // together with what TargetValidator.missingEnv reports for the spec.
            throw new Findings.Rejected(Findings.of(e.findings(), secrets.redactor()),
                    TargetValidator.missingEnv(spec, secrets));
        }
    }

    @GetMapping("/{id}")
    ProbeDtos.State state(@PathVariable String id) {
        return jobs.state(id);
    }

    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void cancel(@PathVariable String id) {
        jobs.cancel(id);
    }

    /**
     * Files.walk lists a directory before its contents; reverse order puts children first, e.g.
     * own/a/b.txt, then own/a, then own, so each directory is empty when it is deleted.
     */
    private static void delete(Path dir) throws IOException {
        try (var all = Files.walk(dir)) {
            for (var p : all.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
