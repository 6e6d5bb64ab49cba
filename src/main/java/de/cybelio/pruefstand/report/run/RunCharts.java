/*
 * Renders two sections of the run report into the caller's HtmlWriter: a table of response-time
 * percentiles and a timeline chart. timeline draws an SVG whose viewBox is W by H, with the plot
 * area inset by fixed margins. niceTop picks the y-axis ceiling, y maps a value to a vertical
 * position, and path turns one percentile of every slice into a polyline. table then repeats the
 * same values in a collapsible block. Both entry points read only RunReport.statistics() and write
 * where the caller invokes them, using RunReportWriter.section for their headings.
 */
package de.cybelio.pruefstand.report.run;

import de.cybelio.pruefstand.report.html.Format;
import de.cybelio.pruefstand.report.html.HtmlWriter;
import de.cybelio.pruefstand.report.text.Texts;
import de.cybelio.pruefstand.workspace.format.RunReport;

import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

/**
 * Die Antwortzeiten und der Zeitverlauf eines Laufberichts: Tabelle der Perzentile und SVG-Diagramm mit
 * aufklappbarer Wertetabelle. Ausgelagert aus {@link RunReportWriter}.
 */
final class RunCharts {

    /**
     * Canvas size in SVG user units; after the margins the plot area is 700 wide (760 − 48 − 12)
     * and 170 high (210 − 12 − 28).
     */
    private static final double W = 760;
    private static final double H = 210;
    /**
     * The left margin holds the y-axis labels and the bottom margin holds the time labels.
     */
    private static final double LEFT = 48;
    private static final double RIGHT = 12;
    private static final double TOP = 12;
    private static final double BOTTOM = 28;

    private RunCharts() {
    }

    /**
     * Antwortzeiten als Tabelle. Nur wenn erfolgreiche oder alle Aufrufe gemessen wurden.
     */
    static void responseTimes(HtmlWriter w, RunReport r) {
        RunReport.Statistics st = r.statistics();
        // When neither successful nor all calls have statistics, the whole section is skipped,
        // heading included.
        if (st == null || (st.successful() == null && st.all() == null)) {
            return;
        }
        // rows and labels are parallel arrays indexed together, so a null row drops only that line
        // and its label.
        var rows = new RunReport.Stats[]{st.successful(), st.all()};
        var labels = new String[]{Texts.get("lauf.antwortzeiten.erfolgreich"),
                Texts.get("lauf.antwortzeiten.alle")};
        RunReportWriter.section(w, Texts.get("lauf.antwortzeiten"), null);
        w.open("table", "class", "mx num", "aria-label", Texts.get("lauf.antwortzeiten.tabelle"));
        w.open("thead").open("tr").open("th").el("span", Texts.get("lauf.antwortzeiten.aufrufe"), "class", "sr").close("th");
        for (String h : List.of("anzahl", "min", "p50", "p95", "p99", "max", "mittel")) {
            // Percentile headers are shown literally; the other keys are looked up as texts.
            w.el("th", h.startsWith("p") ? h : Texts.get("lauf.antwortzeiten." + h), "class", "r");
        }
        w.close("tr").close("thead").open("tbody");
        for (int i = 0; i < rows.length; i++) {
            RunReport.Stats s = rows[i];
            if (s == null) {
                continue;
            }
            w.open("tr").el("td", labels[i], "class", "k").el("td", Format.count(s.count()), "class", "r");
            // The order must match the header columns after the count: min, p50, p95, p99, max,
            // mean.
            for (double v : new double[]{s.min(), s.p50(), s.p95(), s.p99(), s.max(), s.mean()}) {
                w.el("td", Format.seconds(v), "class", "r");
            }
            w.close("tr");
        }
        w.close("tbody").close("table");
    }

