/*
 * Entry point for comparing one pair of file analyses. compare decides the outcome in stages and,
 * when both sides are analysed PDFs, runs the size, quality, set, text, conformance and
 * accessibility rules in that order, all appending to one difference list. The list order
 * therefore mirrors the rule order, and the text comparison result travels alongside the
 * differences. textTooLong and failed build or adjust a PairComparison outside this flow.
 */
package de.cybelio.pruefstand.compare.rules;

import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.analysis.pdf.PdfMetrics;
import de.cybelio.pruefstand.analysis.pdf.text.TextExtractor;
import de.cybelio.pruefstand.compare.Tolerances;
import de.cybelio.pruefstand.compare.text.Texts;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Regelbaum: liefert für je zwei Dateien die Unterschiede in Kategorien.
 *
 * <p>Eine Regel wird ausgewertet, sobald ihre Messgröße in beiden Metriken vorliegt
 * ({@code != null}).
 */
public final class DifferenceRules {

  private DifferenceRules() {}

  /** Vergleicht Referenz- und Vergleichsdatei; gleiche Prüfsummen gelten als identisch. */
  public static PairComparison compare(
      FileMetrics ref,
      String refText,
      FileMetrics cmp,
      String cmpText,
      Tolerances tolerances,
      boolean excerpts) {
    // Equal checksums end the comparison early with no differences; a null reference checksum
    // never counts as identical.
    if (ref.sha256() != null && ref.sha256().equals(cmp.sha256())) {
      return PairComparison.identical();
    }
    List<Difference> out = new ArrayList<>();
    // Any extraction error makes the pair not evaluable, and when both sides failed, both errors
    // are listed.
    if (ref.error() != null || cmp.error() != null) {
      if (ref.error() != null) {
        out.add(reason("abbruch.referenz", ref.error()));
      }
      if (cmp.error() != null) {
        out.add(reason("abbruch.vergleich", cmp.error()));
      }
      return PairComparison.notEvaluable(out, null);
    }
    // A null pdf flag counts as not a PDF.
    boolean refPdf = Boolean.TRUE.equals(ref.pdf());
    boolean cmpPdf = Boolean.TRUE.equals(cmp.pdf());
    if (!refPdf || !cmpPdf) {
      out.add(notPdf(refPdf, cmpPdf));
      return PairComparison.compared(out, null);
    }
    PdfMetrics r = ref.pdfMetrics();
    PdfMetrics c = cmp.pdfMetrics();
    // Without PDF metrics on either side, the pair still counts as compared, with no differences
    // and no text result.
    if (r == null || c == null) {
      return PairComparison.compared(out, null);
    }
    NumberRules.size(ref, cmp, tolerances, out);
    NumberRules.quality(r, c, tolerances, out);
    SetRules.quality(r, c, out);
    TextResult text = text(refText, cmpText, tolerances, excerpts, out);
    ConformanceRules.apply(ref, cmp, out);
    AccessibilityRules.apply(ref, cmp, excerpts, out);
    return PairComparison.compared(out, text);
  }

  /** Ergänzt einen verglichenen Befund um den Hinweis auf zu langen Text; das Textergebnis entfällt. */
  public static PairComparison textTooLong(PairComparison comparison) {
    // Identical and not-evaluable results are returned unchanged.
    if (comparison.outcome() != PairComparison.Outcome.COMPARED) {
      return comparison;
    }
    List<Difference> out = new ArrayList<>(comparison.differences());
    out.add(new Difference(
        Category.QUALITY,
        Texts.get("art.text"),
        Texts.get("regel.text.zu.lang", Fmt.count(TextExtractor.MAX_CHARS))));
    return PairComparison.compared(out, null);
  }

  /** Ergebnis einer gescheiterten Metrikgewinnung einer Seite; {@code referenceSide} unterscheidet Seiten. */
  public static PairComparison failed(boolean referenceSide, String message) {
    Difference reason =
        reason(referenceSide ? "abbruch.referenz" : "abbruch.vergleich", message);
    return PairComparison.notEvaluable(List.of(reason), null);
  }

  private static Difference reason(String key, String detail) {
    return Difference.ofText(Category.CONFORMANCE, Texts.get(key, detail));
  }

  private static Difference notPdf(boolean refPdf, boolean cmpPdf) {
    // Two non-PDF files give a QUALITY note; when only one side is not a PDF, it is a CONFORMANCE
    // finding that names that side.
    if (!refPdf && !cmpPdf) {
      return Difference.ofText(Category.QUALITY, Texts.get("abbruch.beide.kein.pdf"));
    }
    return Difference.ofText(
        Category.CONFORMANCE,
        Texts.get(refPdf ? "abbruch.vergleich.kein.pdf" : "abbruch.referenz.kein.pdf"));
  }

  // ---- Text ----

  private static TextResult text(
      String ref, String cmp, Tolerances tolerances, boolean excerpts, List<Difference> out) {
    if (ref == null || cmp == null) {
      return null; // ein Text fehlt ⇒ Vergleich entfällt
    }
    boolean refEmpty = ref.isBlank();
    boolean cmpEmpty = cmp.isBlank();
    // When only one side has text, that single added/removed difference replaces whatever
    // difference the text comparison would produce, while its counts and samples are kept.
    if (refEmpty != cmpEmpty) {
      Difference one =
          Difference.ofText(
              Category.QUALITY, Texts.get(refEmpty ? "regel.text.neu" : "regel.text.weg"));
      out.add(one);
      TextResult counts = TextComparison.compare(ref, cmp, tolerances.text(), excerpts);
      return new TextResult(
          counts.missingPercent(),
          counts.newPercent(),
          counts.referenceWords(),
          counts.comparisonWords(),
          counts.missingCount(),
          counts.newCount(),
          counts.missingSamples(),
          counts.newSamples(),
          Optional.of(one));
    }
    // When both texts are present (or both blank), the comparison's own difference, if any, is
    // added to the list.
    TextResult result = TextComparison.compare(ref, cmp, tolerances.text(), excerpts);
    result.difference().ifPresent(out::add);
    return result;
  }

}
