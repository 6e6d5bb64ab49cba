package de.cybelio.pruefstand.target.guided;

import de.cybelio.pruefstand.target.catalog.TargetTemplates;
import de.cybelio.pruefstand.workspace.format.AuthSpec;
import de.cybelio.pruefstand.workspace.format.PartSpec;
import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

/**
 * Baut aus den gesammelten Antworten der geführten Einrichtung einen {@link TargetSpec}.
 *
 * <p>Geheimnisse bleiben unangetastet: die Rohangabe trägt nur den Namen der
 * Umgebungsvariable, der Eintrag den Zeiger {@code ${env:NAME}}.
 */
public final class GuidedTargetBuilder {

  /** Der einzige Ablaufschritt einer selbst eingerichteten Zieldatei. */
  private static final String STEP_NAME = "konvertieren";

  private GuidedTargetBuilder() {}

  private record Address(String base, String url) {}

  /** Baut den Eintrag aus den Antworten. Der gespeicherte Zugangsweg wird hier nicht bedient. */
  public static TargetSpec build(GuidedAnswers answers, String name) {
    // A missing service or blank kind counts as "anderer". The ROOT locale keeps case folding
    // independent of the default locale.
    String kind = lower(answers.service() == null ? null : answers.service().kind(), "anderer");
    String address = answers.service() == null ? null : answers.service().address();
    return switch (kind) {
      case "doconform" -> doconform(address, answers.auth(), name);
      case "anderer" -> other(address, answers.auth(), answers.transfer(), name);
      // The saved access path is handled elsewhere, so reaching it here is an error.
      case "gespeichert" -> throw new IllegalArgumentException(
          Texts.get("gefuehrt.gespeichert"));
      default -> throw new IllegalArgumentException(
          Texts.get("gefuehrt.dienst.unbekannt", kind));
    };
  }

  /**
   * DoConform: die Schritte kommen aus der Vorlage, ohne Antworthalter; gesetzt werden Name,
   * Ort und, falls angegeben, die Anmeldung.
   */
  private static TargetSpec doconform(String address, GuidedAnswers.Auth auth, String name) {
    TargetSpec template = TargetTemplates.load("doconform-rest");
    // A blank address keeps the template's base.
    String base = address == null || address.isBlank() ? template.base() : address.strip();
    List<StepSpec> steps = template.stepsOrEmpty().stream()
        .map(GuidedTargetBuilder::withoutResult)
        .toList();
    // Format 1. Without auth answers the template's auth stays. With answers, a blank kind still
    // becomes "keine".
    return new TargetSpec(
        1, name, template.description(), base, template.variables(),
        auth == null ? template.auth() : auth(auth),
        template.timeout(), template.retry(), template.caFile(), template.proxy(),
        steps, template.template(), template.versionSource(), template.variablesByType());
  }

  /**
   * Anderer Dienst: die Adresse wird in Ort und Weg geteilt, dazu ein einzelner Schritt je nach
   * Übergabeart.
   */
  private static TargetSpec other(
      String address, GuidedAnswers.Auth auth, GuidedAnswers.Transfer transfer, String name) {
    Address split = split(address);
    // A missing transfer defaults to upload.
    String kind = lower(transfer == null ? null : transfer.kind(), "upload");
    // A blank field becomes null, so each kind falls back to its own default name ("file" or
    // "inhalt").
    String field = transfer == null || transfer.field() == null || transfer.field().isBlank()
        ? null : transfer.field().strip();

    StepSpec step = switch (kind) {
      // Die Quelldatei als Teil einer Mehrteilnachricht.
      case "upload" -> new StepSpec(
          STEP_NAME, null, split.url(), null, null, null,
          List.of(new PartSpec(field == null ? "file" : field, null, true, null, null, null, null)),
          null, null, null, null, null, null, null, null, null);
      // Quelle im Hauptteil, z.B. als base64 in einem Feld eines JSON-Objekts.
      case "json_base64" -> new StepSpec(
          STEP_NAME, null, split.url(), "application/json", null,
          "{\"name\": \"{{name}}\", "
              + Mappers.json().writeValueAsString(field == null ? "inhalt" : field)
              + ": \"{{inhalt}}\"}",
          null, null, null, null, null, null, null, null, null, null);
      // Quelle als roher Hauptteil.
      case "body" -> new StepSpec(
          STEP_NAME, null, split.url(), "application/octet-stream", null, "{{binaer}}",
          null, null, null, null, null, null, null, null, null, null);
      // Webdienstumschlag nach der SOAP-Vorlage.
      case "soap" -> soapStep(split.url());
      default -> throw new IllegalArgumentException(
          Texts.get("gefuehrt.uebergabe.unbekannt", kind));
    };

    // base is null when the address was not a full URL, and then the whole text is the step's URL.
    // A null auth here becomes "keine", unlike doconform.
    return new TargetSpec(
        1, name, null, split.base(), null, auth(auth),
        null, null, null, null, List.of(step), null, null, null);
  }