    /**
     * Zeitverlauf: Antwortzeitperzentile je Zeitscheibe.
     *
     * <p>
     * Als SVG mit einer Tabelle der Werte im aufklappbaren Block darunter.
     */
    static void timeline(HtmlWriter w, RunReport r) {
        RunReport.Statistics st = r.statistics();
        List<RunReport.Slice> series = st == null || st.series() == null ? List.of() : st.series();
        RunReportWriter.section(w, Texts.get("lauf.zeitverlauf"), Texts.get("lauf.zeitverlauf.titel"));
        // A line needs at least two points, so fewer than two slices produce only a note under the
        // heading.
        if (series.size() < 2) {
            w.el("p", Texts.get("lauf.zeitverlauf.leer"), "class", "muted");
            return;
        }

        // The start of the last slice is taken as the right edge of the time axis.
        double maxX = series.get(series.size() - 1).startSeconds();
        // The ceiling is derived from the highest p99 alone; y clamps any larger p50 or p95 to the
        // top edge.
        double top = niceTop(series.stream().mapToDouble(RunReport.Slice::p99).max().orElse(1.0));

        w.open("svg", "class", "chart", "viewBox", "0 0 " + (int) W + " " + (int) H, "role", "img",
                "aria-label", Texts.get("lauf.zeitverlauf.diagramm", st.intervalSeconds()));
        // Five grid lines at 0, ¼, ½, ¾ and the full ceiling; for a ceiling of 2.5 these are 0,
        // 0.625, 1.25, 1.875 and 2.5 seconds.
        for (int i = 0; i <= 4; i++) {
            double v = top * i / 4.0;
            double y = y(v, top);
            w.raw(String.format(Locale.ROOT, "<line class=\"grid\" x1=\"%.0f\" y1=\"%.1f\" x2=\"%.0f\" y2=\"%.1f\"/>",
                    LEFT, y, W - RIGHT, y));
            w.raw(String.format(Locale.ROOT, "<text x=\"%.0f\" y=\"%.1f\" text-anchor=\"end\">%s</text>",
                    LEFT - 6, y + 4, HtmlWriter.escape(Format.one(v).replace(",0", "") + " s")));
        }
        w.raw(String.format(Locale.ROOT, "<text x=\"%.0f\" y=\"%.0f\">0 s</text>", LEFT, H - 6));
        w.raw(String.format(Locale.ROOT, "<text x=\"%.0f\" y=\"%.0f\" text-anchor=\"end\">%s</text>",
                W - RIGHT, H - 6, HtmlWriter.escape(Format.duration(maxX))));

        // Later polylines paint over earlier ones where they overlap, so the drawing order p99,
        // p50, p95 decides which line stays on top.
        w.raw(path("p99", series, maxX, top, sl -> sl.p99()));
        w.raw(path("p50", series, maxX, top, sl -> sl.p50()));
        w.raw(path("p95", series, maxX, top, sl -> sl.p95()));
        w.close("svg");
        w.el("div", Texts.get("lauf.zeitverlauf.legende"), "class", "hint");
        table(w, series);
    }

    private static String path(String css, List<RunReport.Slice> series, double maxX, double top,
                               ToDoubleFunction<RunReport.Slice> v) {
        StringBuilder pts = new StringBuilder();
        for (RunReport.Slice sl : series) {
            // Start times scale linearly into the plot width: with maxX 600 and a start of 300, x
            // = 48 + 0.5 × 700 = 398. A maxX of 0 puts every point at LEFT instead of dividing by
            // zero.
            double x = LEFT + (maxX == 0 ? 0 : sl.startSeconds() / maxX) * (W - LEFT - RIGHT);
            pts.append(String.format(Locale.ROOT, "%.1f,%.1f ", x, y(v.applyAsDouble(sl), top)));
        }
        return "<polyline class=\"" + css + "\" points=\"" + pts.toString().trim() + "\"/>";
    }

    private static double y(double v, double top) {
        // Values are clamped to top and inverted because SVG y grows downward: 0 maps to 12 + 170
        // = 182 and top maps to 12.
        return TOP + (1.0 - Math.min(v, top) / top) * (H - TOP - BOTTOM);
    }

    /** Rundet die Achsenhöchstmarke auf die nächste «schöne» Zahl auf. */
    private static double niceTop(double max) {
        // A non-positive maximum, for example all slices at zero, falls back to 1 so that y never
        // divides by zero.
        if (max <= 0) {
            return 1;
        }
        // p is the power of ten at or below max; for 0.37 it is 0.1, and the first step not below
        // 0.37 gives 0.5; for 3.2 it gives 5.
        double p = Math.pow(10, Math.floor(Math.log10(max)));
        for (double s : new double[]{1, 2, 2.5, 5, 10}) {
            if (max <= s * p) {
                return s * p;
            }
        }
        // Reached only if rounding leaves max above every step.
        return 10 * p;
    }

    /** Die Diagrammwerte als einfache Tabelle – Fallback für Tastatur, Lesemodus und Druck. */
    private static void table(HtmlWriter w, List<RunReport.Slice> series) {
        w.open("details", "class", "tabalt").el("summary", Texts.get("lauf.zeitverlauf.tabelle"));
        w.open("div", "class", "scroll").open("table", "class", "mx num").open("thead").open("tr");
        w.el("th", Texts.get("lauf.zeitverlauf.beginn"), "class", "r");
        for (String h : List.of("p50", "p95", "p99")) {
            w.el("th", h, "class", "r");
        }
        // The error column adds failed calls and timeouts for each slice.
        w.el("th", Texts.get("lauf.zeitverlauf.fehler"), "class", "r");
        w.close("tr").close("thead").open("tbody");
        for (RunReport.Slice sl : series) {
            w.open("tr").el("td", Format.duration(sl.startSeconds()), "class", "r")
                    .el("td", Format.seconds(sl.p50()), "class", "r")
                    .el("td", Format.seconds(sl.p95()), "class", "r")
                    .el("td", Format.seconds(sl.p99()), "class", "r")
                    .el("td", Format.count(sl.failed() + sl.timeouts()), "class", "r").close("tr");
        }
        w.close("tbody").close("table").close("div").close("details");
    }
}
