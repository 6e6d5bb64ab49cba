/*
 * Numeric rules for size and quality. size checks the file size; quality checks image data volume,
 * several counts, minimum resolution and minimum colour depth, appending SIZE or QUALITY
 * differences. Byte volumes go through sizeRule, which combines an optional absolute floor with a
 * percentage tolerance. Counts are reported on any change, resolution only beyond its tolerance. A
 * rule is skipped when its value is missing on either side.
 */
package de.cybelio.pruefstand.compare.rules;

import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.analysis.pdf.PdfMetrics;
import de.cybelio.pruefstand.compare.Tolerances;
import de.cybelio.pruefstand.compare.model.Percent;
import de.cybelio.pruefstand.compare.text.Texts;

import java.util.List;

/** Zahlenregeln für Größe und Qualität. */
final class NumberRules {

  /** Mindestdifferenz der Bilddaten in Bytes, bis zu der keine Änderung gemeldet wird. */
  static final long IMAGE_DATA_MIN_BYTES = 10_240L;

  private NumberRules() {}

  /** Dateigröße, ohne Mindestdifferenz. */
  static void size(FileMetrics ref, FileMetrics cmp, Tolerances t, List<Difference> out) {
    if (ref.size() == null || cmp.size() == null) {
      return;
    }
    // A floor of 0 turns the absolute check off, so any file size change beyond the percentage
    // tolerance is reported.
    sizeRule(
        ref.size(), cmp.size(), t.size(), 0, "dateigroesse", "regel.groesse", Category.SIZE, out);
  }

  /** Qualitätsregeln; verglichen wird nur, wo beide Seiten einen Wert haben. */
  static void quality(
      PdfMetrics ref, PdfMetrics cmp, Tolerances t, List<Difference> out) {
    if (ref.imageDataBytes() != null && cmp.imageDataBytes() != null) {
      sizeRule(
          ref.imageDataBytes(),
          cmp.imageDataBytes(),
          t.size(),
          IMAGE_DATA_MIN_BYTES,
          "bilddaten",
          "regel.bilddaten",
          Category.SIZE,
          out);
    }
    counted(ref.pages(), cmp.pages(), "seitenzahl", out);
    counted(ref.images(), cmp.images(), "bildanzahl", out);
    resolution(ref.resolutionMinDpi(), cmp.resolutionMinDpi(), t.resolution(), out);
    colorDepth(ref.colorDepthMin(), cmp.colorDepthMin(), out);
    counted(ref.bookmarks(), cmp.bookmarks(), "lesezeichen", out);
    counted(ref.links(), cmp.links(), "links", out);
    counted(ref.formFields(), cmp.formFields(), "formularfelder", out);
  }

  private static void sizeRule(
      long ref,
      long cmp,
      int tolerance,
      long minAbsoluteBytes,
      String kind,
      String base,
      Category category,
      List<Difference> out) {
    if (ref == cmp) {
      return;
    }
    // The floor applies only when it is positive. Example: image data of 100,000 vs 108,000 bytes
    // differs by 8,000, which is at most 10,240, so nothing is reported however large the
    // percentage.
    if (Math.abs(cmp - ref) <= minAbsoluteBytes && minAbsoluteBytes > 0) {
      return; // Differenz nicht über der Mindestmenge ⇒ kein Befund
    }
    String subject = Texts.get("art." + kind);
    // A zero reference has no percentage, so any change from 0 is reported with the variant text
    // that shows no share, regardless of tolerance.
    if (ref == 0) {
      out.add(new Difference(
          category, subject, Texts.get(base + ".ohne.anteil", Fmt.kb(ref), Fmt.kb(cmp))));
      return;
    }
    // Example: 1,000 to 1,150 bytes gives +15 %, which is reported with tolerance 10 but not with
    // 20. The threshold test uses this value, while the percentage shown comes from
    // Percent.change.
    double change = (cmp - ref) * 100.0 / ref;
    if (Math.abs(change) > tolerance) {
      out.add(new Difference(
          category,
          subject,
          Texts.get(
              base,
              Fmt.kb(ref),
              Fmt.kb(cmp),
              Fmt.signedPercent(Percent.change(cmp, ref).doubleValue()))));
    }
  }

  private static void counted(Integer ref, Integer cmp, String kind, List<Difference> out) {
    // Counts have no tolerance: 12 vs 13 pages is reported.
    if (ref == null || cmp == null || ref.equals(cmp)) {
      return;
    }
    out.add(new Difference(
        Category.QUALITY,
        Texts.get("art." + kind),
        Texts.get("regel." + kind, Fmt.count(ref), Fmt.count(cmp))));
  }

  private static void resolution(
      Double ref, Double cmp, int tolerance, List<Difference> out) {
    // Non-positive resolutions are treated as not measured. Example: 300 to 240 dpi is -20 %,
    // reported when the tolerance is below 20.
    if (ref == null || cmp == null || ref <= 0 || cmp <= 0) {
      return;
    }
    double change = (cmp - ref) * 100.0 / ref;
    if (Math.abs(change) > tolerance) {
      out.add(new Difference(
          Category.QUALITY,
          Texts.get("art.aufloesung"),
          Texts.get(
              "regel.aufloesung",
              Fmt.decimal(ref),
              Fmt.decimal(cmp),
              Fmt.signedPercent(change))));
    }
  }

  private static void colorDepth(Integer ref, Integer cmp, List<Difference> out) {
    if (ref == null || cmp == null || ref <= 0 || cmp <= 0 || ref.equals(cmp)) {
      return; // nur positive Farbtiefen werden verglichen
    }
    out.add(new Difference(
        Category.QUALITY,
        Texts.get("art.farbtiefe"),
        Texts.get("regel.farbtiefe", ref, cmp)));
  }

}
