/*
 * Turns ReportData into the ordered list of Flow units for the sections on runs, assessment and
 * files. units() creates a fresh instance and calls runs(), then assessment() only if the data is
 * assessed, then files(); all three append to the shared units list. Section numbers come from a
 * counter that starts at 2 and goes up with each section() call, so the numbering follows call
 * order. Each table is followed by its notes as notice units.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.text.Texts;

import java.util.ArrayList;
import java.util.List;

/**
 * Abschnitte des Kurzberichts zu Läufen, Bewertung und Dateien.
 */
final class Evidence {

    private static final float SECTION_SPACE = Style.mm(5.5);
    private static final float SECTION_SPACE_TOP = Style.mm(4);

    private static final float NOTE_SPACE = Style.mm(1.6);
    private final ReportData data;

    private final List<Flow.Unit> units = new ArrayList<>();
    /**
     * Starts at 2 and goes up once per section. For example, a column layout numbers its runs
     * sections 2 and 3, and the next section gets 4.
     */
    private int number = 2;

    /**
     * Bis zu so vielen Läufen stehen die Läufe als Spalten in den Tabellen; darüber werden sie
     * zu Zeilen.
     */
    static final int MAX_COLUMNS = 3;

    private Evidence(ReportData data) {
        this.data = data;
    }

    static List<Flow.Unit> units(ReportData data, int notes, int files) {
        Evidence evidence = new Evidence(data);
        evidence.runs();
        if (data.assessed()) {
            evidence.assessment(notes);
        }
        evidence.files(files);
        return evidence.units;
    }

    private void runs() {
        // Up to 3 runs, the runs are laid out as columns in two sections. With 4 or more runs, row
        // tables are used and a third categories section is added.
        boolean columns = data.runs.size() <= Evidence.MAX_COLUMNS;
        List<String> orderNote = data.ordersDiffer()
                ? List.of(Texts.get("laeufe.reihenfolge.unterschiedlich")) : List.of();
        // The optics note comes from RunTables even in the row layout, and it always follows the
        // last table of the runs part.
        List<String> opticsNote = data.optics() ? List.of(new RunTables(data).opticsNote()) : List.of();
        if (columns) {
            RunTables tables = new RunTables(data);
            section(Texts.get("kurz.laeufe.titel"), null, Texts.get("laeufe.hinweis"));
            table(tables.runs(), orderNote);
            section(Texts.get("kurz.zus.titel"), null, Texts.get("kurz.zus.hinweis.spalten"));
            table(tables.summary(), opticsNote);
            return;
        }
        RunRowTables tables = new RunRowTables(data);
        section(Texts.get("kurz.laeufe.titel"), null, Texts.get("kurz.laeufe.hinweis.zeilen"));
        table(tables.runs(), orderNote);
        section(Texts.get("kurz.zus.titel"), null, Texts.get("kurz.zus.hinweis.zeilen"));
        // In the row layout the summary gets no note, because the optics note follows the
        // categories table instead.
        table(tables.summary(), List.of());
        section(Texts.get("kurz.kat.titel"), null, Texts.get("kurz.kat.hinweis"));
        table(tables.categories(), opticsNote);
    }

    private void assessment(int notes) {
        AssessmentTables tables = new AssessmentTables(data);
        section(Texts.get("nutzer"), Texts.get("kurz.bew.badge"), Texts.get("kurz.bew.hinweis"));
        table(tables.quotas(), tables.remarks());

        section(Texts.get("kurz.notizen.titel"), null, Texts.get("nutzer"));
        int total = data.notes.total();
        // With no notes at all, a notice replaces the table.
        if (total == 0) {
            notice(Texts.get("kurz.notizen.keine"), false);
            return;
        }
        // pick may return fewer notes than requested; the status line reports the number shown
        // against the total.
        List<Notes.Note> shown = data.notes.pick(notes);
        String stand = Texts.get("kurz.notizen.stand", shown.size(), total);
        if (shown.isEmpty()) {
            notice(stand, false);
        } else {
            table(tables.notes(shown), List.of(stand));
        }
    }

    private void files(int files) {
        int total = data.ranking.candidates();
        // Limits the list to the requested number, or to as many top entries as exist.
        List<Ranking.Ranked> shown = data.ranking.top().subList(0,
                Math.min(files, data.ranking.top().size()));
        section(Texts.get("kurz.dateien.titel"), null,
                total == 0 ? null : Texts.get("kurz.dateien.hinweis", shown.size(), total));
        if (total == 0) {
            notice(Texts.get("kurz.dateien.keine"), false);
            return;
        }
        RunFigures reference = data.reference();
        // Without a reference run an empty string is used in place of its letter.
        String stand = Texts.get("kurz.dateien.stand", reference == null ? "" : reference.letter(), total);
        if (shown.isEmpty()) {
            notice(stand, false);
        } else {
            table(new FileTable(data).table(shown), List.of(stand));
        }
    }

    private void section(String title, String badge, String hint) {
        units.add(new Flow.ContentUnit(
                new Brand.SectionHead(number++, title, badge, hint), Sheet.CONTENT,
                SECTION_SPACE, SECTION_SPACE_TOP, true));
    }

    private void table(Table table, List<String> notes) {
        // The last argument tells Flow.table whether notes will follow the table.
        units.addAll(Flow.table(table, 0, !notes.isEmpty()));
        notes.forEach(text -> notice(text, false));
    }

    private void notice(String text, boolean keep) {
        // Notices go in with NOTE_SPACE, no top space, and the given keep flag; section heads are
        // always added with keep set to true.
        units.add(new Flow.ContentUnit(Sheet.notice(text), Sheet.CONTENT, NOTE_SPACE, 0, keep));
    }
}
