package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.html.Format;
import de.cybelio.pruefstand.report.pdf.PdfFonts;
import de.cybelio.pruefstand.report.pdf.TagNode;
import de.cybelio.pruefstand.report.text.Texts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The run rows of the short report: one row per run with its label and target,
 * then one column per metric with the value above a bar.
 */
final class RunRows {

    private static final Style NAME = Style.of(PdfFonts.Face.SEMIBOLD, 8.5f, Style.FG).leading(1.25f);
    private static final Style VALUE = Style.of(PdfFonts.Face.SEMIBOLD, 11f, Style.FG).leading(1.15f).tracked(-0.01f);
    private static final Style VALUE_EMPTY = Style.of(PdfFonts.Face.REGULAR, 11f, Style.CTL).leading(1.15f);

    /** The fitting of the value line: size and unit form, shared by all cells of the table. */
    private record Fit(float size, boolean shortUnit) {
    }

    private final ReportData data;
    private final Pen pen;
    private final RunMetrics metrics;
    /**
     * value() reads this field. table() must set it through fit() before any cell is built, or the
     * cells keep the default full size and full units.
     */
    private Fit valueFit = new Fit(VALUE.size(), false);

    RunRows(ReportData data, Pen pen) {
        this.data = data;
        this.pen = pen;
        this.metrics = new RunMetrics(data);
    }

    /** Draws the table from {@code top} on; returns the used height in points. */
    float draw(TagNode root, float top) throws IOException {
        Table table = table();
        // Rows start right under the drawn heading. The result is the total of the heading and all
        // row heights.
        float y = top + table.drawHead(pen, root, Sheet.LEFT, top, true);
        for (Table.Row row : table.body()) {
            y += table.drawRow(pen, root, row, Sheet.LEFT, y);
        }
        return y - top;
    }

    /**
     * The run rows as a {@link Table}: the letter column and the fixed name
     * column, then one equally wide flexible column per metric.
     */
    Table table() {
        boolean assessed = data.assessed();
        // The columns are letter, name, PDF/A and deviating, an optional quality column, then
        // throughput. This order must match the heading and the cells added for each run.
        List<Table.Column> columns = new ArrayList<>(List.of(
                Table.Column.fixed(Style.mm(9)), Table.Column.fixed(Style.mm(42)),
                Table.Column.flex(), Table.Column.flex()));
        if (assessed) {
            columns.add(Table.Column.flex());
        }
        columns.add(Table.Column.flex());
        Table table = new Table(columns, Sheet.CONTENT, Style.mm(1.6));

        double scale = data.throughputScale();
        // This assumes the flexible columns share the width left after the two fixed columns
        // equally.
        float inner = Sheet.CONTENT - Style.mm(9) - Style.mm(42);
        float colWidth = inner / (columns.size() - 2);
        // The meter is narrower than its column by the 1.6 mm cell padding on each side.
        float meterWidth = colWidth - 2 * Style.mm(1.6);
        // The fitting is worked out once, before the cells are built, so every value cell uses the
        // same size and unit form.
        valueFit = fit(meterWidth, scale);

        List<Table.Cell> head = new ArrayList<>();
        head.add(Table.Cell.of(Line.text(Style.HEAD, Texts.get("kurz.zeilen.lauf"))));
        head.add(Table.Cell.of(heading(Texts.get("kurz.zeilen.bezeichnung"), Texts.get("kurz.zeilen.ziel"))));
        head.add(Table.Cell.of(heading(Texts.get("kurz.zeilen.pdfa"), Texts.get("kurz.zeilen.pdfa.unter"))));
        head.add(Table.Cell.of(heading(Texts.get("kurz.zeilen.abweichend"), Texts.get("kurz.zeilen.abweichend.unter"))));
        if (assessed) {
            head.add(Table.Cell.of(Blocks.Stack.of(
                    new Blocks.Para(Style.HEAD, Texts.get("kurz.gleichwertig"), 2),
                    Line.of(new Line.Badge(Texts.get("kurz.nutzer").toUpperCase(Locale.GERMAN))))));
        }
        head.add(Table.Cell.of(heading(Texts.get("kurz.zeilen.durchsatz"),
                scale <= 0 ? "" : Texts.get("kurz.zeilen.skala", Format.count(Math.round(scale))))));
        table.head(head);

        for (RunFigures run : data.runs) {
            List<Table.Cell> cells = new ArrayList<>();
            cells.add(Table.Cell.head(Line.of(new Line.Chip(run.letter()))));
            cells.add(Table.Cell.of(name(run)));
            cells.add(Table.Cell.of(value(metrics.pdfa(run), false)));
            cells.add(Table.Cell.of(value(metrics.deviating(run), false)));
            if (assessed) {
                cells.add(Table.Cell.of(value(metrics.quality(run), false)));
            }
            // Throughput is written as a bare number, and fit() measures it the same way.
            cells.add(Table.Cell.of(value(metrics.throughput(run, scale), true)));
            table.row(Table.row(cells, Style.mm(1.1)));
        }
        return table;
    }

