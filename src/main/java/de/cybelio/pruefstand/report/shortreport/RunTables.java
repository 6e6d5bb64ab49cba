/*
 * Builds the short report's basic-data tables, which are laid out with one row per topic and one
 * column per run. matrix() creates a fixed 35 mm topic column, one flexible column per entry of
 * data.runs and a heading row of run chips. add() and addIndented() then append a row by applying
 * a per-run function in the same run order. runs() and summary() call these in sequence to fill
 * their tables, and opticsNote() builds the sentence describing the optical comparison settings.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.compare.model.OpticsParameters;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.report.html.Format;
import de.cybelio.pruefstand.report.text.Texts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The basic-data tables of the short report: one row per topic, one column
 * per test run.
 */
final class RunTables {

    private static final Style LABEL = Style.BODY_MUTED.leading(1.3f);
    private static final Style VALUE = Style.BODY.leading(1.3f);
    private static final Style URL = Style.MONO.color(Style.MUTED).leading(1.3f);

    private static final float PAD_Y = Style.mm(0.8);

    private final ReportData data;

    RunTables(ReportData data) {
        this.data = data;
    }

    /** The column heading of a run: its letter chip, marked for the reference run. */
    static Line runHead(RunFigures run) {
        List<Line.Piece> pieces = new ArrayList<>();
        pieces.add(new Line.Chip(run.letter()));
        // Only the reference run gets the upper-cased reference mark, placed after a 1 mm gap from
        // the chip.
        if (run.reference()) {
            pieces.add(new Line.Gap(Style.mm(1.0)));
            pieces.add(new Line.Text(Style.CAPS, Texts.get("kurz.referenz").toUpperCase(Locale.GERMAN)));
        }
        return Line.of(pieces);
    }

    /**
     * A table with the topic in the first column, which has a fixed width,
     * and one column per run.
     */
    private Table matrix(String first) {
        List<Table.Column> columns = new ArrayList<>();
        columns.add(Table.Column.fixed(Style.mm(35)));
        // Each run gets one flexible column, so all runs share equally the width left after the 35
        // mm topic column.
        data.runs.forEach(r -> columns.add(Table.Column.flex()));
        Table table = new Table(columns, Sheet.CONTENT, Style.mm(1.6));

        List<Table.Cell> head = new ArrayList<>();
        head.add(Table.Cell.of(Line.text(Style.HEAD, first)));
        for (RunFigures run : data.runs) {
            head.add(Table.Cell.of(runHead(run)));
        }
        table.head(head);
        return table;
    }

    /** One topic row: the label, then one block per run. */
    private void add(Table table, String label, Function<RunFigures, Content> value) {
        List<Table.Cell> cells = new ArrayList<>();
        cells.add(Table.Cell.head(new Blocks.Para(LABEL, label, 2)));
        for (RunFigures run : data.runs) {
            // Values are produced in data.runs order, the same order matrix() uses for the
            // headings, so each value lands under its run's chip.
            cells.add(Table.Cell.of(value.apply(run)));
        }
        table.row(Table.row(cells, PAD_Y));
    }

    /** A plain paragraph — for values that may be long. */
    private static Content text(String value) {
        return new Blocks.Para(VALUE, value, 2);
    }

    // ===== Test runs ===============================================================

    /** The basic data: one row per topic, one column per run. */
    Table runs() {
        Table table = matrix(Texts.get("laeufe.merkmal"));
        add(table, Texts.get("laeufe.bezeichnung"), r -> text(Values.label(r.source())));
        add(table, Texts.get("laeufe.ziel"), r -> target(r.source()));
        // The folder is set as a path paragraph in the mono style, recoloured from muted to the
        // foreground colour.
        add(table, Texts.get("laeufe.ordner"), r -> Blocks.Para.path(URL.color(Style.FG), Values.folder(r.source())));
        add(table, Texts.get("laeufe.zeitraum"), r -> text(Values.period(r.source())));
        add(table, Texts.get("laeufe.last"), r -> text(Values.load(r.source())));
        add(table, Texts.get("kurz.laeufe.reihenfolge"), r -> text(Values.order(r.source())));
        add(table, Texts.get("laeufe.auftraege"), r -> text(Values.jobs(r.source())));
        add(table, Texts.get("laeufe.fehler"), r -> text(Values.errors(r.source())));
        add(table, Texts.get("laeufe.antwortzeit"), r -> text(Values.responseTimes(r.source())));
        add(table, Texts.get("laeufe.durchsatz"), r -> text(Values.throughputText(r.source())));
        add(table, Texts.get("laeufe.rechner"), r -> text(Values.host(r.source())));
        return table;
    }

