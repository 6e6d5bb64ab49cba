/*
 * Builds the compact short-report tables in which each run of data.runs fills one row. runs(),
 * summary() and categories() each start from millimetre column widths, where a width of 0 becomes
 * a flexible column, add heading rows, and then add body rows that begin with the run's letter
 * chip. All three read only the ReportData given to the constructor and return a new Table. The
 * static helpers table, columns, head and cell keep heading styles, cell styles and alignment the
 * same across the tables. Reference runs are marked, or get a muted note spanning the count
 * columns instead of counts.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.report.html.Format;
import de.cybelio.pruefstand.report.pdf.PdfFonts;
import de.cybelio.pruefstand.report.text.Texts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The compact {@link Table tables} of the short report: one run per row.
 */
final class RunRowTables {

    private static final Style CELL = Style.of(PdfFonts.Face.REGULAR, 8f, Style.FG).leading(1.3f);
    private static final Style DETAIL = Style.of(PdfFonts.Face.REGULAR, 7f, Style.MUTED).leading(1.3f);
    private static final Style DETAIL_NAME = Style.of(PdfFonts.Face.SEMIBOLD, 7f, Style.FG).leading(1.3f);
    private static final Style DETAIL_CAPS = Style.CAPS.size(6.5f);
    private static final Style HEAD = Style.HEAD;

    /**
     * Every Table built here gets PAD_X as its horizontal padding, and body rows use PAD_Y as
     * their vertical cell padding.
     */
    private static final float PAD_Y = Style.mm(0.7), PAD_X = Style.mm(1.1);

    private final ReportData data;

    RunRowTables(ReportData data) {
        this.data = data;
    }

    /** A column heading, right-aligned for the numeric columns. */
    private static Content head(String text, boolean right) {
        Blocks.Para para = new Blocks.Para(Style.HEAD, text, 3);
        return right ? para.alignRight() : para;
    }

    /** A single-line body cell, right-aligned for a number. */
    private static Content cell(String text, boolean right) {
        Line line = Line.text(CELL, text);
        return right ? line.right() : line;
    }

    private static Table.Cell chip(RunFigures run) {
        // The first cell of every body row in all three tables is a head cell holding the run's
        // letter chip.
        return Table.Cell.head(Line.of(new Line.Chip(run.letter())));
    }

    // ===== Run basic data ==========================================================

    /**
     * The run basic data: one run per row, followed by a detail line with
     * label, target, folder and host.
     */
    Table runs() {
        // The widths, alignments and titles are parallel arrays indexed by column, so all three
        // must keep nine entries in the same order. The fifth width is 0, so the order column is
        // the only flexible one and takes the width left after the eight fixed columns.
        float[] mm = {8, 34, 13, 12, 0, 21, 19, 26, 17};
        boolean[] right = {false, false, true, true, false, true, true, true, true};
        String[] titles = {
                Texts.get("kurz.zeilen.lauf"), Texts.get("kurz.laeufe.zeitraum"),
                Texts.get("kurz.laeufe.parallel"), Texts.get("kurz.laeufe.durchlaeufe"),
                Texts.get("kurz.laeufe.reihenfolge"), Texts.get("kurz.laeufe.auftraege"),
                Texts.get("kurz.laeufe.fehler"), Texts.get("kurz.laeufe.antwortzeit"),
                Texts.get("kurz.laeufe.durchsatz")};
        Table table = table(mm, right, titles);
        for (RunFigures run : data.runs) {
            Source s = run.source();
            List<Table.Cell> cells = new ArrayList<>();
            cells.add(chip(run));
            cells.add(Table.Cell.of(cell(Values.period(s), false)));
            cells.add(Table.Cell.of(cell(Values.workers(s), true)));
            cells.add(Table.Cell.of(cell(Values.iterations(s), true)));
            cells.add(Table.Cell.of(cell(Values.order(s), false)));
            cells.add(Table.Cell.of(cell(Values.jobs(s), true)));
            cells.add(Table.Cell.of(cell(Values.errors(s), true)));
            cells.add(Table.Cell.of(cell(Values.responseTimes(s), true)));
            cells.add(Table.Cell.of(cell(Values.throughputCount(s), true)));
            // The figure row is unruled, kept with the next row and has only 0.2 mm bottom
            // padding, so it stays on the same page as its detail line and reads as one block with
            // it.
            table.row(Table.row(cells, PAD_Y).padding(PAD_Y, Style.mm(0.2)).unruled().keepWithNext());

            List<Line.Piece> first = new ArrayList<>();
            if (run.reference()) {
                // Locale.GERMAN fixes the upper-case mapping, so the result does not depend on the
                // default locale.
                first.add(new Line.Text(DETAIL_CAPS, Texts.get("kurz.referenz").toUpperCase(Locale.GERMAN) + " "));
            }
            first.add(new Line.Text(DETAIL_NAME, Values.label(s)));
            String url = Values.targetUrl(s);
            // The URL and its separator are dropped when the URL is empty. For example, target "X"
            // with no URL, folder "f" and host "h" gives "X · f · h".
            String rest = Values.targetName(s) + (url.isEmpty() ? "" : " · " + url)
                    + " · " + Values.folder(s) + " · " + Values.host(s);
            List<Table.Cell> detail = new ArrayList<>();
            // An empty cell sits under the chip column, so the detail block spans the other eight
            // columns (mm.length - 1).
            detail.add(Table.Cell.of(new Blocks.Space(0)));
            detail.add(Table.Cell.of(Blocks.Stack.of(Line.of(first), Line.text(DETAIL, rest))).span(mm.length - 1));
            table.row(Table.row(detail, 0).padding(0, Style.mm(1.0)));
        }
        return table;
    }

