package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.pdf.PdfColor;
import de.cybelio.pruefstand.report.pdf.PdfFonts;
import de.cybelio.pruefstand.report.pdf.TagNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One table row: named pieces across the column, laid out and drawn together.
 *
 * <p>The pieces - text, a status chip, an icon, a gap, a badge, a colour swatch - share
 * one baseline, a long row cuts its last text short rather than running over the
 * column, and a row can be flushed against the right edge.
 */
final class Line implements Content {

    /** One piece of a row's content. */
    sealed interface Piece {}

    record Text(Style style, String text) implements Piece {}

    /** A status chip: a mono letter in a rounded frame. */
    record Chip(String letter) implements Piece {}

    record Mark(Icon icon, PdfColor color, float size) implements Piece {}

    record Gap(float width) implements Piece {}

    /** A filled colour square. */
    record Swatch(PdfColor color, float size) implements Piece {}

    /** A pill: an accent outline round a user icon and semibold text. */
    record Badge(String text) implements Piece {}

    /** The badge's face: semibold, small and tracked, in the accent colour. */
    static final Style BADGE = Style.of(PdfFonts.Face.SEMIBOLD, 7, Style.STAMP).tracked(0.05f);
    private static final float BADGE_HEIGHT = BADGE.lineHeight() + Style.mm(0.2);
    private static final float BADGE_PAD = Style.mm(1.2);
    private static final float BADGE_ICON = Style.mm(2.6);

    /** The chip's face: the small monospace weight. */
    static final Style CHIP = Style.of(PdfFonts.Face.MONO, 7, Style.FG);
    /** 145% line height, so the letter sits optically in its frame. */
    static final float CHIP_HEIGHT = 10.150001f;
    /** The frame keeps the chips of two letters and one alike. */
    private static final float CHIP_MIN = Style.mm(4.2);
    private static final float CHIP_PAD = Style.mm(0.8);

    private final List<Piece> pieces;
    /** Whether the pieces are flushed against the right edge. */
    private final boolean right;

    private Line(List<Piece> pieces, boolean right) {
        // The row keeps its own copy, so later changes to the caller's list do not reach it.
        // List.copyOf also rejects null pieces.
        this.pieces = List.copyOf(pieces);
        this.right = right;
    }

    static Line of(Piece... pieces) {
        return new Line(List.of(pieces), false);
    }

    static Line of(List<Piece> pieces) {
        return new Line(pieces, false);
    }

    static Line text(Style style, String text) {
        return of(new Text(style, text));
    }

    /** Flushes the row's pieces against the right edge instead of its left. */
    Line right() {
        // This returns a new row, and this one stays left-aligned.
        return new Line(pieces, true);
    }

    @Override
    public float height(Pen pen, float width) {
        // A row made only of gaps, or with no pieces at all, is zero high.
        float h = 0;
        for (Piece piece : pieces) {
            h = Math.max(h, switch (piece) {
                case Text t -> t.style().lineHeight();
                case Chip c -> CHIP_HEIGHT;
                case Mark m -> m.size();
                case Gap g -> 0;
                case Badge b -> BADGE_HEIGHT;
                case Swatch s -> s.size();
            });
        }
        return h;
    }

    float naturalWidth(Pen pen) {
        float w = 0;
        for (Piece piece : pieces) {
            w += width(pen, piece);
        }
        return w;
    }

    @Override
    public void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException {
        // Widths are summed over the fitted pieces, so a right-flushed row is placed by its cut
        // width, not its natural one.
        List<Piece> fitted = fitted(pen, width);
        float total = 0;
        for (Piece piece : fitted) {
            total += width(pen, piece);
        }
        // A row without text is never cut. When it is wider than the column, a right-flushed one
        // starts left of x.
        float cursor = right ? x + width - total : x;
        float h = height(pen, width);
        Style main = mainStyle();
        // The pieces share the text's centre: a row's text anchors the baseline, and a
        // piece with no text of its own (an icon, a swatch, a badge) sits at theirs,
        // so the figures and the mark line up at any size.
        float baseline = main == null ? top + h * 0.75f : pen.baseline(main, top + (h - main.lineHeight()) / 2f);
        // Without text, the baseline sits at three quarters of the row height and the pieces
        // centre on half of it. With text, the centre is 0.36 of the font size above the baseline,
        // e.g. 3.6 above it for a 10-point face.
        float middle = main == null ? top + h / 2f
                : baseline - main.size() * 0.36f;
        for (Piece piece : fitted) {
            switch (piece) {
                case Text t -> pen.textAt(tag, t.style(), cursor, baseline, t.text());
                case Chip c -> drawChip(pen, tag, c, cursor, middle);
                case Mark m -> m.icon().draw(pen.canvas(), cursor, middle - m.size() / 2f, m.size(), m.color());
                case Gap g -> { }
                case Badge b -> drawBadge(pen, tag, b, cursor, middle);
                case Swatch s -> pen.canvas().fillRect(cursor, middle - s.size() / 2f, s.size(), s.size(), s.color());
            }
            cursor += width(pen, piece);
        }
    }

