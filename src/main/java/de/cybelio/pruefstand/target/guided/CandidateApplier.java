package de.cybelio.pruefstand.target.guided;

import de.cybelio.pruefstand.target.catalog.TargetTemplates;
import de.cybelio.pruefstand.target.probe.ResponseAnalysis;
import de.cybelio.pruefstand.workspace.format.ExtractSpec;
import de.cybelio.pruefstand.workspace.format.StepSpec;
import de.cybelio.pruefstand.workspace.format.TargetSpec;
import de.cybelio.pruefstand.workspace.format.ValueSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Übernimmt einen im Antwort-Vorschlag erkannten Weg als Antworthalter in die Zieldatei.
 */
public final class CandidateApplier {

  private CandidateApplier() {}

  /** Ergebnis: der geänderte Zieleintrag und ob durch den Vorschlag ein mehrstufiger Ablauf nötig wurde. */
  public record Applied(TargetSpec target, boolean advancedNeeded) {}

  /**
   * Markiert den Vorschlag passend zu seiner Art als Ergebnishalter.
   *
   * @param target den bestehenden, gültigen Zieleintrag
   * @param candidate der gewählte Vorschlag
   * @return der geänderte Zieleintrag mit der Information, ob der mehrstufige Ablauf nötig wurde
   * @throws IllegalArgumentException wenn die Voraussetzungen nicht erfüllt sind
   */
  public static Applied apply(TargetSpec target, ResponseAnalysis.Candidate candidate) {
    // Every later branch needs a step to carry the holder, and multiStep reads the first step, so
    // an empty step list is rejected before anything else.
    if (target.stepsOrEmpty().isEmpty()) {
      throw new IllegalArgumentException(Texts.get("vorschlag.ohne.schritt"));
    }
    // A missing path becomes empty, so strip and equalsIgnoreCase below never see null; "antwort"
    // ignores the path.
    String path = candidate.path() == null ? "" : candidate.path().strip();

    return switch (candidate.kind()) {
      case "antwort" -> single(target, new ExtractSpec(true, null, null, null, null), null);
      // The path names the part. With JSON attachments, one extra attachment spec for
      // application/json is added, ending in ".vermerk.json".
      case "teil" -> single(
          target,
          new ExtractSpec(null, path, null, null, null),
          candidate.jsonAttachments()
              ? List.of(new ExtractSpec(null, "application/json", null, null, ".vermerk.json"))
              : null);
      case "json" -> single(target, new ExtractSpec(null, null, null, path, null), null);
      case "xml", "mtom" -> single(target, new ExtractSpec(null, null, path, null, null), null);
      case "mehrstufig" -> {
        // Ein mehrstufiger Ablauf ersetzt nur einen einstufigen Ziel­eintrag sinnvoll.
        if (target.stepsOrEmpty().size() > 1) {
          throw new IllegalArgumentException(Texts.get("vorschlag.mehrstufig.mehrere"));
        }
        yield new Applied(multiStep(target, path), true);
      }
      // Unknown kinds fail instead of returning the target unchanged.
      default -> throw new IllegalArgumentException(
          Texts.get("vorschlag.unbekannt", candidate.kind()));
    };
  }

  /** Einstufiger Ergebniseintrag: genau ein Schritt trägt den Halter, alle übrigen verlieren ihren. */
  private static Applied single(
      TargetSpec target, ExtractSpec result, List<ExtractSpec> attachments) {
    // Works on a copy, so the incoming target's list is never written to.
    List<StepSpec> steps = new ArrayList<>(target.stepsOrEmpty());
    int index = resultIndex(steps);
    // Every step is rebuilt, and the others lose result and attachments, so at most one holder
    // remains. Stored values are kept.
    for (int i = 0; i < steps.size(); i++) {
      StepSpec s = steps.get(i);
      boolean chosen = i == index;
      steps.set(
          i,
          withResult(s, chosen ? result : null, chosen ? attachments : null, s.values()));
    }
    return new Applied(withSteps(target, steps), false);
  }

