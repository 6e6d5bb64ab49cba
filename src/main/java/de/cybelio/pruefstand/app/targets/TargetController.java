/*
 * Manages target files named <name>.ziel.yaml in the current workspace's targets directory:
 * listing, reading, saving, deleting, and a pre-run check of a spec sent in the body. Every name
 * is resolved through fileOf, which leaves name validity to the workspace's targetFile; existing
 * adds a 404 for absent files. Specs are checked with TargetValidator: saving refuses any finding,
 * while listing and reading only report them. Texts, trees and findings are redacted before they
 * are returned.
 */
package de.cybelio.pruefstand.app.targets;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.app.api.ResponseRedactor;
import de.cybelio.pruefstand.app.launch.AppOptions;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.target.validation.TargetValidator;
import de.cybelio.pruefstand.workspace.format.TargetFiles;
import de.cybelio.pruefstand.workspace.format.TargetFormatException;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Verwaltung der Ziele im Arbeitsverzeichnis: auflisten, lesen, speichern, loeschen und vorab
 * pruefen.
 *
 * <p>Jede Ziel-Antwort traegt die Anmeldegeheimnisse maskiert, jeder Befund ebenso.
 */
@RestController
@RequestMapping("/api/ziele")
class TargetController {
  /**
   * Used both to filter the listing and to strip the target name from a file name, e.g.
   * "kunde.ziel.yaml" gives "kunde".
   */
  private static final String SUFFIX = ".ziel.yaml";

  /**
   * The current workspace is looked up on every request rather than cached in a field.
   */
  private final WorkspaceHolder workspace;
  private final SecretResolver secrets;
  private final ResponseRedactor redactor;
  private final AppOptions options;

  TargetController(
      WorkspaceHolder workspace,
      SecretResolver secrets,
      ResponseRedactor redactor,
      AppOptions options) {
    this.workspace = workspace;
    this.secrets = secrets;
    this.redactor = redactor;
    this.options = options;
  }

  /** Alle vorhandenen Ziele mit ihrer Kurzanzeige; Dateien mit zerbrochenem Format erscheinen trotzdem. */
  @GetMapping
  List<TargetDtos.ListEntry> list() throws IOException {
    Path dir = workspace.current().targetsDir();
    // A targets directory that does not exist yet yields an empty list rather than an error.
    if (!Files.isDirectory(dir)) {
      return List.of();
    }
    // Files.list is not recursive, and try-with-resources closes the directory stream. Sorting by
    // Path gives a stable order by file name.
    try (Stream<Path> files = Files.list(dir)) {
      var sorted =
          files
              .filter(
                  f -> f.getFileName().toString().endsWith(SUFFIX) && Files.isRegularFile(f))
              .sorted()
              .toList();
      List<TargetDtos.ListEntry> out = new ArrayList<>();
      for (Path file : sorted) {
        out.add(entry(file));
      }
      return out;
    }
  }

  /** Kurzanzeige: gelesene Felder und Befundanzahl; ein zerbrochenes Format erscheint mit einem Befund. */
  private TargetDtos.ListEntry entry(Path file) throws IOException {
    String fileName = file.getFileName().toString();
    // Only called for names that end with SUFFIX, so the substring never goes below index 0.
    String name = fileName.substring(0, fileName.length() - SUFFIX.length());
    Instant modified = Files.getLastModifiedTime(file).toInstant();
    try {
      // A format error still yields an entry with null fields, 0 steps and exactly 1 finding.
      // Other IOExceptions propagate and fail the whole listing.
      TargetSpec spec = TargetFiles.read(file);
      int findings = TargetValidator.validate(spec).size();
      return new TargetDtos.ListEntry(
          name,
          mask(spec.description()),
          mask(spec.base()),
          spec.authOrDefault().kindOrDefault(),
          spec.stepsOrEmpty().size(),
          findings,
          modified);
    } catch (TargetFormatException e) {
      return new TargetDtos.ListEntry(name, null, null, null, 0, 1, modified);
    }
  }