    /** A heading cell: the title, with a small sub line under it if there is one. */
    private static Content heading(String title, String sub) {
        return sub.isEmpty() ? Line.text(Style.HEAD, title)
                : Blocks.Stack.of(Line.text(Style.HEAD, title), Line.text(SUB_HEAD, sub));
    }

    /**
     * Static fields start up before any method runs, so declaring this after heading() is
     * harmless.
     */
    private static final Style SUB_HEAD = Style.SMALL.leading(1.25f);

    /**
     * The name cell of a row: the label of the run, under it the target,
     * marked for the reference run.
     */
    private Content name(RunFigures run) {
        List<Line.Piece> second = new ArrayList<>();
        if (run.reference()) {
            second.add(new Line.Text(Style.CAPS, Texts.get("kurz.referenz").toUpperCase(Locale.GERMAN) + " "));
        }
        second.add(new Line.Text(Style.SMALL, Values.targetName(run.source())));
        return Blocks.Stack.of(new Blocks.Para(NAME, Values.label(run.source()), 2), Line.of(second));
    }

    /**
     * The fitting for the metric columns: the largest size, first with the full
     * and then with the short units, at which the widest value line fits its
     * column; otherwise the smallest size with short units.
     */
    private Fit fit(float meterWidth, double scale) {
        // Full units are tried at every size first. Short units come only if none of the five
        // sizes fits: 11, 10.5, 10, 9.5 and 9 pt.
        for (boolean shortUnit : new boolean[]{false, true}) {
            for (float size = VALUE.size(); size >= 9f; size -= 0.5f) {
                Fit fit = new Fit(size, shortUnit);
                float widest = 0;
                for (RunFigures run : data.runs) {
                    for (RunMetrics.Metric m : List.of(
                            metrics.pdfa(run), metrics.deviating(run), metrics.quality(run))) {
                        widest = Math.max(widest, valueLine(m, false, fit).naturalWidth(pen));
                    }
                    widest = Math.max(widest, valueLine(metrics.throughput(run, scale), true, fit)
                            .naturalWidth(pen));
                }
                // The first fit found is the largest size with the longest unit form that fits the
                // widest value line.
                if (widest <= meterWidth) {
                    return fit;
                }
            }
        }
        // This fallback is returned even when the widest line still exceeds the meter width.
        return new Fit(9f, true);
    }

    /** The line with the value and its unit in the given fitting; {@code bare} gives the bare number. */
    private static Line valueLine(RunMetrics.Metric metric, boolean bare, Fit fit) {
        // An empty metric keeps the fitted size but uses the muted empty style.
        Style value = (metric.empty() ? VALUE_EMPTY : VALUE).size(fit.size());
        String unit = fit.shortUnit() ? metric.shortUnit() : metric.unit();
        // Without a unit, or with bare set, no gap is added after the value.
        return bare || unit.isEmpty()
                ? Line.text(value, metric.value())
                : Line.of(new Line.Text(value, metric.value()), new Line.Gap(Style.mm(0.6)),
                new Line.Text(Style.SMALL, unit));
    }

    /**
     * A value cell: the value line, under it a status or fraction bar and the
     * metric's row text in small writing.
     *
     * @param bare write the value without its unit
     */
    private Content value(RunMetrics.Metric metric, boolean bare) {
        List<Content> parts = new ArrayList<>();
        if (metric.empty()) {
            // An empty metric is always drawn bare, whatever the bare parameter says.
            parts.add(valueLine(metric, true, valueFit));
            // The same height as a bar, so empty cells line up with the others.
            parts.add(new Blocks.Space(Style.mm(0.9) + Style.mm(1.5)));
        } else {
            parts.add(valueLine(metric, bare, valueFit));
            if (metric.status() != null) {
                parts.add(new Blocks.StatusBar(Style.mm(0.9), Style.mm(1.5),
                        metric.status(), RunCards.statusColors(), data.files));
            } else {
                // A missing fraction draws an empty bar rather than no bar, so the cell height
                // stays the same.
                parts.add(new Blocks.Bar(Style.mm(0.9), Style.mm(1.5),
                        metric.fraction() == null ? 0.0 : metric.fraction().doubleValue(), Style.INK));
            }
        }
        parts.add(new Blocks.Space(Style.mm(0.5)));
        parts.add(new Blocks.Para(Style.TINY, metric.rowText(), 2));
        return new Blocks.Stack(parts);
    }
}
