/*
 * Draws the title page from top to bottom with a running y that starts at Sheet.TOP. Each section
 * draws itself, returns its height, and that height plus a fixed millimetre gap is added to y. The
 * sections are masthead, eyebrow, title, subtitle, the certificate grid, the status strip, a
 * section head, the run overview, the legend, an optional order notice and the fairness notice.
 * The space needed below the overview is computed before it is drawn, so the run cards can be
 * given exactly the height that remains. All drawing goes through the shared pen, and each piece
 * hangs its tag node under root.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.report.html.Format;
import de.cybelio.pruefstand.report.pdf.PdfFonts;
import de.cybelio.pruefstand.report.pdf.TagNode;
import de.cybelio.pruefstand.report.pdf.TagType;
import de.cybelio.pruefstand.report.text.Texts;
import de.cybelio.pruefstand.workspace.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Die Titelseite der Kurzfassung: Kopf, Überschrift, Untertitel, die Leiste der Eckdaten, die Kennzahlen und die Übersicht
 * der Läufe ({@link RunCards} oder {@link RunRows}) mit Legende und Hinweisen.
 */
final class FrontPage {

    /** Bis zu so vielen Läufen erscheint die Übersicht als Karten, darüber als Zeilen. */
    static final int MAX_CARDS = 4;

    private static final Style EYEBROW = Style.CAPS.tracked(0.08F);
    private static final Style H1 = Style.of(PdfFonts.Face.SEMIBOLD, 17, Style.FG).leading(1.15F).tracked(-0.02F);
    private static final Style CERT_LABEL = Style.TINY.leading(1.3F);
    private static final Style CERT_VALUE = Style.of(PdfFonts.Face.REGULAR, 8, Style.FG).leading(1.3F);
    private static final Style CERT_MONO = Style.MONO.leading(1.3684211F);

    private static final Style STRIP_LABEL = Style.of(PdfFonts.Face.MEDIUM, 7.5F, Style.FG);
    private static final Style STRIP_VALUE = Style.of(PdfFonts.Face.SEMIBOLD, 13, Style.FG).leading(1.2F).tracked(-0.01F);

    /** Die relativen Breiten der Spalten der Kennzahlenleiste: Dateien, dann je Status eine. */
    private static final float[] STRIP_SHARES = {0.8F, 1, 1, 1, 1.25F, 1.1F};

    /**
     * The pen and root tag are shared by every drawing method, so calls must run in page order to
     * keep the tag tree in reading order.
     */
    private final ReportData data;
    private final Pen pen;
    private final TagNode root;

    FrontPage(ReportData data, Pen pen, TagNode root) {
        this.data = data;
        this.pen = pen;
        this.root = root;
    }

    /** Zeichnet die Titelseite und liefert die untere Kante des Gezeichneten. */
    float draw() throws IOException {
        ComparisonResult result = data.result;
        float y = Sheet.TOP;
        // The masthead gets the number of sources and returns the height it used.
        y += Brand.masthead(pen, result.sources().size());
        y += Style.mm(4.5);

        // The eyebrow text is upper-cased with the German locale and followed by the result id in
        // small muted monospace.
        Line eyebrow = Line.of(
                new Line.Text(EYEBROW, Texts.get("kurz.eyebrow").toUpperCase(Locale.GERMAN) + " · "),
                new Line.Text(Style.MONO.size(7).color(Style.MUTED), result.id())
        );
        eyebrow.draw(pen, root.add(TagType.P), Sheet.LEFT, y, Sheet.CONTENT);
        y += eyebrow.height(pen, Sheet.CONTENT) + Style.mm(1);

        y += draw(new Blocks.Para(H1, Texts.get("bericht.titel"), 2), TagType.H1, y);
        y += Style.mm(1.2);
        y += draw(new Blocks.Para(Style.BODY_MUTED, lead(result), 2), TagType.P, y);
        y += Style.mm(4.5);

        y += certificate(y);
        y += Style.mm(3);
        y += strip(y) + Style.mm(3);

        Brand.SectionHead head = new Brand.SectionHead(1, Texts.get("kurz.uebersicht"), null, Texts.get("kurz.uebersicht.hinweis"));
        y += Style.mm(4);
        head.draw(pen, root, Sheet.LEFT, y, Sheet.CONTENT);
        y += head.height(pen, Sheet.CONTENT);

        // Der Platz für Legende und Hinweise unter der Übersicht wird vorab gerechnet, damit die Karten bis dahin reichen
        Content order = Sheet.notice(Texts.get("laeufe.reihenfolge.unterschiedlich"));
        Content fair = Sheet.fair(Texts.get("bericht.hinweis.fairness"));
        // The gaps here (2, 4 and, when orders differ, 1.6 mm) must match the ones added after the
        // overview below. If they drift apart, the cards would overlap the legend or leave a gap
        // above it.
        float trailing = Style.mm(2)
                + legendHeight() + Style.mm(4) + fair.height(pen, Sheet.CONTENT)
                + (data.ordersDiffer() ? Style.mm(1.6) + order.height(pen, Sheet.CONTENT) : 0);
        // Cards receive the height left down to Sheet.BOTTOM minus the trailing block. Rows get no
        // height limit.
        y += data.runs.size() <= MAX_CARDS
                ? new RunCards(data, pen).draw(root, y, Sheet.BOTTOM - y - trailing)
                : new RunRows(data, pen).draw(root, y);

        y += Style.mm(2);
        y += legend(y);

        if (data.ordersDiffer()) {
            y += Style.mm(1.6);
            y += draw(order, null, y);
        }
        y += Style.mm(4);
        y += draw(fair, null, y);
        // Returns an absolute y position, not a height.
        return y;
    }