  /** Bestimmt den Schritt, der die Antwort trägt: ein vorhandener Halter, sonst der letzte. */
  private static int resultIndex(List<StepSpec> steps) {
    // The first existing holder wins, so applying again targets the same step.
    for (int i = 0; i < steps.size(); i++) {
      if (steps.get(i).result() != null) {
        return i;
      }
    }
    // Kein Halter: der letzte Schritt, der nicht immer ausgeführt wird.
    for (int i = steps.size() - 1; i >= 0; i--) {
      if (!steps.get(i).alwaysOrDefault()) {
        return i;
      }
    }
    // This is reached when every step is always run. It cannot be -1 here because apply rejects an
    // empty list.
    return steps.size() - 1;
  }

  /**
   * Baut den mehrstufigen Ablauf: der erste Schritt reicht ein und hält eine Kennung fest,
   * Abfrage und Abholung kommen aus der Vorlage; deren Ort leitet sich aus der Kennung ab.
   */
  private static TargetSpec multiStep(TargetSpec target, String path) {
    // Only template steps 1 and 2 are used, so the template needs at least three steps or get
    // throws. The target's own first step replaces template step 0.
    List<StepSpec> template = TargetTemplates.load("asynchron").stepsOrEmpty();
    StepSpec first = target.stepsOrEmpty().getFirst();

    // "Location" in any case means the id itself is the address to poll, not a segment below the
    // submit path.
    boolean location = path.equalsIgnoreCase("Location");
    ValueSpec id = location
        ? new ValueSpec("id", null, null, "Location")
        : new ValueSpec("id", path, null, null);
    // Example: a first URL "/jobs/?x=1" gives "/jobs/{{wert.id}}", and fetching then goes to
    // "/jobs/{{wert.id}}/result".
    String base = location ? "{{wert.id}}" : pathOnly(first.url()) + "/{{wert.id}}";

    // Einreichung: der bekannte Einreichungsweg bleibt, hält eine Kennung fest.
    StepSpec send = renamed(withResult(first, null, null, List.of(id)), "senden", first.url());
    // Abfrage: aus der Vorlage, auf den Ort der Kennung gesetzt.
    StepSpec poll = renamed(template.get(1), "abfragen", base);
    // Abholung: nimmt die ganze Antwort, unter dem Unter-Pfad /result.
    StepSpec fetch = renamed(
        withResult(
            template.get(2),
            new ExtractSpec(true, null, null, null, null),
            null,
            template.get(2).values()),
        "abholen",
        base + "/result");

    return withSteps(target, List.of(send, poll, fetch));
  }

  /** Der Weg ohne Anfrage- und Sprungteil und ohne Schrägstrich am Ende. */
  private static String pathOnly(String url) {
    String u = url == null ? "" : url.strip();
    // Cuts at whichever of '?' and '#' comes first. Example: "/a/b/?q=1#f" becomes "/a/b". Only
    // one trailing slash is removed.
    int cut = u.indexOf('?');
    int hash = u.indexOf('#');
    if (hash >= 0 && (cut < 0 || hash < cut)) cut = hash;
    if (cut >= 0) u = u.substring(0, cut);
    return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
  }

  private static StepSpec withResult(
      StepSpec s, ExtractSpec result, List<ExtractSpec> attachments, List<ValueSpec> values) {
    // Arguments follow the StepSpec component order. Only values, result and attachments are
    // replaced, and everything else is copied.
    return new StepSpec(
        s.name(), s.method(), s.url(), s.contentType(), s.headers(), s.body(), s.multipart(),
        s.expected(), values, result, attachments, s.error(), s.poll(), s.always(), s.auth(),
        s.timeout());
  }

  private static StepSpec renamed(StepSpec s, String name, String url) {
    return new StepSpec(
        name, s.method(), url, s.contentType(), s.headers(), s.body(), s.multipart(),
        s.expected(), s.values(), s.result(), s.attachments(), s.error(), s.poll(), s.always(),
        s.auth(), s.timeout());
  }

  private static TargetSpec withSteps(TargetSpec t, List<StepSpec> steps) {
    // List.copyOf gives an unmodifiable list and rejects null elements.
    return new TargetSpec(
        t.format(), t.name(), t.description(), t.base(), t.variables(), t.auth(), t.timeout(),
        t.retry(), t.caFile(), t.proxy(), List.copyOf(steps), t.template(), t.versionSource(),
        t.variablesByType());
  }
}
