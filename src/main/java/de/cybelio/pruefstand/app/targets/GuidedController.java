/*
 * Serves three POST endpoints under /api/ziele that work on a target spec sent in the request body
 * and never write to disk: a rendered request preview, a target built from guided answers (or
 * loaded from the workspace when the service kind is «gespeichert»), and a target with an
 * exploration candidate applied. Each handler checks its required inputs first and throws
 * Findings.Rejected naming the offending wire field. It then delegates to a core class and turns
 * that class's exceptions into a rejection or a 422 ApiException. Every text or tree that leaves
 * the controller, including logged exception messages, passes through the ResponseRedactor. The
 * nested records are the JSON wire shapes, bound by their German property names.
 */
package de.cybelio.pruefstand.app.targets;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.cybelio.pruefstand.app.api.ApiException;
import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.app.api.ResponseRedactor;
import de.cybelio.pruefstand.app.status.WorkspaceHolder;
import de.cybelio.pruefstand.target.guided.CandidateApplier;
import de.cybelio.pruefstand.target.guided.GuidedAnswers;
import de.cybelio.pruefstand.target.guided.GuidedTargetBuilder;
import de.cybelio.pruefstand.target.preview.RequestPreview;
import de.cybelio.pruefstand.target.probe.ResponseAnalysis;
import de.cybelio.pruefstand.target.secret.SecretResolver;
import de.cybelio.pruefstand.workspace.format.TargetFiles;
import de.cybelio.pruefstand.workspace.format.TargetFormatException;
import de.cybelio.pruefstand.workspace.format.TargetSpec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

/**
 * Die Operationen an der Zielspezifikation: Anfrage-Vorschau, gefuehrt gebautes Ziel und das
 * Uebernehmen eines Erkundungs-Kandidaten in die Zielspezifikation.
 *
 * <p>Jede Antwort geht durch den {@link ResponseRedactor}.
 */
@RestController
@RequestMapping("/api/ziele")
class GuidedController {
  private static final Logger LOG = LoggerFactory.getLogger(GuidedController.class);

  /**
   * Used only by saved(), which asks for the current workspace on each call instead of keeping a
   * path here.
   */
  private final WorkspaceHolder workspace;
  /**
   * Passed to RequestPreview.render, so the preview is built with access to the configured
   * variable values.
   */
  private final SecretResolver secrets;
  private final ResponseRedactor redactor;

  GuidedController(
      WorkspaceHolder workspace, SecretResolver secrets, ResponseRedactor redactor) {
    this.workspace = workspace;
    this.secrets = secrets;
    this.redactor = redactor;
  }

  /** Anfrage-Vorschau ({@link RequestPreview}), optional mit einer Beispieldatei. */
  @PostMapping("/vorschau")
  PreviewReply preview(@RequestBody PreviewRequest request) {
    if (request.target() == null) {
      throw new Findings.Rejected("ziel", ApiTexts.get("ziel.leer"));
    }
    // A null, empty or whitespace-only field means no sample file. Otherwise the value is stripped
    // and used as a path unchecked, e.g. " probe.pdf " becomes probe.pdf.
    Path sample =
        request.file() == null || request.file().isBlank() ? null : Path.of(request.file().strip());
    final RequestPreview.Preview preview;
    // Any RuntimeException from rendering becomes a fixed 422 text, so the client never sees the
    // exception. Only the class name and the redacted message reach the log. String.valueOf turns
    // a null message into "null" before it is redacted.
    try {
      preview = RequestPreview.render(request.target(), sample, secrets);
    } catch (RuntimeException e) {
      LOG.warn(
          "Vorschau der Anfrage nicht erzeugt: {} {}",
          e.getClass().getName(),
          redactor.text(String.valueOf(e.getMessage())));
      throw new ApiException(HttpStatus.UNPROCESSABLE_CONTENT, ApiTexts.get("vorschau.fehler"));
    }
    // The rendered text is redacted before it is returned, because it was produced with the
    // SecretResolver at hand.
    return new PreviewReply(preview.stepName(), redactor.text(preview.text()));
  }

