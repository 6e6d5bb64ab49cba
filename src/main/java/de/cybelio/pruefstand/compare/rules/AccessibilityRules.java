/*
 * Compares the accessibility properties of two PDF analyses and appends one ACCESSIBILITY
 * difference per changed property to the caller's list. apply checks tagging and language itself,
 * passes the titles to title, and lets pdfua read the PDF/UA validation results. Findings are
 * added in that order. Blank strings are turned into null before comparing, so a blank value and a
 * missing one count as the same.
 */
package de.cybelio.pruefstand.compare.rules;

import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.analysis.pdf.PdfMetrics;
import de.cybelio.pruefstand.analysis.verapdf.ValidationResult;
import de.cybelio.pruefstand.compare.text.Texts;

import java.util.List;
import java.util.Objects;

/** Barrierefreiheit: Tagging, Sprache, Titel und PDF/UA-Konformität. */
final class AccessibilityRules {

  private AccessibilityRules() {}

  static void apply(FileMetrics ref, FileMetrics cmp, boolean excerpts, List<Difference> out) {
    PdfMetrics rref = ref.pdfMetrics();
    PdfMetrics rcmp = cmp.pdfMetrics();
    // Tagging is compared only when both sides report it; an unknown value on either side yields
    // no finding.
    if (rref.tagged() != null && rcmp.tagged() != null && !rref.tagged().equals(rcmp.tagged())) {
      out.add(accessibility(
          Texts.get("art.tagged"),
          Texts.get("bf.tagged", yesNo(rref.tagged()), yesNo(rcmp.tagged()))));
    }
    String refLanguage = blankToNull(rref.language());
    String cmpLanguage = blankToNull(rcmp.language());
    // Unlike tagging, a language present on only one side is reported, and the missing side is
    // shown as the "none" text.
    if (!Objects.equals(refLanguage, cmpLanguage)) {
      out.add(accessibility(
          Texts.get("art.sprache"),
          Texts.get("bf.sprache", orNone(refLanguage), orNone(cmpLanguage))));
    }
    title(blankToNull(rref.title()), blankToNull(rcmp.title()), excerpts, out);
    pdfua(ref, cmp, out);
  }

  private static void title(String ref, String cmp, boolean excerpts, List<Difference> out) {
    if (Objects.equals(ref, cmp)) {
      return;
    }
    String text;
    // With both titles present, the titles themselves are quoted only when excerpts is set;
    // otherwise a generic "changed" message is used. With exactly one title present, it is
    // reported as added or removed.
    if (ref != null && cmp != null) {
      text =
          excerpts
              ? Texts.get("bf.titel", ref, cmp)
              : Texts.get("bf.titel.geaendert");
    } else {
      text = Texts.get(cmp != null ? "kons.merkmal.neu" : "kons.merkmal.weg", Texts.get("art.titel"));
    }
    out.add(accessibility(Texts.get("art.titel"), text));
  }

  private static void pdfua(FileMetrics ref, FileMetrics cmp, List<Difference> out) {
    ValidationResult refUa =
        ref.validations() == null ? null : ref.validations().pdfua();
    ValidationResult cmpUa =
        cmp.validations() == null ? null : cmp.validations().pdfua();
    // No finding unless both validations exist and both carry a compliance verdict, and the two
    // verdicts differ.
    if (refUa == null
        || cmpUa == null
        || refUa.compliant() == null
        || cmpUa.compliant() == null
        || refUa.compliant().equals(cmpUa.compliant())) {
      return;
    }
    out.add(accessibility(
        Texts.get("art.pdfua"),
        Texts.get("bf.pdfua", conformity(refUa.compliant()), conformity(cmpUa.compliant()))));
  }

  private static Difference accessibility(String key, String text) {
    return new Difference(Category.ACCESSIBILITY, key, text);
  }

  private static String yesNo(boolean value) {
    return Texts.get(value ? "wert.ja" : "wert.nein");
  }

  private static String conformity(boolean value) {
    return Texts.get(value ? "wert.konform" : "wert.nicht.konform");
  }

  private static String blankToNull(String value) {
    // Strips the value, so " Report " and "Report" compare equal.
    return value == null || value.isBlank() ? null : value.strip();
  }

  private static String orNone(String value) {
    return value == null ? Texts.get("wert.keine") : value;
  }
}