    private void drawChip(Pen pen, TagNode tag, Chip chip, float x, float middle) throws IOException {
        float w = chipWidth(pen, chip.letter());
        float top = middle - CHIP_HEIGHT / 2f;
        pen.canvas().strokeRoundRect(x, top, w, CHIP_HEIGHT, Style.mm(0.6), Style.mm(0.25), Style.CTL);
        float textWidth = pen.width(CHIP, chip.letter());
        // The baseline is taken from the frame's top with 145% leading, the same ratio that sets
        // the frame height (7 × 1.45 = 10.15).
        pen.textAt(tag, CHIP, x + (w - textWidth) / 2f, pen.baseline(CHIP.leading(1.45f), top), chip.letter());
    }

    private void drawBadge(Pen pen, TagNode tag, Badge badge, float x, float middle) throws IOException {
        float w = badgeWidth(pen, badge.text());
        float top = middle - BADGE_HEIGHT / 2f;
        pen.canvas().strokeRoundRect(x, top, w, BADGE_HEIGHT, Style.mm(0.6), Style.mm(0.25), Style.STAMP);
        Icon.USER.draw(pen.canvas(), x + BADGE_PAD, middle - BADGE_ICON / 2f, BADGE_ICON, Style.STAMP);
        // The text starts 1 mm right of the icon and is placed by its top, 0.1 mm below the
        // frame's top.
        pen.text(tag, BADGE, x + BADGE_PAD + BADGE_ICON + Style.mm(1.0), top + Style.mm(0.1), badge.text());
    }

    static float badgeWidth(Pen pen, String text) {
        // This is the padding on both sides, the icon, the 1 mm between icon and text, and the
        // text itself. It must match the offsets used in drawBadge.
        return 2 * BADGE_PAD + BADGE_ICON + Style.mm(1.0) + pen.width(BADGE, text);
    }

    /** Cuts the row's last text piece short until the row fits the width. */
    private List<Piece> fitted(Pen pen, float width) {
        // A row that already fits is returned as it is, not copied.
        if (naturalWidth(pen) <= width) {
            return pieces;
        }
        int last = -1;
        for (int i = pieces.size() - 1; i >= 0; i--) {
            if (pieces.get(i) instanceof Text) {
                last = i;
                break;
            }
        }
        if (last < 0) {
            return pieces;
        }
        float others = 0;
        for (int i = 0; i < pieces.size(); i++) {
            if (i != last) {
                others += width(pen, pieces.get(i));
            }
        }
        Text text = (Text) pieces.get(last);
        List<Piece> out = new ArrayList<>(pieces);
        // The text gets whatever width the other pieces leave, never less than zero.
        out.set(last, new Text(text.style(), pen.fit(text.style(), text.text(), Math.max(0, width - others))));
        return out;
    }

    /** The row's biggest text, whose centre every other piece follows. */
    private Style mainStyle() {
        Style main = null;
        for (Piece piece : pieces) {
            // The comparison is strictly greater, so of two texts of equal size the first one
            // stays the main style.
            if (piece instanceof Text t && (main == null || t.style().size() > main.size())) {
                main = t.style();
            }
        }
        return main;
    }

    static float chipWidth(Pen pen, String letter) {
        // The padding is 0.8 mm on each side, but the chip is never narrower than 4.2 mm. This
        // keeps narrow single letters as wide as two-letter chips.
        return Math.max(CHIP_MIN, pen.width(CHIP, letter) + 2 * CHIP_PAD);
    }

    private static float width(Pen pen, Piece piece) {
        return switch (piece) {
            case Text t -> pen.width(t.style(), t.text());
            case Chip c -> chipWidth(pen, c.letter());
            case Mark m -> m.size();
            case Gap g -> g.width();
            case Badge b -> badgeWidth(pen, b.text());
            case Swatch s -> s.size();
        };
    }
}