    private static Content target(Source source) {
        String url = Values.targetUrl(source);
        Content name = Line.text(VALUE, Values.targetName(source));
        return url.isEmpty() ? name : Blocks.Stack.of(name, Line.text(URL, url));
    }

    // ===== Category summary ========================================================

    /** The summary: figures and categories as rows, one column per run. */
    Table summary() {
        Table table = matrix(Texts.get("zus.lauf"));
        add(table, Texts.get("kurz.zus.vorhanden"), r -> text(Format.count(r.present())));
        add(table, Texts.get("zus.groesse"), r -> size(r));
        add(table, Texts.get("zus.pdfa"), r -> text(r.summary() == null
                ? Values.DASH : Format.count(r.summary().pdfaCompliant())));
        // The target-level row is added only when the result has parameters and a non-blank target
        // level; the level is then filled into the row title.
        String level = data.result.parameters() == null ? null : data.result.parameters().targetLevel();
        if (level != null && !level.isBlank()) {
            add(table, Texts.get("zus.soll", level), r -> text(r.summary() == null
                    ? Values.DASH : Format.count(r.summary().targetReached())));
        }
        add(table, Texts.get("zus.dauer"), r -> text(Values.duration(r.summary())));

        // A heading row for the categories, spanning the whole table.
        List<Table.Cell> group = new ArrayList<>();
        // The category heading spans runs + 1 columns, which is the whole table. Its 2.2 mm top
        // padding sets the category block apart from the figures above.
        group.add(Table.Cell.head(Line.text(Style.CAPS.tracked(0.06f), Texts.get("zus.kategorien").toUpperCase(Locale.GERMAN)))
                .span(data.runs.size() + 1));
        table.row(Table.row(group, PAD_Y).padding(Style.mm(2.2), PAD_Y));
        for (String category : ReportData.CATEGORIES) {
            add(table, de.cybelio.pruefstand.compare.text.Texts.get("kategorie." + category),
                    r -> text(r.reference() ? Values.DASH : Format.count(r.category(category))));
            // With optics, the optics-difference row is inserted directly under "qualitaet" as an
            // indented sub-row.
            if ("qualitaet".equals(category) && data.optics()) {
                addIndented(table, Texts.get("kurz.kat.optik"), r -> text(r.reference()
                        ? Values.DASH : Format.count(r.opticsDiffer())));
            }
        }
        if (data.optics()) {
            add(table, Texts.get("kurz.kat.verglichen"), r -> text(r.reference() ? Values.DASH
                    : Texts.get("kurz.kat.verglichen.wert", Format.count(r.opticsCompared()),
                    Format.count(r.deviating()))));
        }
        return table;
    }

    /** An indented sub-row under its main category. */
    private void addIndented(Table table, String label, Function<RunFigures, Content> value) {
        List<Table.Cell> cells = new ArrayList<>();
        // A 2.9 mm gap before the label gives the indent; the label style is the same as in add().
        cells.add(Table.Cell.head(Line.of(new Line.Gap(Style.mm(2.9)), new Line.Text(LABEL, label))));
        for (RunFigures run : data.runs) {
            cells.add(Table.Cell.of(value.apply(run)));
        }
        table.row(Table.row(cells, PAD_Y));
    }

    /** The size of a run, with its deviation under it if there is one. */
    private static Content size(RunFigures run) {
        String delta = Values.delta(run.summary(), run.reference());
        Line value = Line.text(VALUE, Values.size(run.summary(), run.reference()));
        // A delta equal to Values.DASH means there is no deviation to show, so only the size line
        // is returned.
        return Values.DASH.equals(delta) ? value
                : Blocks.Stack.of(value, Line.text(VALUE.color(Style.MUTED), delta));
    }

    /** The note on the settings of the optical comparison. */
    String opticsNote() {
        // The result must have parameters with optics settings here; both are read without a null
        // check.
        OpticsParameters settings = data.result.parameters().opticsSettings();
        String threshold = Format.share(settings.thresholdPercent());
        // A maxFiles of 0 selects the text variant with no file limit. Any other value is passed
        // on as the third argument of the limited variant.
        return settings.maxFiles() == 0
                ? Texts.get("kurz.optik.hinweis.alle", threshold, settings.pages())
                : Texts.get("kurz.optik.hinweis", threshold, settings.pages(), settings.maxFiles());
    }

}
