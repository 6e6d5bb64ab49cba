/*
 * Renders section 1 of the HTML comparison report as a table with one column per run and one row
 * per metric, then adds notes below it. `write` emits the header and calls `row` once per metric.
 * Each row passes a cell writer, either a lambda or one of the private helpers, which reads the
 * source's run data and writes a dash whenever a value is missing. A note about differing orders
 * appears only when `ordersDiffer` finds more than one order. The fairness note is always written
 * after it.
 */
package de.cybelio.pruefstand.report.html;

import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.RunData;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.TargetMask;
import de.cybelio.pruefstand.report.text.Texts;
import de.cybelio.pruefstand.workspace.HostInfo;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.io.Mappers;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abschnitt 1. Eine Zeile je Kennzahl, eine Spalte je gewaehltem Lauf; die erste Zeile zeigt die
 * Bezeichnung, die letzte die maskierte Zieldefinition je Lauf eingeklappt. Bei unterschiedlichen
 * Reihenfolgen steht ein eigener Hinweis in diesem Abschnitt, getrennt von der Fairness-Notiz.
 */
final class RunsSection {

    /**
     * Placeholder text written into every cell whose value is missing, null or blank.
     */
    private static final String DASH = Texts.get("wert.leer");
    /**
     * Matches `${env:...}` placeholders up to the first closing brace, so they can be highlighted
     * in the rendered YAML.
     */
    private static final Pattern ENV = Pattern.compile("\\$\\{env:[^}]*\\}");

    private RunsSection() {}

    /**
     * The colgroup, the header and every row each produce one column per source plus the label
     * column, so columns and cells stay aligned. Row order here is the display order.
     */
    static void write(HtmlWriter w, ComparisonResult result) {
        List<Source> sources = result.sources();
        SectionHead.write(w, "1", Texts.get("laeufe.titel"), Texts.get("laeufe.hinweis"));

        w.open("table", "class", "mx num",
                "aria-label", Texts.get("laeufe.tabelle"));
        // The fixed 190px column holds the row labels. Each source then gets one flexible column.
        w.open("colgroup").raw("<col style=\"width:190px\">");
        sources.forEach(s -> w.raw("<col>"));
        w.close("colgroup");
        w.open("thead").open("tr").el("th", Texts.get("laeufe.merkmal"));
        for (Source source : sources) {
            w.open("th");
            Chips.run(w, source.abbreviation());
            // Only the reference run gets the extra marker after its chip.
            if (source.isReference()) w.text(" ").el("span", Texts.get("laeufe.referenz"), "class", "ref");
            w.close("th");
        }
        w.close("tr").close("thead").open("tbody");

        row(w, sources, "laeufe.bezeichnung",
                (c, s) -> c.text(nullToDash(s.label())));
        row(w, sources, "laeufe.ziel", RunsSection::target);
        row(w, sources, "laeufe.ordner", RunsSection::folder);
        // The period is formatted only when a start exists. The end is passed through even if it
        // is null.
        row(w, sources, "laeufe.zeitraum",
                (c, s) -> c.text(run(s) == null || run(s).start() == null ? DASH
                        : Format.period(run(s).start(), run(s).end())));
        row(w, sources, "laeufe.last", RunsSection::load);
        row(w, sources, "laeufe.reihenfolge",
                (c, s) -> c.text(run(s) == null || run(s).parameters() == null ? DASH
                        : Format.order(run(s).parameters())));
        // Shows total jobs and converted jobs as "total · converted".
        row(w, sources, "laeufe.auftraege",
                (c, s) -> c.text(run(s) == null || run(s).counters() == null ? DASH
                        : Format.count(run(s).counters().jobsTotal()) + " \u00b7 "
                                + Format.count(run(s).counters().converted())));
        // Shows failures and timeouts in the same "a · b" form.
        row(w, sources, "laeufe.fehler",
                (c, s) -> c.text(run(s) == null || run(s).counters() == null ? DASH
                        : Format.count(run(s).counters().failed()) + " \u00b7 "
                                + Format.count(run(s).counters().timeouts())));
        row(w, sources, "laeufe.antwortzeit", RunsSection::responseTimes);
        // Throughput per hour is rounded to a whole number before formatting, so 1234.5 becomes
        // 1235.
        row(w, sources, "laeufe.durchsatz",
                (c, s) -> c.text(run(s) == null || run(s).throughputPerHour() == null ? DASH
                        : Texts.get("laeufe.durchsatz.wert",
                                Format.count(Math.round(run(s).throughputPerHour())))));
        row(w, sources, "laeufe.rechner", RunsSection::host);
        row(w, sources, "laeufe.zieldefinition", RunsSection::definition);

        w.close("tbody").close("table");

        // This note is separate from the fairness note that always follows.
        if (ordersDiffer(sources))
            w.open("div", "style", "margin-top:12px")
                    .open("div", "class", "fair").icon("i-info")
                    .el("span", Texts.get("laeufe.reihenfolge.unterschiedlich"))
                    .close("div").close("div");

        w.open("div", "style", "margin-top:12px")
                .open("div", "class", "fair").icon("i-info")
                .el("span", Texts.get("bericht.hinweis.fairness"))
                .close("div").close("div");
    }

    /** Wahr, wenn die Laeufe mit Parametern mehr als eine Reihenfolge verwendet haben. */
    private static boolean ordersDiffer(List<Source> sources) {
        // Compares the formatted order strings, so two runs count as different only if their
        // rendered orders differ. Runs without parameters are ignored, so with orders "A", "A" and
        // "B" the result is true, and with a single run that has parameters it is false.
        return sources.stream()
                .filter(s -> run(s) != null && run(s).parameters() != null)
                .map(s -> Format.order(run(s).parameters()))
                .distinct().count() > 1;
    }