    /**
     * A null tag draws straight under root. Otherwise a new child tag of that type is added first.
     */
    private float draw(Content content, TagType tag, float y) throws IOException {
        content.draw(pen, tag == null ? root : root.add(tag), Sheet.LEFT, y, Sheet.CONTENT);
        return content.height(pen, Sheet.CONTENT);
    }

    /** Der Untertitel mit Dateizahl, Zahl der Läufe, Buchstabe der Referenz und Erstellungszeit. */
    private String lead(ComparisonResult result) {
        // Without a reference run, the letter argument is an empty string.
        RunFigures reference = data.reference();
        return Texts.get("bericht.untertitel", data.files, result.sources().size(),
                reference == null ? "" : reference.letter(), Format.dateTime(result.created()));
    }

    /**
     * Die Leiste der Eckdaten über die volle Inhaltsbreite: vier Gruppen je Reihe, mit senkrechten und waagerechten
     * Trennlinien und gerundetem Rahmen.
     */
    private float certificate(float top) throws IOException {
        // The grid has four equal columns. The text inside each cell is narrower by the horizontal
        // padding on both sides.
        List<String[]> items = certificateItems();
        float cellWidth = Sheet.CONTENT / 4;
        float padX = Style.mm(2.4);
        float padY = Style.mm(1.6);
        float inner = cellWidth - 2 * padX;

        // Die Höhe der längsten Zelle in der Reihe bestimmt alle
        List<Float> rows = new ArrayList<>();
        // Each row's height is its tallest cell, label line plus value, plus vertical padding. The
        // 12 items from certificateItems make three rows of four.
        for (int i = 0; i < items.size(); i += 4) {
            float h = 0;
            for (int j = i; j < Math.min(items.size(), i + 4); j++) {
                h = Math.max(h, CERT_LABEL.lineHeight() + value(items.get(j)).height(pen, inner));
            }
            rows.add(h + 2 * padY);
        }
        float height = rows.stream().reduce(0F, Float::sum);

        // Each item becomes a list item whose label and body are tagged separately.
        TagNode list = root.add(TagType.L);
        float y = top;
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < 4; c++) {
                // A last row with fewer than four items just stops early.
                if (r * 4 + c >= items.size()) {
                    break;
                }
                String[] item = items.get(r * 4 + c);
                TagNode li = list.add(TagType.LI);
                float x = Sheet.LEFT + c * cellWidth + padX;
                pen.text(li.add(TagType.LBL), CERT_LABEL, x, y + padY, item[0]);
                value(item).draw(pen, li.add(TagType.LBODY), x, y + padY + CERT_LABEL.lineHeight(), inner);
            }
            y += rows.get(r);
            // Rules go only between rows, because the rounded frame closes the top and bottom.
            if (r < rows.size() - 1) {
                pen.rule(Sheet.LEFT, Sheet.RIGHT, y, Style.mm(0.25), Style.LINE);
            }
        }
        // The three column separators run the full grid height, even past the cells of a short
        // last row.
        for (int c = 1; c < 4; c++) {
            float x = Sheet.LEFT + c * cellWidth;
            pen.canvas().line(x, top, x, top + height, Style.mm(0.25), Style.LINE);
        }
        pen.canvas().strokeRoundRect(Sheet.LEFT, top, Sheet.CONTENT, height,
                Style.mm(1.2), Style.mm(0.25), Style.LINE);
        return height;
    }

    /**
     * Die Gruppen der Leiste als Beschriftung, Wert und Darstellungsart ({@code ""}, {@code "mono"} oder
     * {@code "chip:"} mit Buchstabe).
     */
    private List<String[]> certificateItems() {
        // Each entry holds three strings: label, value and display kind.
        ComparisonResult result = data.result;
        var p = result.parameters();
        RunFigures reference = data.reference();
        // A missing stored tool version falls back to Version.current(). A missing veraPDF version
        // shows a dash.
        String version = result.versions() != null && result.versions().pruefstand() != null
                ? result.versions().pruefstand() : Version.current();
        String verapdf = result.versions() != null && result.versions().verapdf() != null
                ? result.versions().verapdf() : Values.DASH;
        List<String[]> items = new ArrayList<>();
        items.add(new String[]{Texts.get("kopf.erstellt"), Format.dateTime(result.created()), ""});
        items.add(new String[]{Texts.get("kopf.dateien"), Texts.get("kopf.dateien.wert", data.files), ""});
        // The reference value is paired with a "chip:" kind that carries its letter. Without a
        // reference, it is a dash in plain style.
        items.add(new String[]{Texts.get("kopf.referenz"),
                reference == null ? Values.DASH : Values.label(reference.source()),
                reference == null ? "" : "chip:" + reference.letter()});
        items.add(new String[]{Texts.get("kopf.ablage"), "abgleiche/" + result.id() + "/", "mono"});
        items.add(new String[]{Texts.get("kopf.toleranz.groesse"),
                p == null ? Values.DASH : Texts.get("kopf.toleranz.prozent", p.toleranceSize()), ""});
        items.add(new String[]{Texts.get("kopf.toleranz.aufloesung"),
                p == null ? Values.DASH : Texts.get("kopf.toleranz.prozent", p.toleranceResolution()), ""});
        items.add(new String[]{Texts.get("kopf.toleranz.text"),
                p == null ? Values.DASH : Texts.get("kopf.toleranz.text.wert", p.toleranceText()), ""});
        // A null or blank target level shows the "keine" text instead of a level.
        boolean level = p != null && p.targetLevel() != null && !p.targetLevel().isBlank();
        items.add(new String[]{Texts.get("kopf.soll"),
                level ? Texts.get("kopf.soll.wert", p.targetLevel()) : Texts.get("kopf.soll.keine"), ""});
        items.add(new String[]{Texts.get("kurz.optik"),
                p != null && p.opticsSettings() != null
                        ? Texts.get("kurz.optik.wert", p.opticsSettings().pages(), p.opticsSettings().dpi(),
                        Format.share(p.opticsSettings().thresholdPercent()))
                        : Texts.get("kopf.optik.aus"), ""});
        items.add(new String[]{Texts.get("kopf.pdfua"),
                p == null ? Values.DASH : Texts.get(p.pdfua() ? "kopf.pdfua.an" : "kopf.pdfua.aus"), ""});
        items.add(new String[]{Texts.get("kurz.kopf.pruefstand"), version, "mono"});
        items.add(new String[]{Texts.get("kopf.verapdf"), verapdf, "mono"});
        return items;
    }

    /** Der Wertebereich einer Gruppe: reiner Satz, Buchstabenmarke mit Satz oder Monoschrift. */
    private Content value(String[] item) {
        if ("mono".equals(item[2])) {
            return new Blocks.Para(CERT_MONO, item[1], 2);
        }
        // substring(5) removes the "chip:" prefix and leaves only the letter.
        if (item[2].startsWith("chip:")) {
            return new ChipText(item[2].substring(5), new Blocks.Para(CERT_VALUE, item[1], 2));
        }
        return new Blocks.Para(CERT_VALUE, item[1], 2);
    }

    /** Eine Buchstabenmarke vor dem Referenzwert der Leiste, mittig zur ersten Textzeile ausgerichtet. */
    record ChipText(String letter, Blocks.Para text) implements Content {

        /**
         * The text starts 1 mm after the chip.
         */
        private float indent(Pen pen) {
            return Line.chipWidth(pen, letter) + Style.mm(1);
        }

        @Override
        public float height(Pen pen, float width) {
            // The height is measured from the text alone, at the width left after the chip.
            return text.height(pen, width - indent(pen));
        }

        @Override
        public void draw(Pen pen, TagNode tag, float x, float top, float width) throws IOException {
            // The chip is centred on the first text line: it is shifted down by (line height −
            // CHIP_HEIGHT) / 2.
            float lead = text.style().lineHeight();
            Line.of(new Line.Chip(letter)).draw(pen, tag, x, top + (lead - Line.CHIP_HEIGHT) / 2, width);
            text.draw(pen, tag, x + indent(pen), top, width - indent(pen));
        }
    }

    /** Die Kennzahlenleiste: die Zahl der Dateien und je Status die Anzahl, als Tabelle mit Spaltenköpfen. */
    private float strip(float top) throws IOException {
        float padX = Style.mm(2.4);
        float padY = Style.mm(1.6);
        // All strip cells share one height: padding plus one label line and one value line.
        float height = 2 * padY + STRIP_LABEL.lineHeight() + STRIP_VALUE.lineHeight();
        // The shares add up to 6.15. The first column therefore gets 0.8 / 6.15 ≈ 13 % of the
        // content width.
        float total = 0;
        for (float share : STRIP_SHARES) {
            total += share;
        }

        TagNode table = root.add(TagType.TABLE);
        TagNode labels = table.add(TagType.TR);
        TagNode values = table.add(TagType.TR);
        float x = Sheet.LEFT;
        for (int i = 0; i < STRIP_SHARES.length; i++) {
            float w = Sheet.CONTENT * STRIP_SHARES[i] / total;
            // Column 0 shows the file count. Column i maps to STATUS_ORDER[i − 1], so STATUS_ORDER
            // needs at least five entries.
            String status = i == 0 ? null : ReportData.STATUS_ORDER.get(i - 1);
            Line label = status == null
                    ? Line.text(STRIP_LABEL, Texts.get("zus.dateien"))
                    : Line.of(
                    new Line.Mark(StatusLook.icon(status), StatusLook.color(status), Style.mm(3.1)),
                    new Line.Gap(Style.mm(1)),
                    new Line.Text(STRIP_LABEL.color(StatusLook.color(status)), Texts.get("status." + status)));
            // Beschriftung als Spaltenkopf, Zahl als Datenzelle darunter
            label.draw(pen, labels.th(TagNode.Scope.COLUMN), x + padX, top + padY, w - 2 * padX);
            // The first column shows data.files. Every other column shows data.status for its
            // status.
            String value = Format.count(status == null ? data.files : data.status(status));
            Line.text(STRIP_VALUE, value).draw(pen, values.add(TagType.TD), x + padX, top + padY + STRIP_LABEL.lineHeight(), w - 2 * padX);
            // A separator goes before every column except the first.
            if (i > 0) {
                pen.canvas().line(x, top, x, top + height, Style.mm(0.25), Style.LINE);
            }
            x += w;
        }
        pen.canvas().strokeRoundRect(Sheet.LEFT, top, Sheet.CONTENT, height,
                Style.mm(1.2), Style.mm(0.25), Style.LINE);
        return height;
    }

    /**
     * The height comes from the same legendLines() that legend draws, so the estimate matches what
     * is drawn.
     */
    private float legendHeight() {
        return legendLines().stream().map(line -> line.height(pen, Sheet.CONTENT)).reduce(0F, Float::sum);
    }

    /**
     * Die Legende der Statuswerte mit Farbproben und der Skala. Passt nicht alles in eine Zeile, bricht sie vor der Skala
     * um.
     */
    private List<Line> legendLines() {
        List<Line.Piece> pieces = new ArrayList<>();
        pieces.add(new Line.Text(Style.SMALL, Texts.get("kurz.legende")));
        for (String status : ReportData.STATUS_ORDER) {
            pieces.add(new Line.Gap(Style.mm(3.2)));
            pieces.add(new Line.Swatch(StatusLook.bar(status), Style.mm(2.4)));
            pieces.add(new Line.Gap(Style.mm(1)));
            pieces.add(new Line.Text(Style.SMALL, Texts.get("status." + status)));
        }
        Line.Text scale = new Line.Text(Style.SMALL, Texts.get("kurz.legende.skala"));

        List<Line.Piece> joined = new ArrayList<>(pieces);
        joined.add(new Line.Gap(Style.mm(3.2)));
        joined.add(scale);
        Line one = Line.of(joined);
        // The whole legend stays on one line when it fits the content width. Otherwise the scale
        // text moves to its own second line.
        if (one.naturalWidth(pen) <= Sheet.CONTENT) {
            return List.of(one);
        }
        return List.of(Line.of(pieces), Line.of(scale));
    }

    /**
     * Returns the height of all the drawn legend lines.
     */
    private float legend(float top) throws IOException {
        TagNode p = root.add(TagType.P);
        float y = top;
        for (Line line : legendLines()) {
            line.draw(pen, p, Sheet.LEFT, y, Sheet.CONTENT);
            y += line.height(pen, Sheet.CONTENT);
        }
        return y - top;
    }

    /** Die Kürzel der Vergleichsläufe als Buchstabenfolge. */
    static String comparisonLetters(ReportData data) {
        // The letters come from the abbreviation of each comparison run's source, in the order of
        // comparisons().
        return Values.letters(data.comparisons().stream().map(run -> run.source().abbreviation()).toList());
    }
}
