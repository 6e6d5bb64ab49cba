/*
 * Compares the conformance properties of two file analyses and appends CONFORMANCE differences to
 * a shared list. apply fixes the order of the checks: claimed PDF/A part, achieved level, output
 * intents (via SetRules), PDF version, font embedding, violated validation rules, missed target
 * level, then the on/off features. Each check stays silent when either side lacks its value, so
 * only measured differences are reported. The achieved level is the exception, because a missing
 * level is mapped to a value.
 */
package de.cybelio.pruefstand.compare.rules;

import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.analysis.pdf.PdfMetrics;
import de.cybelio.pruefstand.analysis.verapdf.RuleViolation;
import de.cybelio.pruefstand.analysis.verapdf.ValidationResult;
import de.cybelio.pruefstand.compare.text.Texts;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/** Konformität: PDF/A-Merkmale, Validierungsregeln, Soll-Stufe und weitere Merkmale. */
final class ConformanceRules {

  private ConformanceRules() {}

  static void apply(FileMetrics ref, FileMetrics cmp, List<Difference> out) {
    PdfMetrics rref = ref.pdfMetrics();
    PdfMetrics rcmp = cmp.pdfMetrics();
    text(rref.pdfaClaimed(), rcmp.pdfaClaimed(), "pdfa", out);
    text(achieved(ref), achieved(cmp), "stufe", out);
    SetRules.outputIntents(rref, rcmp, out);
    text(rref.pdfVersion(), rcmp.pdfVersion(), "version", out);
    embedding(rref, rcmp, out);
    violatedRules(ref, cmp, out);
    targetMissed(ref, cmp, out);
    feature(rref.xmp(), rcmp.xmp(), "xmp", out);
    feature(rref.encrypted(), rcmp.encrypted(), "verschluesselung", out);
    feature(rref.transparency(), rcmp.transparency(), "transparenz", out);
    feature(rref.javascript(), rcmp.javascript(), "javascript", out);
    feature(positive(rref.embeddedFiles()), positive(rcmp.embeddedFiles()), "dateien", out);
  }

  /**
   * A missing achieved level becomes the literal "keine", so a file that lost its level is
   * reported against one that still has it instead of being skipped.
   */
  private static String achieved(FileMetrics metrics) {
    return metrics.pdfaAchieved() == null ? "keine" : metrics.pdfaAchieved();
  }

  /**
   * Both null counts as equal and reports nothing; a single null is shown as the "none" text via
   * orNone. Message keys are built from kind, so "pdfa" uses art.pdfa and kons.pdfa.
   */
  private static void text(String ref, String cmp, String kind, List<Difference> out) {
    if (Objects.equals(ref, cmp)) {
      return;
    }
    out.add(new Difference(
        Category.CONFORMANCE,
        Texts.get("art." + kind),
        Texts.get("kons." + kind, orNone(ref), orNone(cmp))));
  }

  private static String orNone(String value) {
    return value == null || value.isBlank() ? Texts.get("wert.keine") : value;
  }

  private static Boolean positive(Integer count) {
    // Turns a count into a yes/no feature: 0 gives false, 3 gives true, and null stays unknown.
    return count == null ? null : count > 0;
  }

  private static void feature(Boolean ref, Boolean cmp, String kind, List<Difference> out) {
    // A true cmp means the feature appeared, a false cmp that it disappeared.
    if (ref == null || cmp == null || ref.equals(cmp)) {
      return;
    }
    String name = Texts.get("art." + kind);
    out.add(new Difference(
        Category.CONFORMANCE,
        name,
        Texts.get(cmp ? "kons.merkmal.neu" : "kons.merkmal.weg", name)));
  }

  private static void embedding(PdfMetrics ref, PdfMetrics cmp, List<Difference> out) {
    if (ref.fonts() == null
        || cmp.fonts() == null
        || ref.fontsNotEmbedded() == null
        || cmp.fontsNotEmbedded() == null) {
      return;
    }
    // Only fonts present in both files are checked here, in sorted order; fonts that appear or
    // vanish are reported by SetRules.fonts instead.
    Set<String> both = new TreeSet<>(ref.fonts());
    both.retainAll(new HashSet<>(cmp.fonts()));
    for (String name : both) {
      boolean before = ref.fontsNotEmbedded().contains(name);
      boolean after = cmp.fontsNotEmbedded().contains(name);
      // A font going from not embedded to embedded gives one message and the reverse another;
      // unchanged embedding reports nothing.
      if (before && !after) {
        out.add(Difference.ofText(Category.CONFORMANCE, Texts.get("kons.schrift.eingebettet", name)));
      } else if (!before && after) {
        out.add(Difference.ofText(Category.CONFORMANCE, Texts.get("kons.schrift.nicht.eingebettet", name)));
      }
    }
  }

  private static void violatedRules(FileMetrics ref, FileMetrics cmp, List<Difference> out) {
    ValidationResult refClaimed =
        ref.validations() == null ? null : ref.validations().claimed();
    ValidationResult cmpClaimed =
        cmp.validations() == null ? null : cmp.validations().claimed();
    // The rule comparison needs both validations against the claimed level to have run and to
    // carry a verdict.
    if (!ran(refClaimed) || !ran(cmpClaimed)) {
      return; // kein Beleg ⇒ keine Aussage
    }
    Set<String> before = ids(refClaimed);
    Set<String> after = ids(cmpClaimed);
    // Newly violated rules are listed first, then rules no longer violated, each group sorted by
    // id.
    for (String id : new TreeSet<>(after)) {
      if (!before.contains(id)) {
        out.add(Difference.ofText(Category.CONFORMANCE, Texts.get("kons.regel.neu", id)));
      }
    }
    for (String id : new TreeSet<>(before)) {
      if (!after.contains(id)) {
        out.add(Difference.ofText(Category.CONFORMANCE, Texts.get("kons.regel.weg", id)));
      }
    }
  }

  private static void targetMissed(FileMetrics ref, FileMetrics cmp, List<Difference> out) {
    ValidationResult refTarget =
        ref.validations() == null ? null : ref.validations().target();
    ValidationResult cmpTarget =
        cmp.validations() == null ? null : cmp.validations().target();
    if (!ran(refTarget) || !ran(cmpTarget)) {
      return; // kein Beleg ⇒ keine Aussage
    }
    // Only a regression is reported, where the reference meets the target and the comparison does
    // not; an improvement yields nothing. compliant() cannot be null here because ran already
    // checked it.
    if (refTarget.compliant() && !cmpTarget.compliant()) {
      out.add(new Difference(
          Category.CONFORMANCE,
          Texts.get("art.soll"),
          Texts.get("kons.soll", cmpTarget.level())));
    }
  }

  private static boolean ran(ValidationResult result) {
    return result != null && result.compliant() != null;
  }

  private static Set<String> ids(ValidationResult result) {
    Set<String> ids = new HashSet<>();
    for (RuleViolation rule : result.rules()) {
      // An id joins clause and test number, so clause "6.1" with test 2 gives "6.1-2"; repeated
      // violations of the same test collapse into one entry in the set.
      ids.add(rule.clause() + "-" + rule.testNumber());
    }
    return ids;
  }
}
