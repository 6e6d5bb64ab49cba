package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.pdf.PdfColor;
import de.cybelio.pruefstand.report.pdf.PdfFonts;

/// Textstil: Face, Größe, Farbe, Zeilenhöhe und Laufweite als ein Wert, weil Messen und Setzen beide
/// davon abhängen.
///
/// Maße werden in mm angegeben und über [#mm] in Punkt umgerechnet.
record Style(PdfFonts.Face face, float size, PdfColor color, float leading, float tracking) {

  /// Ein Millimeter in Punkt.
  static final float MM = (float) (72 / 25.4);

  /// Maß in Millimetern als Punkt.
  static float mm(double millimeters) {
    // Example: mm(16) = 16 × 72/25.4 ≈ 45.35 pt.
    return (float) (millimeters * MM);
  }

  static final PdfColor FG = PdfColor.FG;

  static final PdfColor MUTED = PdfColor.MUTED;

  static final PdfColor LINE = PdfColor.LINE;

  static final PdfColor CTL = PdfColor.hex("#8E8E93");

  static final PdfColor TRACK = PdfColor.hex("#E5E5EA");

  /// Markenfarbe.
  static final PdfColor INK = PdfColor.INK;

  /// Aufgehellte Markenfarbe.
  static final PdfColor INK_LIGHT = PdfColor.hex("#9AA4E0");

  /// Stempelfarbe, etwa für die Glyphe im Hinweiskasten.
  static final PdfColor STAMP = PdfColor.STAMP;

  /// Tönung des Hinweiskastens.
  static final PdfColor STAMP_TINT = PdfColor.hex("#ECEAF8");

  /// Signalfarbe für Abweichungen.
  static final PdfColor SIG = PdfColor.SIG;

  static final Style BODY = of(PdfFonts.Face.REGULAR, 8.5f, FG);

  static final Style BODY_MUTED = of(PdfFonts.Face.REGULAR, 8.5f, MUTED);

  static final Style SMALL = of(PdfFonts.Face.REGULAR, 7.5f, MUTED);

  static final Style TINY = of(PdfFonts.Face.REGULAR, 7.0f, MUTED);

  static final Style MONO = of(PdfFonts.Face.MONO, 7.6f, FG);

  static final Style HEAD = of(PdfFonts.Face.MEDIUM, 7.5f, MUTED).leading(1.25f);

  static final Style CAPS = of(PdfFonts.Face.SEMIBOLD, 7.0f, MUTED).tracked(0.05f);

  static Style of(PdfFonts.Face face, float size, PdfColor color) {
    // Default leading is 1.32 with no tracking; for BODY that gives 8.5 × 1.32 = 11.22 pt line
    // height.
    return new Style(face, size, color, 1.32f, 0);
  }

  /**
   * Each modifier returns a new Style, so the shared constants are never altered.
   */
  Style leading(float factor) {
    return new Style(face, size, color, factor, tracking);
  }

  Style color(PdfColor color) {
    return new Style(face, size, color, leading, tracking);
  }

  /**
   * Tracking stays in points and is not rescaled. Call tracked() after size() to keep it relative
   * to the new size.
   */
  Style size(float size) {
    return new Style(face, size, color, leading, tracking);
  }

  Style face(PdfFonts.Face face) {
    return new Style(face, size, color, leading, tracking);
  }

  /// Laufweite als Bruchteil der eigenen Schriftgröße (em), in Punkt gespeichert.
  Style tracked(float em) {
    // Uses the current size; for CAPS that is 0.05 × 7 = 0.35 pt.
    return new Style(face, size, color, leading, em * size);
  }

  float lineHeight() {
    // Line height in points, e.g. HEAD: 7.5 × 1.25 = 9.375 pt.
    return size * leading;
  }

}