    /**
     * Writes one body row: a row header from the text key, then one `td` per source whose content
     * is written by `cell`.
     */
    private static void row(HtmlWriter w, List<Source> sources, String labelKey,
            BiConsumer<HtmlWriter, Source> cell) {
        w.open("tr").el("th", Texts.get(labelKey), "class", "k", "scope", "row");
        for (Source source : sources) {
            w.open("td");
            cell.accept(w, source);
            w.close("td");
        }
        w.close("tr");
    }

    /**
     * May return null. Every caller checks for that before reading fields.
     */
    private static RunData run(Source source) {
        return source.run();
    }

    /**
     * Shows the target name and, when a URL exists, the URL on its own monospaced line below it.
     */
    private static void target(HtmlWriter c, Source source) {
        RunData run = run(source);
        if (run == null || run.target() == null) { c.text(DASH); return; }
        c.text(nullToDash(run.target().name()));
        if (run.target().url() != null) c.el("div", run.target().url(), "class", "mono");
    }

    private static void folder(HtmlWriter c, Source source) {
        String link = source.link();
        // A `file:` link is never shown as text; the source path is shown instead. For example,
        // link "file:/data/r1" with path "/data/r1" displays "/data/r1" but still links to the
        // `file:` URL.
        String shown = (link != null && !link.startsWith("file:")) ? link : source.path();
        // Without a link, or when nothing is left to show, a plain span with the path or a dash is
        // written instead of an anchor.
        if (link != null && shown != null)
            c.el("a", shown, "class", "link mono", "href", link);
        else
            c.el("span", nullToDash(shown), "class", "mono");
    }

    private static void load(HtmlWriter c, Source source) {
        RunData run = run(source);
        RunReport.Parameters p = run == null ? null : run.parameters();
        // Duration mode applies only when iterations are 0 and the duration is positive. Every
        // other case, including 0 iterations with a duration of 0, is shown as workers and
        // iterations.
        if (p == null) c.text(DASH);
        else if (p.iterations() == 0 && p.duration() > 0)
            c.text(Texts.get("laeufe.last.dauer", p.workers(), p.duration()));
        else c.text(Texts.get("laeufe.last.wert", p.workers(), p.iterations()));
    }

    private static void responseTimes(HtmlWriter c, Source source) {
        RunData run = run(source);
        RunData.ResponseTimes t = run == null ? null : run.responseTimes();
        // All three percentiles must be present. A partial set is shown as a dash rather than as a
        // partly filled "p50 / p95 / p99 s".
        if (t == null || t.p50() == null || t.p95() == null || t.p99() == null) {
            c.text(DASH);
            return;
        }
        c.text(Format.one(t.p50()) + " / " + Format.one(t.p95()) + " / " + Format.one(t.p99())
                + " s");
    }

    private static void host(HtmlWriter c, Source source) {
        RunData run = run(source);
        HostInfo host = run == null ? null : run.host();
        if (host == null) { c.text(DASH); return; }
        // Memory is converted from bytes to GiB and rounded, so 17179869184 bytes show as 16.
        c.text(Texts.get("laeufe.rechner.wert", host.operatingSystem(), host.cores(),
                Format.count(Math.round(host.memoryBytes() / (1024.0 * 1024.0 * 1024.0)))));
    }

    /**
     * Masks the target definition and renders it as YAML inside a collapsible `details` element
     * labelled with the run abbreviation, followed by a hint about secrets.
     */
    private static void definition(HtmlWriter c, Source source) {
        RunData run = run(source);
        if (run == null || run.target() == null || run.target().definition() == null) {
            c.text(DASH);
            return;
        }
        String yaml;
        try {
            // The definition is converted to a tree first, so `TargetMask.mask` works on a generic
            // structure before it is serialized.
            yaml = Mappers.yaml().writeValueAsString(TargetMask.mask(
                    Mappers.yaml().valueToTree(run.target().definition())));
        } catch (RuntimeException noYaml) {
            // Laesst sich die Zieldefinition nicht darstellen, bleibt nur diese Zelle leer.
            c.text(DASH);
            return;
        }
        c.open("details", "class", "zd");
        c.open("summary").icon("i-chev")
                .text(Texts.get("laeufe.zieldefinition.lauf", source.abbreviation()))
                .close("summary");
        c.open("pre", "class", "yaml", "aria-label",
                Texts.get("laeufe.zieldefinition.beschriftung", source.abbreviation()));
        // The YAML is HTML-escaped before the highlight spans are inserted, so the span markup
        // itself is not escaped. `quoteReplacement` is needed because the matched text contains
        // `$`, which a replacement string would otherwise read as a group reference.
        c.raw(ENV.matcher(HtmlWriter.escape(yaml))
                .replaceAll(m -> Matcher.quoteReplacement(
                        "<span class=\"s\">" + m.group() + "</span>")));
        c.close("pre");
        c.open("div", "class", "hint yamlhint").icon("i-info")
                .el("span", Texts.get("bericht.hinweis.secrets")).close("div");
        c.close("details");
    }

    /**
     * Blank strings are treated like null, so whitespace-only labels also show the dash.
     */
    private static String nullToDash(String text) {
        return text == null || text.isBlank() ? DASH : text;
    }
}
