/*
 * Rules over list-valued PdfMetrics. quality compares page formats, compression, colour spaces and
 * font names; outputIntents is called from the conformance rules. Apart from page formats, lists
 * are compared as sets, so order and duplicates do not count.
 */
package de.cybelio.pruefstand.compare.rules;

import de.cybelio.pruefstand.analysis.pdf.PdfMetrics;
import de.cybelio.pruefstand.compare.text.Texts;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Mengenregeln aus Seitenformaten, Kompression, Farbräumen, Output-Intents und Schriften. */
final class SetRules {

  private SetRules() {}

  static void quality(PdfMetrics ref, PdfMetrics cmp, List<Difference> out) {
    // Page formats are compared as lists, so a reordered or repeated format counts as a change.
    if (ref.pageFormats() != null && cmp.pageFormats() != null
        && !ref.pageFormats().equals(cmp.pageFormats())) {
      out.add(Difference.ofText(Category.QUALITY,
          Texts.get("regel.seitenformate", Fmt.sequence(ref.pageFormats(), none()),
              Fmt.sequence(cmp.pageFormats(), none()))));
    }
    sets(ref.compression(), cmp.compression(), "regel.kompression", Category.QUALITY, out);
    sets(ref.colorSpaces(), cmp.colorSpaces(), "regel.farbraeume", Category.QUALITY, out);
    fonts(ref.fonts(), cmp.fonts(), out);
  }

  /** Output-Intents, als Mengen verglichen. */
  static void outputIntents(PdfMetrics ref, PdfMetrics cmp, List<Difference> out) {
    if (ref.outputIntents() == null || cmp.outputIntents() == null
        || Set.copyOf(ref.outputIntents()).equals(Set.copyOf(cmp.outputIntents()))) {
      return;
    }
    out.add(new Difference(Category.CONFORMANCE,
        Texts.get("art.outputintent"),
        Texts.get("kons.outputintent", Fmt.set(ref.outputIntents(), none()),
            Fmt.set(cmp.outputIntents(), none()))));
  }

  private static void sets(List<String> ref, List<String> cmp, String keyBase, Category category,
      List<Difference> out) {
    // Example: [Flate, DCT] and [DCT, Flate, Flate] give the same set and no finding.
    if (ref == null || cmp == null || Set.copyOf(ref).equals(Set.copyOf(cmp))) {
      return;
    }
    out.add(Difference.ofText(category, Texts.get(keyBase,
        Fmt.set(ref, none()), Fmt.set(cmp, none()))));
  }

  private static void fonts(List<String> ref, List<String> cmp, List<Difference> out) {
    if (ref == null || cmp == null) {
      return;
    }
    // Fonts found only in the reference are reported as missing, then fonts found only in the
    // comparison as new, each group sorted by name.
    for (String font : only(ref, cmp)) {
      out.add(Difference.ofText(Category.QUALITY, Texts.get("regel.schrift.fehlt", font)));
    }
    for (String font : only(cmp, ref)) {
      out.add(Difference.ofText(Category.QUALITY, Texts.get("regel.schrift.neu", font)));
    }
  }

  /**
   * Returns left minus right as a new sorted set; neither input list is changed.
   */
  static Set<String> only(List<String> left, List<String> right) {
    Set<String> result = new TreeSet<>(left);
    result.removeAll(new HashSet<>(right));
    return result;
  }

  private static String none() {
    return Texts.get("wert.keine");
  }
}
