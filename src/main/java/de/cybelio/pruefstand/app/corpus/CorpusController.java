/*
 * Serves the web interface's test-corpus endpoints in two steps. The check endpoint verifies the
 * archive files and reports the authenticity level, checksums, categories and target folder, and
 * it unpacks nothing. The open endpoint repeats the verification and refuses a level of NONE or an
 * unconfirmed malicious package. It validates the target and the category selection, and only then
 * gives unpacking and run-file writing to CorpusJobs as one background job. The caller polls or
 * cancels that job by the id that open returns. Path problems become ApiException, and
 * verification, selection and target problems become Rejected, which the local handler turns into
 * a 422 JSON body.
 */
package de.cybelio.pruefstand.app.corpus;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.manifest.CorpusManifest;
import de.cybelio.pruefstand.corpus.runfile.CategoryNames;
import de.cybelio.pruefstand.corpus.runfile.CorpusRunFile;
import de.cybelio.pruefstand.corpus.runfile.CorpusSelection;
import de.cybelio.pruefstand.corpus.runfile.TargetChoice;
import de.cybelio.pruefstand.corpus.template.TargetKind;
import de.cybelio.pruefstand.corpus.unpack.CorpusUnpacker;
import de.cybelio.pruefstand.corpus.unpack.CorpusZip;
import de.cybelio.pruefstand.corpus.unpack.UnpackedCorpus;
import de.cybelio.pruefstand.corpus.verify.Authenticity;
import de.cybelio.pruefstand.corpus.verify.AuthenticityCheck;
import de.cybelio.pruefstand.corpus.verify.AuthenticityLevel;
import de.cybelio.pruefstand.corpus.verify.BundleVerifier;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Die Testkorpus-Bereitstellung für die Weboberfläche.
 *
 * <p><b>Prüfen → Öffnen</b>: Erkennen, Echtheitsstufe, technische Prüfung
 * (SHA-256, Index), Auswahl, Ziel, bewusste Bestätigung — und erst dann
 * Entpacken, höchstens ein Lauf zugleich.</p>
 */
@RestController
@RequestMapping("/api/testkorpus")
class CorpusController {

    /** Das Paket, dessen Textfälle Schadcode tragen — nur bewusst bestätigt. */
    static final String MALICIOUS_PACKAGE = "boesartig";

    /**
     * Read through current() on each call, so the corpus folder follows whichever workspace is
     * current at request time.
     */
    private final WorkspaceHolder workspace;
    private final CorpusJobs jobs;
    /**
     * Created fresh per request, AuthenticityCheck wraps this shared verifier.
     */
    private final BundleVerifier verifier;

    CorpusController(WorkspaceHolder workspace, CorpusJobs jobs,
                     BundleVerifier verifier) {
        this.workspace = workspace;
        this.jobs = jobs;
        this.verifier = verifier;
    }