    // ===== Category summary ========================================================

    /** The summary: one run per row, the run figures followed by the status counts. */
    Table summary() {
        // There are twelve columns: the chip, six run figures and one count per status. The twelve
        // widths, the spans of 6 and 5 in the group row and the divider at column 7 all rely on
        // STATUS_ORDER having five entries.
        float[] mm = {8, 13, 0, 12, 14, 13, 25, 12, 12, 12, 12, 12};
        boolean[] right = {false, true, true, true, true, true, true, true, true, true, true, true};
        List<String> titles = new ArrayList<>(List.of(
                Texts.get("kurz.zeilen.lauf"), Texts.get("kurz.zus.vorhanden"),
                Texts.get("kurz.zus.groesse"), Texts.get("kurz.zus.delta"),
                Texts.get("zus.pdfa"), Texts.get("kurz.zus.soll"), Texts.get("zus.dauer")));
        ReportData.STATUS_ORDER.forEach(id -> titles.add(Texts.get("kurz.status." + id)));

        // A group header row above the column headings: one title spanning the
        // run figures, one spanning the status counts.
        List<Table.Column> columns = columns(mm);
        // Column 7 is the first status column, so the divider falls between the run figures and
        // the status counts.
        columns.set(7, columns.get(7).divided());     // the divider between the two groups
        Table table = new Table(columns, Sheet.CONTENT, PAD_X);
        List<Table.Cell> group = new ArrayList<>();
        // The empty cell covers the chip column, the first title covers columns 1 to 6 and the
        // second covers columns 7 to 11.
        group.add(Table.Cell.of(new Blocks.Space(0)));
        group.add(Table.Cell.of(Line.text(Style.HEAD.face(PdfFonts.Face.SEMIBOLD).color(Style.FG),
                Texts.get("zus.lauf"))).span(6));
        group.add(Table.Cell.of(Line.text(Style.HEAD.face(PdfFonts.Face.SEMIBOLD).color(Style.FG),
                Texts.get("kurz.zus.status"))).span(5));
        table.head(group);
        List<Table.Cell> head = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++) {
            Content title = head(titles.get(i), right[i]);
            // Heading i at 7 or above belongs to status STATUS_ORDER.get(i - 7); for example, i =
            // 9 is the third status. Its plain heading is replaced by a right-aligned paragraph in
            // that status colour, with 4 instead of 3 as the paragraph argument.
            if (i >= 7) {     // the status headings in their status colour
                String id = ReportData.STATUS_ORDER.get(i - 7);
                title = new Blocks.Para(Style.HEAD.color(StatusLook.color(id)), titles.get(i), 4).alignRight();
            }
            head.add(Table.Cell.of(title));
        }
        table.head(head);

