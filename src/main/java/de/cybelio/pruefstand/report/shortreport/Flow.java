package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.report.pdf.TagNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Das Fließlayout des Berichts: eine lineare Folge von Einheiten wird auf Seiten verteilt. Keine Einheit bricht über eine
 * Seite, zusammengehaltene Einheiten wandern gemeinsam, und eine über den Umbruch reichende Tabelle wiederholt ihren Kopf.
 */
final class Flow {

    /** Eine Umbrucheinheit: ein Tabellenkopf, eine Tabellenzeile oder ein Inhaltsblock. */
    interface Unit {

        /** Die Höhe der Einheit in Punkt. */
        float height(Pen pen);

        /** Der Abstand vor der Einheit, abhängig davon, ob sie oben auf einer Seite steht. */
        default float spaceBefore(boolean atTop) {
            return 0;
        }

        /** Ob die Einheit mit der folgenden auf derselben Seite bleiben muss. */
        default boolean keepWithNext() {
            return false;
        }

        /** Die zugrunde liegende Tabelle, für die Kopf-Wiederholung. */
        default Table table() {
            return null;
        }

        /** Die Zeichnung am horizontalen Rand {@code x} mit der oberen Kante {@code top}. */
        void draw(Pen pen, TagNode root, float x, float top) throws IOException;
    }

    /** Eine Einheit mit ihrer Platzierung. */
    record Placement(Unit unit, int page, float top, boolean repeatHead) {

        /** Zeichnet die Einheit samt wiederholtem Kopf. */
        void draw(Pen pen, TagNode root, float x) throws IOException {
            float y = top;
            if (repeatHead) {
                y += unit.table().drawHead(pen, root, x, y, false);
            }
            unit.draw(pen, root, x, y);
        }
    }

    private Flow() {
    }

    /**
     * Verteilt die Einheiten auf die Seiten. Eine Gruppe aus {@code keepWithNext}-Einheiten und der ihr folgenden wandert
     * gemeinsam auf die nächste Seite, wenn sie auf der laufenden nicht mehr Platz findet.
     */
    static List<Placement> plan(Pen pen, List<Unit> units, float top, float bottom) {
        List<Placement> out = new ArrayList<>();
        int page = 0;
        float y = top;
        for (int i = 0; i < units.size(); i++) {
            Unit unit = units.get(i);
            boolean atTop = y == top;
            // The needed height covers the whole keep group (e.g. table head plus first row), so
            // the group moves to the next page as one block.
            float needed = unit.spaceBefore(atTop) + groupHeight(pen, units, i);
            // A unit already at the top of a page is placed even if its group is taller than the
            // page. It then runs past the bottom instead of producing endless empty pages.
            if (!atTop && y + needed > bottom) {
                page++;
                y = top;
                atTop = true;
            }
            // Spacing is asked for again after a possible break, so a unit moved to a new page
            // gets its top-of-page spacing.
            y += unit.spaceBefore(atTop);
            // The head is repeated only for a row unit that lands at the top of a later page of a
            // table already started. A head unit draws its own head, so it is excluded.
            boolean repeat = atTop
                    && unit.table() != null
                    && !(unit instanceof HeadUnit)
                    && page > 0
                    && continues(out, unit.table());
            out.add(new Placement(unit, page, y, repeat));
            if (repeat) {
                // The next unit starts below the repeated head. Placement.top is the head's top,
                // and Placement.draw shifts the row down by the head height.
                y += unit.table().headHeight(pen);
            }
            y += unit.height(pen);
        }
        return out;
    }

    /** Die Seitenzahl des Planes. */
    static int pages(List<Placement> plan) {
        // Pages only ever increase along the plan, so the last placement holds the highest page.
        return plan.isEmpty() ? 0 : plan.get(plan.size() - 1).page() + 1;
    }

    /** Die untere Kante des belegten Inhalts auf der Seite. */
    static float bottom(Pen pen, List<Placement> plan, int page) {
        float max = 0;
        for (Placement p : plan) {
            if (p.page() == page) {
                // The repeated head must be counted here exactly as plan counts it, or the page
                // bottom comes out too high.
                float h = p.unit().height(pen) + (p.repeatHead() ? p.unit().table().headHeight(pen) : 0);
                max = Math.max(max, p.top() + h);
            }
        }
        return max;
    }

    private static float groupHeight(Pen pen, List<Unit> units, int from) {
        float height = units.get(from).height(pen);
        int i = from;
        // The loop stops at the last unit, so a keep flag on the final unit has no effect.
        while (units.get(i).keepWithNext() && i + 1 < units.size()) {
            i++;
            // Followers in a group never start a page, so their spacing is the not-at-top value.
            height += units.get(i).spaceBefore(false) + units.get(i).height(pen);
        }
        return height;
    }

    /** Ob schon eine Einheit der Tabelle platziert wurde. */
    private static boolean continues(List<Placement> placed, Table table) {
        // Tables are matched by identity. Every new top-of-page unit scans all placements made so
        // far.
        return placed.stream().anyMatch(p -> p.unit().table() == table);
    }

    /** Der Kopf einer Tabelle als Umbrucheinheit. */
    record HeadUnit(Table table, float space) implements Unit {

        @Override
        public float height(Pen pen) {
            return table.headHeight(pen);
        }

        @Override
        public float spaceBefore(boolean atTop) {
            return space;
        }

        @Override
        public boolean keepWithNext() {
            // Der Kopf bleibt mit der ersten Zeile zusammen
            return true;
        }

        @Override
        public void draw(Pen pen, TagNode root, float x, float top) throws IOException {
            table.drawHead(pen, root, x, top, true);
        }
    }

    /** Eine Tabellenzeile als Umbrucheinheit. */
    record RowUnit(Table table, Table.Row row, boolean keep) implements Unit {

        @Override
        public float height(Pen pen) {
            return table.height(pen, row);
        }

        @Override
        public boolean keepWithNext() {
            return keep || row.keep();
        }

        @Override
        public void draw(Pen pen, TagNode root, float x, float top) throws IOException {
            table.drawRow(pen, root, row, x, top);
        }
    }

    /** Eine einfache Inhaltseinheit. */
    record ContentUnit(Content content, float width, float space, float spaceAtTop, boolean keep) implements Unit {

        @Override
        public float height(Pen pen) {
            return content.height(pen, width);
        }

        @Override
        public float spaceBefore(boolean atTop) {
            return atTop ? spaceAtTop : space;
        }

        @Override
        public boolean keepWithNext() {
            return keep;
        }

        @Override
        public void draw(Pen pen, TagNode root, float x, float top) throws IOException {
            content.draw(pen, root, x, top, width);
        }
    }

    /** Die Einheiten einer Tabelle: der Kopf, dann die Zeilen; die letzte Zeile wahlweise mit dem Folgenden verbunden. */
    static List<Unit> table(Table table, float space, boolean keepLastRow) {
        List<Unit> out = new ArrayList<>();
        out.add(new HeadUnit(table, space));
        List<Table.Row> rows = table.body();
        for (int i = 0; i < rows.size(); i++) {
            boolean last = i == rows.size() - 1;
            // Example with 5 rows: row index 3 keeps with row 4. With one or two rows nothing is
            // kept together, and only the head stays with the first row.
            boolean beforeLast = rows.size() >= 3 && i == rows.size() - 2;
            // Ab drei Zeilen bleibt die vorletzte mit der letzten zusammen, damit keine Zeile allein auf eine Folgeseite gerät
            out.add(new RowUnit(table, rows.get(i), keepLastRow && last || beforeLast));
        }
        return out;
    }
}
