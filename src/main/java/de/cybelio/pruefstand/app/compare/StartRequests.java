/*
 * Turns a start request into a ComparisonSpec. Each requested source is resolved against the
 * workspace as either a stored run or a folder, and problems are recorded under field names such
 * as "quellen[2]". They are thrown together as Findings.Rejected only after every source has been
 * checked. The optional parameters block then supplies tolerances, target level, flags and optics,
 * with defaults for absent values, and the finished spec passes InputCheck field checks before it
 * is returned.
 */
package de.cybelio.pruefstand.app.compare;

import de.cybelio.pruefstand.app.api.ApiTexts;
import de.cybelio.pruefstand.app.api.Findings;
import de.cybelio.pruefstand.compare.ComparisonSpec;
import de.cybelio.pruefstand.compare.SourceSpec;
import de.cybelio.pruefstand.compare.Tolerances;
import de.cybelio.pruefstand.compare.input.InputCheck;
import de.cybelio.pruefstand.compare.model.OpticsParameters;
import de.cybelio.pruefstand.workspace.history.RunHistory;
import de.cybelio.pruefstand.workspace.history.RunSummary;
import de.cybelio.pruefstand.workspace.layout.Workspace;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Vom Antrag zur fachlichen {@link ComparisonSpec}.
 *
 * <p>Löst Lauf- und Ordnerquellen auf und korrigiert sonst nichts. Fehlerhafte Quellen werden
 * gesammelt und gemeinsam zurückgewiesen.</p>
 */
final class StartRequests {

  private StartRequests() {
  }

  /**
   * Löst den Antrag auf; {@link Findings.Rejected}, sobald eine Angabe nicht passt.
   *
   * @param workspace Arbeitsbereich, gegen den Quellenläufe und Ordner aufgelöst werden
   */
  static ComparisonSpec toSpec(ComparisonDtos.StartRequest request, Workspace workspace) {
    List<Findings.Entry> findings = new ArrayList<>();
    List<SourceSpec> sources = new ArrayList<>();
    List<ComparisonDtos.SourceRequest> requested =
        request.sources() == null ? List.of() : request.sources();
    // The loop index names the field, so a fault in the first source is reported under
    // "quellen[0]".
    for (int i = 0; i < requested.size(); i++) {
      sources.add(resolve(requested.get(i), workspace, "quellen[" + i + "]", findings));
    }
    // Erst wenn alle Quellen geprüft sind, werden die Befunde gemeinsam gemeldet.
    if (!findings.isEmpty()) {
      throw new Findings.Rejected(findings);
    }

    ComparisonDtos.ParametersRequest p = request.parameters();
    // A missing reference becomes -1. Without a parameters block or value, pdfua falls back to
    // false and text excerpts to true.
    ComparisonSpec spec = new ComparisonSpec(
        request.label(), sources,
        request.reference() == null ? -1 : request.reference(),
        tolerances(p), level(p),
        flag(p == null ? null : p.pdfua(), false),
        flag(p == null ? null : p.textExcerpts(), true),
        optics(p));
    // Field checks run only once all sources resolved, so a request can be rejected first for
    // sources and then again for fields.
    check(spec);
    return spec;
  }

  /**
   * Prüft die Felder des gebauten Auftrags und weist ihn bei Befunden zurück.
   */
  static void check(ComparisonSpec spec) {
    List<InputCheck.Finding> found = InputCheck.checkFields(spec);
    if (!found.isEmpty()) {
      throw new Findings.Rejected(
          found.stream().map(f -> new Findings.Entry(f.field(), f.message())).toList());
    }
  }

  private static SourceSpec resolve(ComparisonDtos.SourceRequest source, Workspace workspace,
      String field, List<Findings.Entry> findings) {
    boolean hasRun = source != null && source.run() != null && !source.run().isBlank();
    boolean hasFolder = source != null && source.folder() != null && !source.folder().isBlank();
    // Equal flags mean either both or neither is given; a null source and blank strings count as
    // absent. With run and folder both set, the "beides" text is used.
    if (hasRun == hasFolder) {
      findings.add(new Findings.Entry(field,
          ApiTexts.get(hasRun ? "abgleich.quelle.beides" : "abgleich.quelle.leer")));
      // Platzhalter, damit die übrigen Quellen noch geprüft werden können.
      return new SourceSpec(workspace.root(), false);
    }
    if (hasRun) {
      String id = source.run().strip();
      // The stripped id is looked up; an unknown run still yields a placeholder so the remaining
      // sources are checked.
      Optional<RunSummary> run = new RunHistory(workspace).find(id);
      if (run.isEmpty()) {
        findings.add(new Findings.Entry(field, ApiTexts.get("abgleich.quelle.lauf.fehlt", id)));
        return new SourceSpec(workspace.root(), true);
      }
      return new SourceSpec(run.get().directory(), true);
    }
    String text = source.folder().strip();
    try {
      // Relative Angaben gelten gegenüber dem Arbeitsbereich.
      Path path = workspace.root().resolve(Path.of(text)).normalize();
      // An absolute folder replaces the root in resolve, and normalize collapses "." and ".."
      // segments. A missing directory is recorded, but its path is still returned.
      if (!Files.isDirectory(path)) {
        findings.add(new Findings.Entry(field, ApiTexts.get("abgleich.quelle.ordner.fehlt", text)));
      }
      // Only an explicit true enables subfolders; null means false.
      return new SourceSpec(path, Boolean.TRUE.equals(source.subfolders()));
    } catch (InvalidPathException e) {
      findings.add(new Findings.Entry(field, ApiTexts.get("abgleich.quelle.pfad.ungueltig", text)));
      return new SourceSpec(workspace.root(), false);
    }
  }

  /** Schwellwerte; je fehlendem Wert gilt die Voreinstellung. */
  private static Tolerances tolerances(ComparisonDtos.ParametersRequest p) {
    return p == null
        ? Tolerances.defaults()
        : Tolerances.withDefaults(p.toleranceSize(), p.toleranceResolution(), p.toleranceText());
  }

  private static String level(ComparisonDtos.ParametersRequest p) {
    // A blank or absent level becomes null; otherwise surrounding whitespace is removed.
    return p == null || p.targetLevel() == null || p.targetLevel().isBlank()
        ? null : p.targetLevel().strip();
  }

  /** Optik aus, heißt: gar kein {@link OpticsParameters}. */
  private static OpticsParameters optics(ComparisonDtos.ParametersRequest p) {
    // Only an explicit false disables optics; null keeps them on, using defaults when no settings
    // are given.
    if (p != null && Boolean.FALSE.equals(p.optics())) {
      return null;
    }
    ComparisonDtos.OpticsRequest o = p == null ? null : p.opticsSettings();
    return o == null
        ? OpticsParameters.defaults()
        : OpticsParameters.withDefaults(o.pages(), o.dpi(), o.colorDistance(),
            o.thresholdPercent(), o.maxFiles());
  }

  private static boolean flag(Boolean value, boolean fallback) {
    return value == null ? fallback : value;
  }
}
