/*
 * Provides the small Content building blocks that short-report sections are built from:
 * paragraphs, vertical stacks, spacers, single and multi-segment bars, and wrappers that change
 * tagging, minimum height or layout. In each block, height() follows the same layout that draw()
 * uses, so a caller can measure a block first and then draw it where it fits. Stack and Split
 * measure their children again while drawing. Tagged and Artifact change only the TagNode their
 * child receives, either adding a structure element or passing null.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.pdf.PdfColor;
import de.cybelio.pruefstand.report.pdf.TagNode;
import de.cybelio.pruefstand.report.pdf.TagType;

import java.io.IOException;
import java.util.List;

/**
 * Bausteine des Kurzberichts. Jeder Block rechnet aus, wie hoch er bei gegebener Breite ist.
 */
final class Blocks {

    private Blocks() {
    }

    /** Absatz, bei Überlauf gekürzt. */
    record Para(Style style, String text, int maxLines, boolean middle, boolean right) implements Content {

        /**
         * The short form is left-aligned and wraps to at most maxLines.
         */
        Para(Style style, String text, int maxLines) {
            this(style, text, maxLines, false, false);
        }

        /** Dateipfad in der Mitte gekürzt, damit Ort und Dateiname sichtbar bleiben. */
        static Para path(Style style, String text) {
            // In the middle-shortened mode lines() returns exactly one line, so maxLines is not
            // used.
            return new Para(style, text, 1, true, false);
        }

        /** Rechtsbündige Variante. */
        Para alignRight() {
            return new Para(style, text, maxLines, middle, true);
        }

        @Override
        public float height(Pen pen, float width) {
            // Height is the number of laid-out lines times the line height, so blank text has
            // height 0.
            return lines(pen, width).size() * style.lineHeight();
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException {
            float y = top;
            for (String line : lines(pen, width)) {
                // For right alignment, each line is shifted by the free space left after measuring
                // that line's width.
                float offset = right ? width - pen.width(style, line) : 0;
                pen.text(tag, style, x + offset, y, line);
                y += style.lineHeight();
            }
        }

        private List<String> lines(Pen pen, float width) {
            // Null or blank text yields no lines, so nothing is drawn and no height is taken.
            if (text == null || text.isBlank()) {
                return List.of();
            }
            if (middle) {
                return List.of(pen.fitMiddle(style, text, width));
            }
            // Wraps to the given width and caps the result at maxLines.
            return pen.lines(style, text, width, maxLines);
        }
    }

    /** Blöcke untereinander. */
    record Stack(List<Content> items) implements Content {

        static Stack of(Content... items) {
            return new Stack(List.of(items));
        }

        @Override
        public float height(Pen pen, float width) {
            // A stack is as tall as all its items added together.
            float h = 0;
            for (Content item : items) {
                h += item.height(pen, width);
            }
            return h;
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException {
            float y = top;
            for (Content item : items) {
                item.draw(pen, tag, x, y, width);
                // Moving down by each item's own height keeps drawing in step with height().
                y += item.height(pen, width);
            }
        }
    }

    /** Leerer Abstand fester Höhe. */
    record Space(float height) implements Content {

        @Override
        public float height(Pen pen, float width) {
            return height;
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float width) {
            // nur Zwischenraum
        }
    }

    /**
     * Balken eines Anteils, mit einem kleinen Abstand von oben.
     */
    record Bar(float gap, float barHeight, double fraction, PdfColor color) implements Content {

        @Override
        public float height(Pen pen, float width) {
            return gap + barHeight;
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException {
            pen.bar(x, top + gap, width, barHeight, fraction, color);
        }
    }

    /** Mehrfarbiger Balken, dessen Segmente ihren Anteil zeigen. */
    record StatusBar(float gap, float barHeight, int[] counts, PdfColor[] colors, long total)
            implements Content {

        @Override
        public float height(Pen pen, float width) {
            return gap + barHeight;
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException {
            // With no total nothing is drawn, although height() still reserves gap plus barHeight.
            if (total <= 0) {
                return;
            }
            float spacing = Style.mm(0.35);
            float minimum = Style.mm(0.5);
            int used = 0;
            // Counts the non-empty segments, because spacing is placed only between them.
            for (int count : counts) {
                used += count > 0 ? 1 : 0;
            }
            // available is the width minus (used − 1) gaps of 0.35 mm.
            float available = width - spacing * Math.max(0, used - 1);
            float cursor = x;
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] <= 0) {
                    continue;
                }
                // A segment's width is its share of total, but never less than 0.5 mm. For
                // example, on a 100 mm bar with counts 3 and 1 and a total of 4, available is
                // 99.65 mm, giving segments of about 74.74 mm and 24.91 mm.
                float w = Math.max(minimum, (float) (available * counts[i] / (double) total));
                // Minimum widths can add up to more than the bar, so each segment is clipped to
                // the space left before the right edge.
                w = Math.min(w, x + width - cursor);
                // counts and colors are read by the same index, so colors needs at least as many
                // entries as counts.
                pen.canvas().fillRect(cursor, top + gap, w, barHeight, colors[i]);
                cursor += w + spacing;
            }
        }
    }

    /**
     * Hängt den Inhalt unter einem eigenen Strukturelement des angegebenen Typs ein.
     */
    record Tagged(TagType type, Content content) implements Content {

        @Override
        public float height(Pen pen, float width) {
            return content.height(pen, width);
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException {
            // A null tag stays null, so content drawn untagged stays untagged instead of gaining a
            // structure element.
            content.draw(pen, tag == null ? null : tag.add(type), x, top, width);
        }
    }

    /** Mindesthöhe; wächst mit dem Inhalt, wenn dieser höher ist. */
    record Fixed(float height, Content content) implements Content {

        @Override
        public float height(Pen pen, float width) {
            // Reserves at least the given height; the content is still drawn from the top.
            return Math.max(height, content.height(pen, width));
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException {
            content.draw(pen, tag, x, top, width);
        }
    }

    /** Text links, Kennzeichen rechtsbündig in derselben Zeile. */
    record Split(Content left, Line right) implements Content {

        private float leftWidth(Pen pen, float width) {
            // The left part gets the width minus the right part's natural width and a 1 mm gap,
            // and never less than 0.
            return Math.max(0, width - right.naturalWidth(pen) - Style.mm(1));
        }

        @Override
        public float height(Pen pen, float width) {
            // Left is measured at its reduced width and right at the full width; the taller of the
            // two is used.
            return Math.max(left.height(pen, leftWidth(pen, width)), right.height(pen, width));
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException {
            left.draw(pen, tag, x, top, leftWidth(pen, width));
            // The right part is drawn right-aligned across the full width, so it ends at the right
            // edge while the left text stops before it.
            right.right().draw(pen, tag, x, top, width);
        }
    }

    /** Inhalt ohne Strukturelement, als reine Seitengestaltung. */
    record Artifact(Content content) implements Content {

        @Override
        public float height(Pen pen, float width) {
            return content.height(pen, width);
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException {
            // Passing null draws the content without any structure element, whatever tag the
            // caller gives.
            content.draw(pen, null, x, top, width);
        }
    }
}