  /** Das Ziel als Objekt und als YAML-Text der Datei, beide maskiert, samt Befunden. */
  @GetMapping("/{name}")
  TargetDtos.Detail one(@PathVariable String name) throws IOException {
    // existing() gives a rejection on "name" for an unacceptable name and 404 for a missing file.
    Path file = existing(name);
    final TargetSpec spec;
    try {
      spec = TargetFiles.read(file);
    } catch (TargetFormatException e) {
      throw new Findings.Rejected(
          e.field(), redactor.text(ApiTexts.get("ziel.unlesbar", e.getMessage())));
    }
    // The file is read a second time as raw text so the reply can show the YAML as stored; it is
    // redacted like the parsed tree.
    String yaml = Files.readString(file, StandardCharsets.UTF_8);
    return new TargetDtos.Detail(
        redactor.tree(spec),
        redactor.text(yaml),
        Findings.of(TargetValidator.validate(spec), secrets.redactor()));
  }

  /**
   * Ein Ziel speichern: bei Befunden wird es abgelehnt, sonst geschrieben und maskiert
   * zurueckgegeben.
   */
  @PutMapping("/{name}")
  TargetDtos.Saved save(
      @PathVariable String name, @RequestBody TargetDtos.SaveRequest request) throws IOException {
    // The name is checked before the body, so an invalid name is reported even when the target is
    // missing too.
    Path file = fileOf(name);
    if (request.target() == null) {
      throw new Findings.Rejected("ziel", ApiTexts.get("ziel.leer"));
    }
    // The name from the path replaces whatever name the body carries, so the file name and the
    // spec name always match.
    TargetSpec spec = request.target().withName(name);
    List<Finding> findings = TargetValidator.validate(spec);
    if (!findings.isEmpty()) {
      throw new Findings.Rejected(Findings.of(findings, secrets.redactor()));
    }
    // The targets directory is created on first save, which is why list() has to tolerate its
    // absence.
    Files.createDirectories(file.getParent());
    TargetFiles.write(file, spec);
    return new TargetDtos.Saved(redactor.tree(spec));
  }

  @DeleteMapping("/{name}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  void delete(@PathVariable String name) throws IOException {
    // existing() turns a missing file into 404 first; if the file disappears after that check,
    // Files.delete throws its own IOException.
    Files.delete(existing(name));
  }

  /**
   * Einen Lauf vorab pruefen: alle Befunde <i>und</i> den Zustand jeder referenzierten
   * Zielvariablen (sitzung/umgebung/fehlt).
   */
  @PostMapping("/pruefen")
  TargetDtos.CheckReply check(@RequestBody TargetDtos.CheckRequest request) {
    if (request.target() == null) {
      throw new Findings.Rejected("ziel", ApiTexts.get("ziel.leer"));
    }
    // An absent "dateien_je_auftrag" defaults to 1; zero or a negative value is rejected.
    int filesPerJob = request.filesPerJob() != null ? request.filesPerJob() : 1;
    if (filesPerJob < 1) {
      throw new Findings.Rejected("dateien_je_auftrag", ApiTexts.get("dateien.anzahl"));
    }
    TargetSpec spec = request.target();
    // Unlike save(), which calls plain validate(), this uses the execution check with the resolver
    // and the per-job file count.
    List<Finding> findings = TargetValidator.validateForExecution(spec, secrets, filesPerJob);
    // Each referenced variable is reported only by name and state, never with its value.
    List<TargetDtos.Variable> variables =
        TargetValidator.referencedEnv(spec).stream()
            .map(n -> new TargetDtos.Variable(n, state(n)))
            .toList();
    return new TargetDtos.CheckReply(Findings.of(findings, secrets.redactor()), variables);
  }

  /** Der Zustandsname einer Zielvariablen: sitzungsweit, umgebungsweit oder fehlt. */
  private String state(String name) {
    // A session value takes precedence: a variable set through SessionController and also present
    // in the environment reports "sitzung".
    if (secrets.hasSessionValue(name)) {
      return "sitzung";
    }
    // options.env() maps a name to its environment value; null counts as absent, giving "fehlt".
    return options.env().apply(name) != null ? "umgebung" : "fehlt";
  }

  private Path fileOf(String name) {
    try {
      return workspace.current().targetFile(name);
    } catch (IllegalArgumentException e) {
      throw new Findings.Rejected("name", e.getMessage());
    }
  }

  private Path existing(String name) {
    Path file = fileOf(name);
    if (!Files.isRegularFile(file)) {
      throw new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("ziel.fehlt"));
    }
    return file;
  }

  /**
   * Null-tolerant wrapper so that unset descriptions or bases stay null in the list instead of
   * reaching the redactor.
   */
  private String mask(String text) {
    return text == null ? null : redactor.text(text);
  }
}
