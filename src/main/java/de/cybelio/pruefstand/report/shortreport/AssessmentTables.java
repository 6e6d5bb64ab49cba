/*
 * Builds the assessment part of the short report from one ReportData: a quota table with one row
 * per comparison run, the remark strings shown beneath it, and a table of selected notes. quotas()
 * sets up eight columns, or nine when identical files count as equivalent. It fills a header whose
 * verdict columns follow VERDICTS, then adds one row per comparison, with share() and QuotaCell
 * drawing the per-verdict and good-percent cells. A run without a quota shows a dash in its cells.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.compare.model.AssessmentSummary;
import de.cybelio.pruefstand.compare.model.Quota;
import de.cybelio.pruefstand.report.html.Format;
import de.cybelio.pruefstand.report.pdf.PdfFonts;
import de.cybelio.pruefstand.report.pdf.TagNode;
import de.cybelio.pruefstand.report.text.Texts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tabellen zur Bewertung: Quoten je Vergleichslauf und ausgewählte Notizen.
 */
final class AssessmentTables {

    private static final Style CELL = Style.of(PdfFonts.Face.REGULAR, 8.5f, Style.FG).leading(1.3f);
    private static final Style CELL_MUTED = CELL.color(Style.MUTED);
    private static final Style QUOTA = Style.of(PdfFonts.Face.SEMIBOLD, 8.5f, Style.FG).leading(1.3f);
    private static final Style TIGHT = Style.of(PdfFonts.Face.REGULAR, 8f, Style.FG).leading(1.3f);
    private static final Style PATH = Style.of(PdfFonts.Face.MONO, 7.2f, Style.FG).leading(26f / 18f);

    /**
     * The order here drives both the header and every row in quotas(), so labels and counts stay
     * aligned. Each entry also forms the text key "urteil." plus the verdict and is mapped to a
     * count in share(), where anything other than the first three falls through to unusable().
     */
    private static final List<String> VERDICTS =
            List.of("besser", "gleichwertig", "schlechter", "unbrauchbar");
    private final ReportData data;

    AssessmentTables(ReportData data) {
        this.data = data;
    }

    /**
     * Quoten der Vergleichsläufe. Gilt „identisch = gleichwertig“, kommt die Quote
     * einschließlich der identischen Dateien als weitere Spalte hinzu.
     */
    Table quotas() {
        // This flag controls three things at once: the extra column width, the extra header cell
        // and the extra cell in each row. All three must change together so that every row has as
        // many cells as there are columns (8 or 9).
        boolean identical = data.result.assessment().identicalAsEquivalent();
        // The first column is the 9 mm run letter and the second is a flexible quota column that
        // takes the remaining width. Four verdict columns follow, then the assessed and unassessed
        // counts. The list is mutable so the optional identical column can be appended.
        List<Table.Column> columns = new java.util.ArrayList<>(List.of(
                Table.Column.fixed(Style.mm(9)), Table.Column.flex(), Table.Column.fixed(Style.mm(19)),
                Table.Column.fixed(Style.mm(24)), Table.Column.fixed(Style.mm(21)),
                Table.Column.fixed(Style.mm(25)), Table.Column.fixed(Style.mm(15)),
                Table.Column.fixed(Style.mm(15))));
        if (identical) {
            columns.add(Table.Column.fixed(Style.mm(18)));
        }
        Table table = new Table(columns, Sheet.CONTENT, Style.mm(1.6));

        List<Table.Cell> head = new java.util.ArrayList<>();
        head.add(Table.Cell.of(Line.text(Style.HEAD, Texts.get("kurz.zeilen.lauf"))));
        // Header labels may wrap to at most two lines.
        head.add(Table.Cell.of(new Blocks.Para(Style.HEAD, Texts.get("kurz.gleichwertig"), 2)));
        // Each verdict header is an icon, a 1 mm gap and the label, right-aligned like the numbers
        // below it.
        for (String verdict : VERDICTS) {
            head.add(Table.Cell.of(Line.of(
                    new Line.Mark(StatusLook.verdictIcon(verdict), Style.MUTED, Style.mm(2.8)),
                    new Line.Gap(Style.mm(1)), new Line.Text(Style.HEAD, Texts.get("urteil." + verdict))).right()));
        }
        head.add(Table.Cell.of(new Blocks.Para(Style.HEAD, Texts.get("kurz.bew.bewertet"), 2).alignRight()));
        head.add(Table.Cell.of(new Blocks.Para(Style.HEAD, Texts.get("kurz.bew.nicht"), 2).alignRight()));
        if (identical) {
            head.add(Table.Cell.of(new Blocks.Para(Style.HEAD, Texts.get("kurz.bew.identisch"), 2).alignRight()));
        }
        table.head(head);

        // Quota may be null for a run, so every cell below checks for it separately.
        for (RunFigures run : data.comparisons()) {
            Quota quota = run.quota();
            List<Table.Cell> cells = new java.util.ArrayList<>();
            cells.add(Table.Cell.head(Line.of(new Line.Chip(run.letter()))));
            cells.add(Table.Cell.of(new QuotaCell(quota)));
            for (String verdict : VERDICTS) {
                cells.add(Table.Cell.of(share(quota, verdict)));
            }
            cells.add(Table.Cell.of(Line.text(CELL, quota == null ? Values.DASH : Format.count(quota.assessed())).right()));
            cells.add(Table.Cell.of(
                    Line.text(CELL, quota == null ? Values.DASH : Format.count(quota.unassessed())).right()));
            if (identical) {
                // Shows a dash when there is no quota or when no identical files were counted.
                // Otherwise it shows equivalentOrBetterPercent.
                cells.add(Table.Cell.of(Line.text(CELL, quota == null || quota.identicalCounted() == 0
                        ? Values.DASH : Values.percent(quota.equivalentOrBetterPercent())).right()));
            }
            table.row(Table.row(cells, Style.mm(0.8)));
        }
        return table;
    }

