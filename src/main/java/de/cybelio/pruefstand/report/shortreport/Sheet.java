package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.pdf.PdfColor;
import de.cybelio.pruefstand.report.pdf.PdfFonts;
import de.cybelio.pruefstand.report.pdf.TagNode;
import de.cybelio.pruefstand.report.pdf.TagType;
import de.cybelio.pruefstand.report.text.Texts;

import java.io.IOException;

/// Blattmaße, Fußzeile, Kurzkopfzeile und Hinweiskästen des Kurzberichts.
///
/// Die Kurzkopfzeile zeigt auf jeder Folgeseite das kleine Siegel, daneben den Markennamen mit Zusatz
/// und rechtsbündig die ID des Abgleichs.
///
/// Beide Hinweisarten — ungekastet und im getönten Kasten — tragen dieselbe Glyphe [Icon.INFO];
/// worum es geht, sagt nur ihr Text.
final class Sheet {

  private Sheet() {}

  /**
   * A4 width in points: 210 mm × 72/25.4 ≈ 595.28 pt.
   */
  static final float WIDTH = 595.2756f;

  /**
   * A4 height in points: 297 mm × 72/25.4 ≈ 841.89 pt.
   */
  static final float HEIGHT = 841.8898f;

  /// Außenrand links — 16 mm.
  static final float LEFT = Style.mm(16);

  /// Außenrand rechts.
  static final float RIGHT = WIDTH - Style.mm(16);

  /**
   * Width of the text block between the margins: 595.28 − 2 × 45.35 ≈ 504.57 pt.
   */
  static final float CONTENT = RIGHT - LEFT;

  /// Oberkante der Kurzkopfzeile.
  static final float TOP = Style.mm(15);

  private static final Style FOOT = Style.TINY;

  /**
   * Set so that the footer text ends 9 mm above the lower sheet edge. That text is drawn 1.8 mm
   * below the rule and is one TINY line high (7 × 1.32 = 9.24 pt).
   */
  static final float FOOT_RULE = HEIGHT - Style.mm(9) - Style.mm(1.8f) - FOOT.lineHeight();

  /// Unterkante des Satzraums, 4 mm oberhalb der Fußlinie.
  static final float BOTTOM = FOOT_RULE - Style.mm(4);

  /**
   * Edge length of the seal; the running-head texts are centred vertically on this height.
   */
  private static final float SEAL_SMALL = Style.mm(4.4);

  private static final Style RUNNING = Style.SMALL;

  private static final Style RUNNING_BRAND =
      Style.of(PdfFonts.Face.SEMIBOLD, 8, Style.FG);

  /// Oberkante des Fließraums auf den Folgeseiten, unter der Linie der Kurzkopfzeile.
  static final float FLOW_TOP = TOP + SEAL_SMALL + Style.mm(2) + Style.mm(0.25f);

  /// Die Fußzeile jeder Seite: Linie, darunter Version, ID und Seitenzahl.
  static void footer(Pen pen, String version, String id, int page, int pages)
      throws IOException {
    pen.rule(LEFT, RIGHT, FOOT_RULE, Style.mm(0.25), Style.LINE);
    pen.text(null, FOOT, LEFT, FOOT_RULE + Style.mm(1.8),
        Texts.get("kurz.fuss", version, id, page, pages));
  }

  /// Die kompakte Kopfzeile der Folgeseiten: Siegel und Marke links, Kopfzeilentext und ID
  /// rechtsbündig, darunter eine Linie.
  static void runningHead(Pen pen, String id)
      throws IOException {
    Brand.seal(pen, LEFT, TOP, SEAL_SMALL);
    // Centres the brand line vertically on the seal.
    float textTop = TOP + (SEAL_SMALL - RUNNING_BRAND.lineHeight()) / 2;
    /// Der Zusatz folgt dem Markennamen direkt, gedämpft und in mittlerer Stärke; beide teilen sich
    /// die linke Hälfte der Zeile.
    Line line = Line.of(new Line.Text(RUNNING_BRAND, Texts.get("kurz.marke") + " "),
        new Line.Text(RUNNING_BRAND.face(PdfFonts.Face.MEDIUM).color(Style.MUTED),
            Texts.get("kurz.marke.zusatz")));
    // Starts right of the seal after a 2 mm gap; the width passed is half the text block.
    line.draw(pen, null, LEFT + SEAL_SMALL + Style.mm(2), textTop, CONTENT / 2);
    // This is the right half, set right-aligned. It is centred on the seal by its own line height,
    // because RUNNING and the brand style differ in size.
    Line.of(new Line.Text(RUNNING, Texts.get("kurz.kopfzeile") + " "),
            new Line.Text(Style.MONO.color(Style.MUTED), id))
        .right()
        .draw(pen, null, LEFT + CONTENT / 2, TOP + (SEAL_SMALL - RUNNING.lineHeight()) / 2,
            CONTENT / 2);
    // FLOW_TOP is this rule's position plus its 0.25 mm thickness. Moving or thickening the rule
    // means changing FLOW_TOP to match.
    pen.rule(LEFT, RIGHT, TOP + SEAL_SMALL + Style.mm(2), Style.mm(0.25), Style.LINE);
  }

  /// Ein ungekasteter Hinweis an der Textkante der Umgebung.
  static Content notice(String text) {
    return new Notice(text, Style.SMALL.leading(1.35f), Style.MUTED, false);
  }

  /// Ein Hinweis im getönten Kasten, mit der Glyphe in Stempelfarbe.
  static Content fair(String text) {
    return new Notice(text, Style.BODY.size(8).leading(1.35f), Style.STAMP, true);
  }

  /// Hinweistext mit vorgesetzter Glyphe — ungekastet oder im getönten Kasten mit Innenabstand.
  private record Notice(String text, Style style, PdfColor iconColor, boolean boxed)
      implements Content {

    private float padX() {
      return boxed ? Style.mm(3) : 0;
    }

    private float padY() {
      return boxed ? Style.mm(2.2) : 0;
    }

    private float icon() {
      return Style.mm(3.1);
    }

    private float gap() {
      return boxed ? Style.mm(2) : Style.mm(1.4);
    }

    private Blocks.Para para() {
      return new Blocks.Para(style, text, 4);
    }

    /**
     * Room left for the paragraph. Boxed, it is 2 × 3 + 3.1 + 2 = 11.1 mm less than the width;
     * unboxed, 3.1 + 1.4 = 4.5 mm less.
     */
    private float textWidth(float width) {
      return width - 2 * padX() - icon() - gap();
    }

    @Override
    public float height(Pen pen, float width) {
      // The glyph sets a minimum, so a one-line notice is never lower than the glyph plus padding.
      return 2 * padY() + Math.max(icon(), para().height(pen, textWidth(width)));
    }

    @Override
    public void draw(Pen pen, TagNode tag, float x, float top, float width)
        throws IOException {
      if (boxed) {
        // The tint is painted first so that glyph and text lie on top of it; its height comes from
        // the same measurement as height().
        pen.canvas()
            .fillRoundRect(x, top, width, height(pen, width), Style.mm(1.2), Style.STAMP_TINT);
      }
      // Centres the glyph on the first text line, not on the whole paragraph.
      float iconTop = top + padY() + (style.lineHeight() - icon()) / 2;
      Icon.INFO.draw(pen.canvas(), x + padX(), iconTop, icon(), iconColor);
      // Untagged drawing passes null through; tagged drawing gives the paragraph its own P
      // element.
      para().draw(pen, tag == null ? null : tag.add(TagType.P),
          x + padX() + icon() + gap(), top + padY(),
          textWidth(width));
    }
  }
}
