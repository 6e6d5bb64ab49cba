package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.pdf.PdfColor;
import de.cybelio.pruefstand.report.pdf.TaggedCanvas;

import java.io.IOException;

/**
 * Line icons of the short report's icon set.
 *
 * <p>The paths live on a 24×24 grid, so every icon is optically uniform however
 * large it is drawn, and resizing is a matter of scaling, never of swapping for a
 * larger variant. Each icon draws only strokes and fills, so a recolored icon needs
 * no replacement asset.
 */
enum Icon {
    CHECK, EQUAL, APPROX, ALERT, HELP, PARTIAL, INFO, USER,
    BETTER, EQUIVALENT, WORSE, UNUSABLE;

    /** The coordinate system the paths below are written in. */
    private static final float GRID = 24f;
    /** The uniform stroke weight, which scales with the icon. */
    private static final float STROKE = 1.8f;

    /** Paints the icon in a square of the given size whose top-left corner is (x,y). */
    void draw(TaggedCanvas canvas, float x, float y, float size, PdfColor color) throws IOException {
        // Scale maps grid units to page units. A 12-point icon gives 0.5, so the default 1.8
        // stroke is drawn 0.9 wide.
        new Painter(canvas, x, y, size / GRID, color, STROKE).paint(this);
    }

    /** As above, with an explicit stroke weight. */
    void draw(TaggedCanvas canvas, float x, float y, float size, PdfColor color, float stroke)
            throws IOException {
        new Painter(canvas, x, y, size / GRID, color, stroke).paint(this);
    }

    /** Maps the icon's grid onto the page and strokes it there. */
    private record Painter(TaggedCanvas canvas, float x, float y, float scale, PdfColor color,
                           float stroke) {

        /**
         * Grid y grows downwards from the top-left corner, so angles run clockwise on the page and
         * 270° points straight up.
         */
        void paint(Icon icon) throws IOException {
            switch (icon) {
                case CHECK -> line(5, 12.5f, 9.5f, 17, 19, 7.5f);
                case EQUAL -> {
                    line(5, 9, 19, 9);
                    line(5, 15, 19, 15);
                }
                case APPROX -> {
                    wave(9.5f);
                    wave(15.5f);
                }
                case ALERT -> {
                    closed(12, 3.6f, 21.3f, 19.6f, 2.7f, 19.6f);
                    line(12, 9.5f, 12, 13.5f);
                    dot(12, 17);
                }
                case HELP -> {
                    circle(12, 12, 8.5f);
                    // the hook and the stem register as one glyph: the same weight throughout
                    // and the stem stopping above the dot instead of running into it
                    arc(12, 10, 2.5f, 200f, 380f);
                    line(14.3f, 11, 12, 14);
                    dot(12, 17);
                }
                case PARTIAL -> {
                    // Eight 29° dashes start 45° apart and leave 16° gaps between them, which
                    // reads as a broken ring.
                    for (int i = 0; i < 8; i++) {
                        arc(12, 12, 8.5f, 8 + i * 45, 37 + i * 45);
                    }
                }
                case INFO -> {
                    circle(12, 12, 8.5f);
                    line(12, 11, 12, 16.5f);
                    dot(12, 7.8f);
                }
                case USER -> {
                    circle(12, 8.5f, 3.5f);
                    // In this y-down grid, 180° to 360° is the upper half of the circle, which
                    // forms the shoulders below the head.
                    arc(12, 20, 7, 180, 360);
                }
                case BETTER -> {
                    circle(12, 12, 8.5f);
                    line(12, 16.5f, 12, 7.5f);
                    line(8.5f, 11, 12, 7.5f, 15.5f, 11);
                }
                case EQUIVALENT -> {
                    circle(12, 12, 8.5f);
                    line(8, 10, 16, 10);
                    line(8, 14, 16, 14);
                }
                case WORSE -> {
                    circle(12, 12, 8.5f);
                    line(12, 7.5f, 12, 16.5f);
                    line(8.5f, 13, 12, 16.5f, 15.5f, 13);
                }
                case UNUSABLE -> {
                    circle(12, 12, 8.5f);
                    line(6, 6, 18, 18);
                }
            }
        }

        private float px(float gx) {
            return x + gx * scale;
        }

        private float py(float gy) {
            return y + gy * scale;
        }

        /**
         * The stroke is scaled like the paths, so its weight relative to the icon is the same at
         * every size.
         */
        private float width() {
            return stroke * scale;
        }

        /** An open stroked polyline, given as grid coordinates. */
        private void line(float... grid) throws IOException {
            canvas.polyline(width(), color, false, toPage(grid));
        }

        /** A closed stroked outline, given as grid coordinates. */
        private void closed(float... grid) throws IOException {
            canvas.polyline(width(), color, true, toPage(grid));
        }

        private void circle(float cx, float cy, float r) throws IOException {
            canvas.strokeCircle(px(cx), py(cy), r * scale, width(), color);
        }

        private void dot(float cx, float cy) throws IOException {
            // The radius is 0.6 of the stroke width, so the dot is 1.2 strokes across and a little
            // heavier than the lines beside it.
            canvas.fillCircle(px(cx), py(cy), width() * 0.6f, color);
        }

        /** A stroked arc, approximated by a polyline short enough not to be seen. */
        private void arc(float cx, float cy, float r, float fromDeg, float toDeg) throws IOException {
            // This is about one segment per 12°, with never fewer than three. A 29° dash still
            // gets 3 segments and the 180° hook gets 15.
            int steps = Math.max(3, Math.round(Math.abs(toDeg - fromDeg) / 12f));
            float[] grid = new float[(steps + 1) * 2];
            for (int i = 0; i <= steps; i++) {
                double angle = Math.toRadians(fromDeg + (toDeg - fromDeg) * i / steps);
                grid[i * 2] = (float) (cx + r * Math.cos(angle));
                grid[i * 2 + 1] = (float) (cy + r * Math.sin(angle));
            }
            line(grid);
        }

        /** One of the two waves of the "approximately equal" glyph. */
        private void wave(float cy) throws IOException {
            final int steps = 12;
            float[] grid = new float[(steps + 1) * 2];
            for (int i = 0; i <= steps; i++) {
                double t = (double) i / steps;
                grid[i * 2] = (float) (5 + 14 * t);
                // One full sine period spans x 5 to 19 and swings 1.5 units either side of cy.
                // Because y grows downward, the first half rises.
                grid[i * 2 + 1] = (float) (cy - 1.5 * Math.sin(2 * Math.PI * t));
            }
            line(grid);
        }

        private float[] toPage(float[] grid) {
            float[] page = new float[grid.length];
            // Coordinates come in x,y pairs. An odd-length array fails on its last x.
            for (int i = 0; i < grid.length; i += 2) {
                page[i] = px(grid[i]);
                page[i + 1] = py(grid[i + 1]);
            }
            return page;
        }
    }
}