        for (RunFigures run : data.runs) {
            List<Table.Cell> cells = new ArrayList<>();
            cells.add(chip(run));
            cells.add(Table.Cell.of(cell(Format.count(run.present()), true)));
            cells.add(Table.Cell.of(cell(Values.compactSize(run.summary(), run.reference()), true)));
            cells.add(Table.Cell.of(cell(Values.delta(run.summary(), run.reference()), true)));
            // A run without a summary shows Values.DASH in both the PDF/A and target columns.
            cells.add(Table.Cell.of(cell(run.summary() == null ? Values.DASH
                    : Format.count(run.summary().pdfaCompliant()), true)));
            cells.add(Table.Cell.of(cell(run.summary() == null ? Values.DASH
                    : Format.count(run.summary().targetReached()), true)));
            cells.add(Table.Cell.of(cell(Values.duration(run.summary()), true)));
            // The reference run has no status counts, so one muted note spans all five status
            // columns and the row keeps twelve columns.
            if (run.reference()) {
                cells.add(Table.Cell.of(Line.text(CELL.color(Style.MUTED),
                        Texts.get("kurz.zeilen.referenz"))).span(5));
            } else {
                for (String id : ReportData.STATUS_ORDER) {
                    cells.add(Table.Cell.of(cell(Format.count(run.status(id)), true)));
                }
            }
            table.row(Table.row(cells, PAD_Y));
        }
        return table;
    }

    // ===== Categories ==============================================================

    /** The category counts per run; with compared optics the optics columns are added. */
    Table categories() {
        boolean optics = data.optics();
        List<String> titles = new ArrayList<>();
        List<Function<RunFigures, String>> values = new ArrayList<>();
        // Each title is added together with its value function, so titles.get(i) and values.get(i)
        // always describe the same column. With optics, the optics-difference column goes directly
        // after "qualitaet", and the compared column goes last.
        for (String id : ReportData.CATEGORIES) {
            titles.add(category(id));
            values.add((RunFigures run) -> Format.count(run.category(id)));
            if (optics && "qualitaet".equals(id)) {
                titles.add(Texts.get("kurz.kat.optik"));
                values.add((RunFigures run) -> Format.count(run.opticsDiffer()));
            }
        }
        if (optics) {
            titles.add(Texts.get("kurz.kat.verglichen"));
            values.add((RunFigures run) -> Texts.get("kurz.kat.verglichen.kurz",
                    Format.count(run.opticsCompared()), Format.count(run.deviating())));
        }
        // The array has one more entry than titles because of the chip column at index 0.
        float[] widths = new float[titles.size() + 1];
        widths[0] = 8;
        for (int i = 1; i < widths.length; i++) {
            // With optics, every value column except the last is fixed: the second-to-last is 24
            // mm, the others 22 mm, and the last (compared) column is flexible. For example, five
            // titles give [8, 22, 22, 22, 24, 0]. Without optics, all value columns are flexible
            // and share the width equally.
            widths[i] = optics && i < widths.length - 1 ? (i == widths.length - 2 ? 24 : 22) : 0;
        }
        Table table = new Table(columns(widths), Sheet.CONTENT, PAD_X);
        List<Table.Cell> head = new ArrayList<>();
        head.add(Table.Cell.of(head(Texts.get("kurz.zeilen.lauf"), false)));
        for (int i = 0; i < titles.size(); i++) {
            // With optics, only the last heading, the compared column, is a two-line stack with
            // its sub-heading under the title.
            boolean compared = optics && i == titles.size() - 1;
            head.add(Table.Cell.of(compared
                    ? Blocks.Stack.of(head(titles.get(i), true), head(Texts.get("kurz.kat.verglichen.unter"), true))
                    : head(titles.get(i), true)));
        }
        table.head(head);
        for (RunFigures run : data.runs) {
            List<Table.Cell> cells = new ArrayList<>();
            cells.add(chip(run));
            if (run.reference()) {
                // The reference run gets a single muted note spanning every value column,
                // titles.size(), instead of counts.
                cells.add(Table.Cell.of(Line.text(CELL.color(Style.MUTED),
                        Texts.get("kurz.zeilen.referenz"))).span(titles.size()));
            } else {
                values.forEach(v -> cells.add(Table.Cell.of(cell(v.apply(run), true))));
            }
            table.row(Table.row(cells, PAD_Y));
        }
        return table;
    }

    private static String category(String id) {
        // Category names come from the compare package's Texts, not from the report Texts used
        // elsewhere in this class.
        return de.cybelio.pruefstand.compare.text.Texts.get("kategorie." + id);
    }

    /** A table with a heading row; {@code right[i]} decides the alignment of column {@code i}. */
    private static Table table(float[] mm, boolean[] right, String[] titles) {
        // mm, right and titles must have the same length; each index describes one column.
        Table table = new Table(columns(mm), Sheet.CONTENT, PAD_X);
        List<Table.Cell> head = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            head.add(Table.Cell.of(head(titles[i], right[i])));
        }
        table.head(head);
        return table;
    }

    private static List<Table.Column> columns(float[] mm) {
        List<Table.Column> columns = new ArrayList<>();
        for (float w : mm) {
            // A width of 0 means a flexible column; any other value is taken as millimetres and
            // converted with Style.mm.
            columns.add(w == 0 ? Table.Column.flex() : Table.Column.fixed(Style.mm(w)));
        }
        return columns;
    }
}