  /**
   * Gefuehrte Zielbeschreibung: aus den Antworten ein Ziel {@linkplain GuidedTargetBuilder bauen}
   * und zurueckgeben, oder bei der Dienstart «gespeichert» ein vorhandenes Ziel laden. <b>Nichts
   * wird geschrieben.</b>
   */
  @PostMapping("/gefuehrt")
  TargetReply guided(@RequestBody GuidedRequest request) throws IOException {
    Answers answers = request.answers();
    if (answers == null) {
      throw new Findings.Rejected("antworten", ApiTexts.get("gefuehrt.leer"));
    }
    // The stored branch is taken only when the kind is exactly "gespeichert". All other answers
    // and request.name() are then ignored, and the stored spec is returned redacted as it was
    // read.
    if (answers.service() != null && "gespeichert".equals(answers.service().kind())) {
      return new TargetReply(redactor.tree(saved(answers.service().saved())));
    }
    // Only IllegalArgumentException from core() or build() is turned into a rejection on
    // "antworten", with its message redacted. Any other exception propagates unchanged.
    try {
      return new TargetReply(
          redactor.tree(GuidedTargetBuilder.build(core(answers), request.name())));
    } catch (IllegalArgumentException e) {
      // Ungueltige Antworten werden als Befund gemeldet.
      throw new Findings.Rejected("antworten", redactor.text(e.getMessage()));
    }
  }

  /** Ein vorhandenes Ziel aus dem Arbeitsverzeichnis laden. */
  private TargetSpec saved(String name) throws IOException {
    // A null or blank name is rejected on field "dienst.gespeichert" before any path is built.
    if (name == null || name.isBlank()) {
      throw new Findings.Rejected("dienst.gespeichert", ApiTexts.get("gefuehrt.gespeichert.name"));
    }
    final Path file;
    // targetFile decides which names are acceptable; its IllegalArgumentException is reported on
    // the same field with the message passed through unredacted.
    try {
      file = workspace.current().targetFile(name.strip());
    } catch (IllegalArgumentException e) {
      throw new Findings.Rejected("dienst.gespeichert", e.getMessage());
    }
    // A missing file, or a path that is a directory, gives 404.
    if (!Files.isRegularFile(file)) {
      throw new ApiException(HttpStatus.NOT_FOUND, ApiTexts.get("ziel.fehlt"));
    }
    // A format error is rejected on the field that the exception names, with the message wrapped
    // in the "ziel.unlesbar" text and redacted. Plain IOException propagates to the caller.
    try {
      return TargetFiles.read(file);
    } catch (TargetFormatException e) {
      throw new Findings.Rejected(
          e.field(), redactor.text(ApiTexts.get("ziel.unlesbar", e.getMessage())));
    }
  }

  /** Wire-Antworten in die Kern-Antworten uebersetzen. */
  private static GuidedAnswers core(Answers answers) {
    // Each wire sub-record is copied field by field into its core counterpart. A missing section
    // stays null rather than becoming an empty object, so GuidedAnswers sees exactly which
    // sections were sent.
    GuidedAnswers.Service service =
        answers.service() == null
            ? null
            : new GuidedAnswers.Service(
                answers.service().kind(),
                answers.service().address(),
                answers.service().saved());
    GuidedAnswers.Auth auth =
        answers.login() == null
            ? null
            : new GuidedAnswers.Auth(
                answers.login().kind(),
                answers.login().envName(),
                answers.login().headerName(),
                answers.login().user(),
                answers.login().tokenUrl(),
                answers.login().clientId(),
                answers.login().clientSecretEnv());
    GuidedAnswers.Transfer transfer =
        answers.transfer() == null
            ? null
            : new GuidedAnswers.Transfer(answers.transfer().kind(), answers.transfer().field());
    return new GuidedAnswers(service, auth, transfer);
  }