  /** Webdienstschritt nach Vorlage, mit dem angegebenen Weg und ohne Antworthalter. */
  private static StepSpec soapStep(String url) {
    // Takes only the template's first step and replaces its URL with the given path.
    StepSpec s = withoutResult(TargetTemplates.load("soap").stepsOrEmpty().getFirst());
    return new StepSpec(
        s.name(), s.method(), url, s.contentType(), s.headers(), s.body(), s.multipart(),
        s.expected(), s.values(), null, null, s.error(), s.poll(), s.always(), s.auth(),
        s.timeout());
  }

  /** Dieselbe Fassung ohne Antworthalter. */
  private static StepSpec withoutResult(StepSpec s) {
    return new StepSpec(
        s.name(), s.method(), s.url(), s.contentType(), s.headers(), s.body(), s.multipart(),
        s.expected(), s.values(), null, null, s.error(), s.poll(), s.always(), s.auth(),
        s.timeout());
  }

  /** Teilt eine Voll-Adresse in Ort (für die Eingangszeile) und Weg (für den Schritt). */
  private static Address split(String address) {
    String text = address == null ? "" : address.strip();
    try {
      URI uri = new URI(text);
      if (uri.getScheme() != null && uri.getRawAuthority() != null) {
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return new Address(uri.getScheme() + "://" + uri.getRawAuthority(), path + query);
      }
    } catch (URISyntaxException ignored) {
      // kein gültiger Voll-Ort — alles bleibt der Weg
    }
    return new Address(null, text);
  }

  /** Übersetzt die Rohangabe in den Eintrag. Geheimnisse erscheinen nur als Zeiger. */
  static AuthSpec auth(GuidedAnswers.Auth auth) {
    // Missing auth or a blank kind means "keine", so the later branches can read auth fields.
    String kind = lower(auth == null ? null : auth.kind(), "keine");
    return switch (kind) {
      case "keine" -> new AuthSpec("keine", null, null, null, null, null, null, null, null, null,
          null, null);
      case "bearer" -> new AuthSpec(
          kind, null, null, env(auth.envName()), null, null, null, null, null, null, null, null);
      case "header" -> new AuthSpec(
          kind, trim(auth.headerName()), env(auth.envName()), null, null, null, null, null, null,
          null, null, null);
      case "basic" -> new AuthSpec(
          kind, null, null, null, trim(auth.user()), env(auth.envName()), null, null, null, null,
          null, null);
      case "oauth2" -> new AuthSpec(
          kind, null, null, null, null, null, trim(auth.tokenUrl()), trim(auth.clientId()),
          env(auth.clientSecretEnv()), null, null, null);
      // Andere Art: nur die Art wird weitergereicht.
      default -> new AuthSpec(kind, null, null, null, null, null, null, null, null, null, null,
          null);
    };
  }

  /** Macht aus dem Namen der Umgebungsvariable den Geheimniszeiger, den die Datei trägt. */
  private static String env(String name) {
    String n = trim(name);
    if (n == null) {
      return null;
    }
    // A value that is already a pointer stays as is, so it is not wrapped twice. Example: "TOKEN"
    // becomes "${env:TOKEN}".
    return n.startsWith("${env:") ? n : "${env:" + n + "}";
  }

  private static String trim(String value) {
    return value == null || value.isBlank() ? null : value.strip();
  }

  private static String lower(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value.strip().toLowerCase(Locale.ROOT);
  }
}
