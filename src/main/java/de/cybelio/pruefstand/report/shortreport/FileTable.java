/*
 * Builds the short report's file table from the comparison runs in ReportData and a list of ranked
 * files that is already sorted. The table has four fixed leading columns: number, path, status and
 * one narrow count column per comparison run. A flexible excerpt column comes last. The head row
 * is filled first, then one body row per file in the order given, numbered from 1.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.html.Format;
import de.cybelio.pruefstand.report.pdf.PdfFonts;
import de.cybelio.pruefstand.report.text.Texts;

import java.util.ArrayList;
import java.util.List;

/**
 * Die Dateitabelle der Kurzfassung: laufende Nummer, Pfad, Status, die Anzahl je Vergleichslauf und ein Auszug der
 * Befunde.
 */
final class FileTable {

    /**
     * Styles shared by every body row. MISSING is smaller and muted so that an absent file stands
     * apart from a real count.
     */
    private static final Style CELL = Style.of(PdfFonts.Face.REGULAR, 8, Style.FG).leading(1.3F);
    private static final Style PATH = Style.of(PdfFonts.Face.MONO, 7.2F, Style.FG).leading(13 / 9F);
    private static final Style STATUS = Style.of(PdfFonts.Face.SEMIBOLD, 8, Style.FG).leading(1.3F);
    private static final Style MISSING = Style.of(PdfFonts.Face.REGULAR, 7, Style.MUTED).leading(1.04F / 0.7F);

    private final ReportData data;

    FileTable(ReportData data) {
        this.data = data;
    }

    /** Die Tabelle über die übergebenen, schon sortierten Dateien; die Zeilenfolge entspricht ihr. */
    Table table(List<Ranking.Ranked> files) {
        var comparisons = data.comparisons();
        var columns = new ArrayList<>(List.of(
                Table.Column.fixed(Style.mm(7)), Table.Column.fixed(Style.mm(47)), Table.Column.fixed(Style.mm(31))
        ));
        // One 8 mm column per comparison gives 4 + n columns in all. A body row only lines up with
        // the head when file.counts() has exactly n entries.
        comparisons.forEach(run -> columns.add(Table.Column.fixed(Style.mm(8))));
        // The excerpt column is the only flex column.
        columns.add(Table.Column.flex());
        Table table = new Table(columns, Sheet.CONTENT, Style.mm(1.1));

        List<Table.Cell> head = new ArrayList<>();
        head.add(Table.Cell.of(Line.text(Style.HEAD, Texts.get("kurz.dateien.nr")).right()));
        head.add(Table.Cell.of(Line.text(Style.HEAD, Texts.get("kurz.dateien.datei"))));
        head.add(Table.Cell.of(Line.text(Style.HEAD, Texts.get("kurz.dateien.status"))));
        // Each comparison is headed by its letter chip, right-aligned like the counts beneath it.
        comparisons.forEach(run -> head.add(
                Table.Cell.of(Line.of(new Line.Chip(run.letter())).right())
        ));
        head.add(Table.Cell.of(Line.text(Style.HEAD, Texts.get("kurz.dateien.auszug"))));
        table.head(head);

        // The running number counts display rows from 1, whatever rank a file has.
        int number = 1;
        for (Ranking.Ranked file : files) {
            List<Table.Cell> cells = new ArrayList<>();
            // Unlike the other cells, the number is built with Cell.head.
            cells.add(Table.Cell.head(Line.text(CELL.color(Style.MUTED), String.valueOf(number++)).right()));
            cells.add(Table.Cell.of(Blocks.Para.path(PATH, file.path())));
            // Icon, label colour and label text all come from StatusLook for the same status, so
            // the three always agree.
            cells.add(Table.Cell.of(Line.of(
                    new Line.Mark(StatusLook.icon(file.status()), StatusLook.color(file.status()), Style.mm(2.8)),
                    new Line.Gap(Style.mm(1)),
                    new Line.Text(STATUS.color(StatusLook.color(file.status())), StatusLook.label(file.status()))
            )));
            // Eine negative Anzahl steht für eine im Lauf fehlende Datei
            for (int count : file.counts()) {
                // Any negative count prints the "fehlt" text. Zero and positive counts go through
                // Format.count.
                cells.add(Table.Cell.of(count < 0
                        ? Line.text(MISSING, Texts.get("kurz.dateien.fehlt")).right()
                        : Line.text(CELL, Format.count(count)).right()));
            }
            // Findings are joined with " · ". An empty list leaves the cell blank.
            cells.add(Table.Cell.of(Line.text(CELL, String.join(" · ", file.texts()))));
            table.row(Table.row(cells, Style.mm(0.55)));
        }
        return table;
    }
}