  /**
   * Den Kandidaten eines Erkundungs-Treffers in die Zielspezifikation uebernehmen
   * ({@link CandidateApplier}); die Antwort traegt das veraenderte Ziel.
   */
  @PostMapping("/vorschlag")
  SuggestionReply suggestion(@RequestBody SuggestionRequest request) {
    if (request.target() == null) {
      throw new Findings.Rejected("ziel", ApiTexts.get("ziel.leer"));
    }
    // Only kind is required; path and attachment may be null and are passed on as they are.
    Candidate candidate = request.candidate();
    if (candidate == null || candidate.kind() == null) {
      throw new Findings.Rejected("kandidat", ApiTexts.get("vorschlag.leer"));
    }
    try {
      // The third candidate argument is always an empty string here. attachment becomes true only
      // for Boolean.TRUE, so null and false both give false.
      CandidateApplier.Applied applied =
          CandidateApplier.apply(
              request.target(),
              new ResponseAnalysis.Candidate(
                  candidate.kind(), candidate.path(), "",
                  Boolean.TRUE.equals(candidate.attachment())));
      // The reply carries the changed spec, redacted, plus the applier's flag saying whether
      // advanced editing is needed.
      return new SuggestionReply(redactor.tree(applied.target()), applied.advancedNeeded());
    } catch (IllegalArgumentException e) {
      // Ein nicht anwendbarer Kandidat wird als 422 gemeldet.
      throw new ApiException(HttpStatus.UNPROCESSABLE_CONTENT, redactor.text(e.getMessage()));
    }
  }

  /** Eine anzuwendende Erkundungs-Erkenntnis, wie die Auswertung sie liefert. */
  record Candidate(
      @JsonProperty("art") String kind,
      @JsonProperty("pfad") String path,
      @JsonProperty("beilage") Boolean attachment) {}

  /** Eine Vorschau-Anfrage: das Ziel; optional der Pfad einer Beispieldatei. */
  record PreviewRequest(@JsonProperty("ziel") TargetSpec target, @JsonProperty("datei") String file) {}

  /** Die Anfrage-Vorschau: Schrittname und der (maskierte) Text. */
  record PreviewReply(@JsonProperty("schritt") String step, @JsonProperty("text") String text) {}

  /** Antwort auf «vorgeschlagenes Ziel». */
  record TargetReply(@JsonProperty("ziel") JsonNode target) {}

  /** Eine gefuehrte-Tour-Eingabe; was zum gewaehlten Muster fehlt, ist null. */
  record Answers(
      @JsonProperty("dienst") Service service,
      @JsonProperty("anmeldung") Login login,
      @JsonProperty("uebergabe") Transfer transfer) {}

  /** «art»: die Muster-Kennung oder «gespeichert» (dann «gespeichert» = Zielname). */
  record Service(
      @JsonProperty("art") String kind,
      @JsonProperty("adresse") String address,
      @JsonProperty("gespeichert") String saved) {}

  /** Die Anmeldung: «art» plus die Slots nur des gewaehlten Musters. */
  record Login(
      @JsonProperty("art") String kind,
      @JsonProperty("variable") String envName,
      @JsonProperty("header") String headerName,
      @JsonProperty("benutzer") String user,
      @JsonProperty("token_url") String tokenUrl,
      @JsonProperty("client_id") String clientId,
      @JsonProperty("client_secret_variable") String clientSecretEnv) {}

  /**
   * The «uebergabe» answer: a kind and a field name, copied unchanged into GuidedAnswers.Transfer
   * by core().
   */
  record Transfer(@JsonProperty("art") String kind, @JsonProperty("feld") String field) {}

  /** Die Antworten und der Name des zu bauenden Ziels. */
  record GuidedRequest(@JsonProperty("antworten") Answers answers, @JsonProperty("name") String name) {}

  /** Ein Erkundungs-Treffer samt Ziel, auf das er angewendet wird. */
  record SuggestionRequest(
      @JsonProperty("ziel") TargetSpec target,
      @JsonProperty("kandidat") Candidate candidate) {}

  /** Das veraenderte Ziel und, ob die erweiterte Bearbeitung noetig ist. */
  record SuggestionReply(
      @JsonProperty("ziel") JsonNode target,
      @JsonProperty("erweitert") boolean advanced) {}
}