    /**
     * Ablehnungen, die die Oberfläche zeigt und nach denen sie handelt: als
     * 422 mit Meldung, Hinweis und Grund.
     */
    @ExceptionHandler(Rejected.class)
    ResponseEntity<Rejection> rejected(Rejected e) {
        // Only Rejected reaches this handler; ApiException carries its own status (400, 403, 404
        // or 409) and is handled elsewhere.
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_CONTENT)
                .contentType(MediaType.APPLICATION_JSON)
                .body(e.body);
    }

    @PostMapping("/pruefen")
    CorpusDtos.Checked check(@RequestBody CorpusDtos.CheckRequest request)
            throws IOException {
        List<Path> zips = existingFiles(request == null
                ? null : request.files());
        // Authentication runs before the manifest is read, so a checksum or signature failure is
        // the one reported when both would fail.
        Authenticity authenticity = authenticate(zips, request.checksum());
        CorpusManifest manifest = readManifest(zips);

        // Keys are bare file names, so two archives with the same name in different folders share
        // one entry and the later one wins; LinkedHashMap keeps the order in which
        // authenticity.sha256() yields them.
        Map<String, String> sums = new LinkedHashMap<>();
        authenticity.sha256().forEach(
                (file, hex) -> sums.put(file.getFileName().toString(), hex));
        List<CorpusDtos.Category> categories = new ArrayList<>();
        // Categories keep the manifest's own iteration order; CategoryNames.label supplies the
        // display name for each key.
        manifest.countByCategory().forEach((key, count) ->
                categories.add(new CorpusDtos.Category(
                        key, CategoryNames.label(key), count.intValue())));

        // Files.exists lets the interface show that this package and version is already unpacked
        // before the user opens it.
        Path folder = targetFolder(authenticity);
        // The case count comes from the authenticity data when it has one, and otherwise from the
        // manifest's case list size.
        return new CorpusDtos.Checked(
                CorpusDtos.levelName(authenticity.level()),
                authenticity.packageName(),
                authenticity.version(),
                authenticity.cases() != null
                        ? authenticity.cases().intValue() : manifest.cases().size(),
                authenticity.expectedBytes(),
                sums,
                authenticity.indexFile() == null
                        ? null : authenticity.indexFile().toString(),
                categories,
                MALICIOUS_PACKAGE.equals(authenticity.packageName()),
                folder.toString(),
                Files.exists(folder));
    }

    /**
     * Answers 202 with a job id as soon as the job has started; the outcome is only visible
     * through the state endpoint.
     */
    @PostMapping("/oeffnen")
    @ResponseStatus(HttpStatus.ACCEPTED)
    CorpusDtos.Started open(@RequestBody CorpusDtos.OpenRequest request)
            throws IOException {
        List<Path> zips = existingFiles(request == null
                ? null : request.files());
        // Captured once here and closed over by the job, so unpacking uses this workspace's corpus
        // folder even if current() changes while the job runs.
        Workspace ws = workspace.current();
        // The target is checked before authentication, so a bad target fails without hashing the
        // archives.
        TargetChoice target = target(request.target(), ws);

        Authenticity authenticity = authenticate(zips, request.checksum());
        // Unlike check, which reports NONE as the level "keine", open refuses an archive with no
        // authenticity evidence at all.
        if (authenticity.level() == AuthenticityLevel.NONE) {
            throw new Rejected("confirmation_missing",
                    ApiTexts.get("testkorpus.pruefsumme.fehlt"),
                    ApiTexts.get("testkorpus.hinweis.allgemein"));
        }
        // Boolean.TRUE.equals treats an absent or null flag as not confirmed; only an explicit
        // true lets the malicious package through.
        if (MALICIOUS_PACKAGE.equals(authenticity.packageName())
                && !Boolean.TRUE.equals(request.maliciousConfirmed())) {
            throw new Rejected("malicious_unconfirmed",
                    ApiTexts.get("testkorpus.boesartig.unbestaetigt"),
                    ApiTexts.get("testkorpus.hinweis.allgemein"));
        }

        /* Die Auswahl wird vor dem Start geprüft. */
        CorpusSelection selection = selection(
                request.categories(), readManifest(zips));

        // Every check is done at this point, so the job itself can only fail while unpacking or
        // writing. CorpusJobs answers 409 if a job is still running.
        String id = jobs.start(progress -> {
            UnpackedCorpus unpacked = CorpusUnpacker.unpack(
                    authenticity, ws.corpusDir(), progress);
            return CorpusRunFile.write(unpacked, selection, target);
        });
        return new CorpusDtos.Started(id);
    }

    /**
     * Unknown or superseded ids give 404, because CorpusJobs only knows its latest job.
     */
    @GetMapping("/oeffnen/{auftrag}")
    CorpusDtos.State state(@PathVariable("auftrag") String id) {
        return jobs.state(id);
    }

    /**
     * Only sets the cancel mark; the job reaches phase "abgebrochen" later, once the unpacker
     * notices it.
     */
    @DeleteMapping("/oeffnen/{auftrag}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    void cancel(@PathVariable("auftrag") String id) {
        jobs.cancel(id);
    }

    /** Der Zielordner des Pakets im Korpusordner. */
    private Path targetFolder(Authenticity a) {
        // For example, package "p" with version "1.0" resolves to the folder "p-1.0" inside the
        // current workspace's corpus folder.
        return workspace.current().corpusDir()
                .resolve(a.packageName() + "-" + a.version());
    }

    private Authenticity authenticate(List<Path> zips, String checksum)
            throws IOException {
        // A blank checksum counts as none, and a given one is trimmed and lowercased, so " AB12 "
        // is compared as "ab12".
        String confirmed = checksum == null || checksum.isBlank()
                ? null : checksum.strip().toLowerCase(Locale.ROOT);
        try {
            return new AuthenticityCheck(verifier)
                    .check(zips, Optional.ofNullable(confirmed));
        } catch (CorpusException e) {
            // rejected returns the exception instead of throwing it, so the throw here ends the
            // method for the compiler.
            throw rejected(e);
        }
    }

    /**
     * Shared by check, open and the selection step, so each call reads the manifest from the
     * archives anew.
     */
    private static CorpusManifest readManifest(List<Path> zips)
            throws IOException {
        try {
            return CorpusZip.readManifest(zips);
        } catch (CorpusException e) {
            throw rejected(e);
        }
    }

    /* Die Kernfehler als Rückmeldung — mit dem Hinweis, der zum Grund passt. */
    private static Rejected rejected(CorpusException e) {
        // Integrity failures get the deviation hint, a bad selection gets the selection hint, and
        // every other reason gets the general hint.
        String hint = switch (e.reason()) {
            case CHECKSUM_MISMATCH, SIGNATURE_INVALID, INDEX_INVALID,
                 NOT_IN_INDEX ->
                    ApiTexts.get("testkorpus.hinweis.abweichung");
            case SELECTION_INVALID ->
                    ApiTexts.get("testkorpus.hinweis.auswahl");
            default -> ApiTexts.get("testkorpus.hinweis.allgemein");
        };
        // The reason constant becomes the lowercase code the interface acts on; for example,
        // CHECKSUM_MISMATCH becomes "checksum_mismatch".
        return new Rejected(
                e.reason().name().toLowerCase(Locale.ROOT),
                e.getMessage(), hint);
    }

    /** Der Fehlergrund, den die Oberfläche bekommt. */
    private static final class Rejected extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * Marked transient because the exception is Serializable and the record is not declared
         * so; the body is used only by the handler.
         */
        private final transient Rejection body;

        Rejected(String reason, String message, String hint) {
            super(message);
            this.body = new Rejection(message, hint, reason);
        }
    }

    /** Fehlerkörper der Ablehnung. */
    @com.fasterxml.jackson.annotation.JsonInclude(
            com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
    record Rejection(
            @com.fasterxml.jackson.annotation.JsonProperty("meldung")
            String message,
            @com.fasterxml.jackson.annotation.JsonProperty("hinweis")
            String hint,
            @com.fasterxml.jackson.annotation.JsonProperty("grund")
            String reason) {
    }

    /* ---------- Auswahl und Ziel ---------- */

    /**
     * Die Kategorienwahl gegen das Manifest: was es nicht kennt, ist kein
     * gültiger Zuschnitt.
     */
    private static CorpusSelection selection(
            List<String> categories, CorpusManifest manifest) {
        // Only category keys that actually occur in the manifest count as known.
        Set<String> known = manifest.countByCategory().keySet();
        // A null list counts as an empty one. The first unknown entry aborts with 422, and
        // String.valueOf keeps a null entry printable in the message.
        for (String category : categories == null
                ? List.<String>of() : categories) {
            if (!known.contains(category)) {
                throw new Rejected("selection_invalid",
                        ApiTexts.get("testkorpus.auswahl.unbekannt",
                                String.valueOf(category)),
                        ApiTexts.get("testkorpus.hinweis.auswahl"));
            }
        }
        // Set.copyOf collapses duplicates, so ["a", "a"] becomes the one-element selection {"a"}.
        return new CorpusSelection(
                Set.copyOf(categories == null ? List.of() : categories));
    }

    private static TargetChoice target(CorpusDtos.Target target,
                                       Workspace ws) {
        // A missing target or kind is 422 "target_invalid", not 400, so the interface treats it
        // like any other wrong choice.
        if (target == null || target.kind() == null) {
            throw invalidTarget("testkorpus.ziel.ungueltig");
        }
        // The kind strings "doconform", "rest" and "gespeichert" are the whole accepted set; any
        // other string takes the default branch.
        return switch (target.kind()) {
            case "doconform" -> new TargetChoice.Template(
                    TargetKind.DOCONFORM, baseUrl(target.base()));
            case "rest" -> new TargetChoice.Template(
                    TargetKind.REST, baseUrl(target.base()));
            case "gespeichert" -> new TargetChoice.Saved(
                    savedTarget(target.name(), ws));
            default -> throw invalidTarget("testkorpus.ziel.ungueltig");
        };
    }

    /** Die Basis-URL wird vor dem Start geprüft, nicht erst im Auftrag. */
    private static String baseUrl(String base) {
        try {
            // The base URL is validated here so that a bad URL fails before a job starts. The
            // CorpusException's own message is replaced by the fixed "testkorpus.ziel.basis" text.
            return CorpusRunFile.requireValidBase(base);
        } catch (CorpusException e) {
            throw invalidTarget("testkorpus.ziel.basis");
        }
    }

    /** Ein gespeichertes Ziel: ein unzulässiger Name oder ein fehlender
     * Eintrag ist 404 — wie ein fehlender Pfad. */
    private static Path savedTarget(String name, Workspace ws) {
        // A blank name is a malformed request (422), while a name that targetFile refuses or that
        // has no file behind it is 404.
        if (name == null || name.isBlank()) {
            throw invalidTarget("testkorpus.ziel.ungueltig");
        }
        final Path file;
        try {
            // targetFile's IllegalArgumentException is mapped to the same 404 as a missing file,
            // so the response does not tell a refused name from an absent entry.
            file = ws.targetFile(name);
        } catch (IllegalArgumentException e) {
            throw missingTarget();
        }
        // Only a regular file counts; a directory of that name is also 404.
        if (!Files.isRegularFile(file)) {
            throw missingTarget();
        }
        return file;
    }

    private static ApiException missingTarget() {
        return new ApiException(HttpStatus.NOT_FOUND,
                ApiTexts.get("testkorpus.ziel.fehlt"),
                ApiTexts.get("testkorpus.ziel.fehlt.hinweis"));
    }

    private static Rejected invalidTarget(String key) {
        return new Rejected("target_invalid", ApiTexts.get(key),
                ApiTexts.get("testkorpus.hinweis.auswahl"));
    }

    /* ---------- Pfadprüfungen ---------- */

    private static List<Path> existingFiles(List<String> raw) {
        // A null or empty list is 400 before any single path is looked at.
        if (raw == null || raw.isEmpty()) {
            throw new ApiException(HttpStatus.BAD_REQUEST,
                    ApiTexts.get("testkorpus.dateien.leer"),
                    ApiTexts.get("testkorpus.dateien.hinweis"));
        }
        List<Path> files = new ArrayList<>();
        // Paths are checked in order and the first bad one aborts the request; the result keeps
        // the input order, duplicates included.
        for (String one : raw) {
            files.add(existingFile(one));
        }
        return files;
    }

    /**
     * Checks run from cheapest to costliest: blank gives 400, unparsable gives 400, relative gives
     * 400, not a regular file gives 404, and unreadable gives 403.
     */
    private static Path existingFile(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new ApiException(HttpStatus.BAD_REQUEST,
                    ApiTexts.get("testkorpus.dateien.leer"),
                    ApiTexts.get("testkorpus.dateien.hinweis"));
        }
        final Path path;
        try {
            path = Path.of(raw);
        } catch (InvalidPathException e) {
            throw new ApiException(HttpStatus.BAD_REQUEST,
                    ApiTexts.get("pfad.ungueltig"),
                    ApiTexts.get("pfad.ungueltig.hinweis"));
        }
        // Relative paths are refused because they would resolve against the server's working
        // directory, not anything the caller chose.
        if (!path.isAbsolute()) {
            throw new ApiException(HttpStatus.BAD_REQUEST,
                    ApiTexts.get("testkorpus.datei.nicht.absolut"),
                    ApiTexts.get("testkorpus.dateien.hinweis"));
        }
        // normalize removes "." and ".." after the absolute check, so "/a/b/../c.zip" is checked
        // and returned as "/a/c.zip".
        Path file = path.normalize();
        if (!Files.isRegularFile(file)) {
            throw new ApiException(HttpStatus.NOT_FOUND,
                    ApiTexts.get("testkorpus.datei.fehlt"),
                    ApiTexts.get("testkorpus.datei.fehlt.hinweis"));
        }
        if (!Files.isReadable(file)) {
            throw new ApiException(HttpStatus.FORBIDDEN,
                    ApiTexts.get("testkorpus.datei.nicht.lesbar"),
                    ApiTexts.get("testkorpus.datei.nicht.lesbar.hinweis"));
        }
        return file;
    }
}