    /** Anzahl und, gedämpft dahinter, ihr Anteil an den bewerteten Dateien. */
    private static Content share(Quota quota, String verdict) {
        // Without a quota the cell is a single dash instead of a count and share.
        if (quota == null) {
            return Line.text(CELL, Values.DASH).right();
        }
        // A verdict string outside the first three cases is counted as unusable.
        int count = switch (verdict) {
            case "besser" -> quota.better();
            case "gleichwertig" -> quota.equivalent();
            case "schlechter" -> quota.worse();
            default -> quota.unusable();
        };
        // The muted share uses quota.assessed() as its base, the same figure shown in the assessed
        // column. For example, 3 better out of 12 assessed passes 3 and 12 to Format.share.
        return Line.of(new Line.Text(CELL, Format.count(count)),
                new Line.Text(CELL_MUTED, " · " + Format.share(count, quota.assessed()))).right();
    }

    /** Hinweise unter den Quoten: veraltete Urteile und verwaiste Bewertungen. */
    List<String> remarks() {
        List<String> out = new java.util.ArrayList<>();
        // Emits a remark only when at least one verdict is stale, and passes that count into the
        // text.
        if (data.staleVerdicts > 0) {
            out.add(Texts.get("zus.bewertung.veraltet", data.staleVerdicts));
        }
        List<AssessmentSummary.Orphan> orphaned = data.result.assessment().orphaned();
        // A null list and an empty list are treated the same: no orphan remark.
        if (orphaned != null && !orphaned.isEmpty()) {
            out.add(Texts.get("zus.bewertung.verwaist", orphaned.size()));
        }
        return out;
    }

    /**
     * Tabelle der ausgewählten Notizen mit Lauf, Urteil, Datei und Notiztext.
     */
    Table notes(List<Notes.Note> shown) {
        // The columns are an 8.5 mm run letter, a 24 mm verdict, a 53 mm path and a flexible note
        // text.
        Table table = new Table(List.of(
                Table.Column.fixed(Style.mm(8.5)), Table.Column.fixed(Style.mm(24)),
                Table.Column.fixed(Style.mm(53)), Table.Column.flex()), Sheet.CONTENT, Style.mm(1.4));
        table.head(List.of(Table.Cell.of(Line.text(Style.HEAD, Texts.get("kurz.zeilen.lauf"))),
                Table.Cell.of(Line.text(Style.HEAD, Texts.get("kurz.notizen.urteil"))),
                Table.Cell.of(Line.text(Style.HEAD, Texts.get("kurz.notizen.datei"))),
                Table.Cell.of(Line.text(Style.HEAD, Texts.get("kurz.notizen.notiz")))));
        // Rows keep the order of the given list; no selection or sorting happens here.
        for (Notes.Note note : shown) {
            table.row(Table.row(List.of(Table.Cell.head(Line.of(new Line.Chip(note.letter()))),
                    Table.Cell.of(Line.of(
                            new Line.Mark(StatusLook.verdictIcon(note.verdict()), Style.FG, Style.mm(2.8)),
                            new Line.Gap(Style.mm(1)),
                            new Line.Text(TIGHT, Texts.get("urteil." + note.verdict())))),
                    Table.Cell.of(Blocks.Para.path(PATH, note.path())),
                    Table.Cell.of(Line.text(TIGHT, Texts.get("kurz.notizen.zitat", oneLine(note.text()))))),
                    Style.mm(0.55)));
        }
        return table;
    }

    private static String oneLine(String text) {
        // Every run of whitespace, including line breaks and tabs, becomes one space, and the ends
        // are trimmed. For example, "a\n\n b " becomes "a b".
        return text.replaceAll("\\s+", " ").strip();
    }

    /** Gut-Quote als Prozentzahl mit Balken in einer Zelle. */
    private record QuotaCell(Quota quota) implements Content {
        /**
         * The height is always one QUOTA line; the bar is drawn inside that same line.
         */
        @Override
        public float height(Pen pen, float w) {
            return QUOTA.lineHeight();
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float w) throws IOException {
            // Two fallbacks exist. With no quota the cell shows a dash; with a quota but no
            // goodPercent it shows the muted "not assessed" text.
            if (quota == null || quota.goodPercent() == null) {
                Line.text(CELL_MUTED, quota == null ? Values.DASH : Texts.get("kurz.nicht.bewertet"))
                        .draw(pen, tag, x, top, w);
                return;
            }
            String value = Format.one(quota.goodPercent()) + " %";
            Line.text(QUOTA, value).draw(pen, tag, x, top, w);
            // The bar starts 13 mm right of the cell edge, leaving room for the percentage. In
            // cells narrower than 13 mm its width is clamped to 0.
            float barX = x + Style.mm(13);
            float barW = Math.max(0, w - Style.mm(13));
            // The 1.5 mm bar is vertically centred in the text line and filled by goodPercent
            // divided by 100, so 75 fills 0.75 of it.
            pen.bar(barX, top + (QUOTA.lineHeight() - Style.mm(1.5)) / 2, barW, Style.mm(1.5),
                    quota.goodPercent() / 100.0, Style.INK);
        }
    }
}
