/*
 * Builds lauf.html, the report page for one run directory. write reads the run's JSON report and
 * the grouped failures from jobs.csv, then renders the page through an HtmlWriter into a file
 * written by AtomicFiles. The public render overload returns the same markup as a string. The
 * private render emits the page skeleton and calls the section writers in a fixed order: bar,
 * head, facts, counters, the two RunCharts sections, then errors. All of them append to the same
 * writer, so that call order is the order on the page. Missing parts of the report appear as the
 * empty-value text, or their section is left out.
 */
package de.cybelio.pruefstand.report.run;

import de.cybelio.pruefstand.report.html.Assets;
import de.cybelio.pruefstand.report.html.Format;
import de.cybelio.pruefstand.report.html.HtmlWriter;
import de.cybelio.pruefstand.report.text.Texts;
import de.cybelio.pruefstand.workspace.HostInfo;
import de.cybelio.pruefstand.workspace.Version;
import de.cybelio.pruefstand.workspace.format.RunReport;
import de.cybelio.pruefstand.workspace.io.AtomicFiles;
import de.cybelio.pruefstand.workspace.io.Mappers;
import de.cybelio.pruefstand.workspace.layout.RunDirectory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Erzeugt {@code lauf.html}, den Laufbericht eines Lauf-Verzeichnisses.
 *
 * <p>
 * Liest den Laufbericht des Verzeichnisses und die Fehlergruppierung über {@code jobs.csv} ({@link ErrorGroups});
 * Diagramme zeichnet {@link RunCharts} als SVG mit aufklappbarer Tabelle der Werte.
 */
public final class RunReportWriter {

    /** Skript des Druckknopfs. */
    public static final String PRINT_SCRIPT = "document.getElementById('print').addEventListener('click',function(){print()})";

    /**
     * Resolved once when the class is loaded, from the texts available at that moment.
     */
    private static final String DASH = Texts.get("wert.leer");

    private RunReportWriter() {
    }

    /**
     * Schreibt {@code lauf.html} in das Lauf-Verzeichnis.
     *
     * @param dir Lauf-Verzeichnis
     * @throws IOException wenn der Laufbericht oder {@code jobs.csv} nicht gelesen oder die Seite nicht
     *                     geschrieben werden kann
     */
    public static void write(RunDirectory dir) throws IOException {
        // Both inputs are read before AtomicFiles.write is reached, so a read failure throws
        // without writing the page.
        RunReport r = Mappers.json().readValue(dir.report().toFile(), RunReport.class);
        ErrorGroups.Result errors = ErrorGroups.read(dir.jobsCsv());

        AtomicFiles.write(dir.dir().resolve("lauf.html"), out -> {
            // The byte-order mark goes straight onto the raw stream before the UTF-8 writer wraps
            // it.
            out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}); // UTF-8-BOM
            // Closing the buffered writer flushes the rendered text into out before the callback
            // returns.
            try (var osw = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
                render(r, errors, new HtmlWriter(osw));
            } catch (UncheckedIOException e) {
                // An UncheckedIOException raised while rendering is unwrapped, so the caller sees
                // the IOException declared by write.
                throw e.getCause();
            }
        });
    }

    /**
     * Erzeugt die Seite als Text (Einstieg für Tests).
     *
     * @param r      Laufbericht
     * @param errors Fehlergruppierung über {@code jobs.csv}
     * @return die HTML-Seite
     */
    public static String render(RunReport r, ErrorGroups.Result errors) {
        StringWriter sw = new StringWriter();
        // Same markup as the file written by write, but without the byte-order mark.
        render(r, errors, new HtmlWriter(sw));
        return sw.toString();
    }

    private static void render(RunReport r, ErrorGroups.Result errors, HtmlWriter w) {
        // A null or blank label falls back to the generic run text; label "Nightly" with id "r7"
        // gives "Nightly – r7".
        String title = (r.label() != null && !r.label().isBlank() ? r.label() : Texts.get("lauf.eyebrow")) + " – " + r.id();
        w.raw("<!DOCTYPE html>\n"
                + "<html lang=\"de\"><head><meta charset=\"utf-8\">");
        w.raw("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        w.raw("<meta name=\"color-scheme\" content=\"light dark\">");
        // Receives the same PRINT_SCRIPT constant that is inlined at the end of the body, so both
        // always carry identical text.
        w.raw(Assets.scriptMarker(PRINT_SCRIPT));
        w.el("title", title);
        w.open("style").raw(Assets.style()).close("style");
        w.raw("</head><body>\n").raw(Assets.icons()).raw("\n<div class=\"page\">\n");

        bar(w, r);

        w.open("main").open("article", "class", "sheet narrow");
        head(w, r);
        facts(w, r);
        counters(w, r);
        RunCharts.responseTimes(w, r);
        RunCharts.timeline(w, r);
        errors(w, r, errors);
        w.close("article").close("main");

        w.open("footer", "class", "foot narrow")
                .el("span", Texts.get("lauf.fuss.protokoll"));
        // Shows the version recorded in the report, or the running version when the report has
        // none.
        w.el("span", Texts.get("bericht.fuss.erstellt", r.version() == null ? Version.current() : r.version()));
        w.close("footer").close("div");

        // Placed after the body content so that the button with id "print" already exists when the
        // script runs.
        w.open("script").raw(PRINT_SCRIPT).close("script");
        w.raw("</body></html>\n");
    }

    // ----------------------------------------------------------------------------------- Kopfzeile & Kopf

    /** Kopfzeile mit Siegel, Marke, Lauf-Kennung und Druckknopf. */
    private static void bar(HtmlWriter w, RunReport r) {
        w.open("header")
                .raw("<div class=\"seal\" aria-hidden=\"true\">\u2713</div>")
                .raw("<div class=\"brand\">Doconform <span>Prüfstand</span></div>");
        w.open("div", "class", "hr")
                .open("span").text(Texts.get("lauf.kopf.rechts") + " ").el("span", r.id(), "class", "mono").close("span");
        // The id "print" is the element PRINT_SCRIPT looks up; renaming one side detaches the
        // click handler.
        w.open("button", "class", "btn sm", "type", "button", "id", "print")
                .icon("i-print").text(Texts.get("bericht.drucken")).close("button");
        w.close("div").close("header");
    }

    /** Lauf-Bezeichnung, Zeitraum und Zustand. */
    private static void head(HtmlWriter w, RunReport r) {
        w.open("div", "class", "head").open("div");
        w.open("div", "class", "eyebrow").text(Texts.get("lauf.eyebrow") + " · ")
                .el("span", r.id(), "class", "mono").close("div");
        w.el("h1", r.label() != null && !r.label().isBlank() ? r.label() : Texts.get("lauf.eyebrow"));
        // A null end selects the subtitle with only the start time.
        String span = r.end() == null
                ? Texts.get("lauf.untertitel.offen", Format.dateTime(r.start()))
                : Texts.get("lauf.untertitel", Format.dateTime(r.start()), Format.dateTime(r.end()));
        w.el("div", span, "class", "muted", "style", "margin-top:4px").close("div");
        w.open("div", "class", "stampchip")
                .text(Texts.get("lauf.stempel") + " ").el("span", state(r.state()), "class", "mono",
                        "style", "letter-spacing:0;font-weight:400").close("div");
        w.close("div");
    }

    /** Zustand des Laufs übersetzt; ohne Übersetzung der Zustand selbst. */
    private static String state(String state) {
        if (state == null) {
            return DASH;
        }
        String text = Texts.get("lauf.zustand." + state);
        // A looked-up text starting with "!" is treated as a missing translation, so an unknown
        // state shows its raw name.
        return text.startsWith("!") ? state : text;
    }

    // ------------------------------------------------------------------------------------ Angaben & Lauf

    /**
     * Die Angaben zum Lauf: Ziel, Prüfmenge, Last, Rechner, Zustand und Version.
     */
    private static void facts(HtmlWriter w, RunReport r) {
        w.open("div", "class", "facts num", "role", "list", "aria-label", Texts.get("lauf.angaben"));

        // Both a missing target and a target without a name show the empty-value text.
        String ziel = r.target() == null ? DASH : r.target().name() == null ? DASH : r.target().name();
        fact(w, "lauf.ziel", ziel);

        // Sums the sizes of all listed files; a null list counts as zero files and 0 bytes.
        long bytes = r.files() == null ? 0L : r.files().stream().mapToLong(RunReport.FileEntry::size).sum();
        fact(w, "lauf.pruefmenge", Texts.get("lauf.pruefmenge.wert", r.files() == null ? 0 : r.files().size(), Format.size(bytes)));

        RunReport.Parameters p = r.parameters();
        fact(w, "lauf.last", load(p, r.counters()));

        HostInfo h = r.host();
        fact(w, "lauf.rechner", h == null ? DASH
                : Texts.get("laeufe.rechner.wert", h.operatingSystem(), h.cores(),
                Format.count(Math.round(h.memoryBytes() / 1_073_741_824.0))));

        fact(w, "lauf.zustand", state(r.state()));
        fact(w, "lauf.version", r.version() == null ? DASH : r.version());

        w.close("div");
    }

    /**
     * Belastung des Laufs in Worten: Arbeiter, Runden oder Laufzeit, Aufträge.
     */
    private static String load(RunReport.Parameters p, RunReport.Counters counters) {
        if (p == null || counters == null) {
            return DASH;
        }
        String s;
        // Zero iterations with a positive duration marks a time-bound run, shown with its
        // duration. Every other combination shows the iteration count, including when both values
        // are zero.
        if (p.iterations() == 0 && p.duration() > 0) {
            s = Texts.get("lauf.last.dauer", p.workers(), p.duration(), counters.jobsTotal());
        } else {
            int rounds = p.iterations();
            s = Texts.get("lauf.last.wert", p.workers(), rounds, counters.jobsTotal());
        }
        // The job order from Format.order is appended after a middle dot.
        return s + " · " + Format.order(p);
    }

    private static void fact(HtmlWriter w, String labelKey, String value) {
        w.open("div", "role", "listitem")
                .el("span", Texts.get(labelKey), "class", "l")
                .text(value)
                .close("div");
    }

    // --------------------------------------------------------------------------------------- Zählerkarten

    /**
     * Vier Kennzahlenkarten – Konvertiert, Befunde, Durchsatz, Antwortzeit – und darunter eine Zeile mit
     * Aufträgen, Versuchen, Wiederholungen, Abbrüchen und Laufzeit.
     */
    private static void counters(HtmlWriter w, RunReport r) {
        RunReport.Counters c = r.counters();
        if (c == null) {
            return;
        }
        section(w, Texts.get("lauf.zaehler"), null);

        // Share of converted jobs in percent: 45 converted out of 60 gives 75.0. Zero jobs give 0
        // rather than the result of dividing by zero.
        double ernte = c.jobsTotal() == 0 ? 0.0 : c.converted() * 100.0 / c.jobsTotal();
        // Findings count failed jobs and timeouts; aborted jobs appear only in the status line
        // below.
        long befunde = c.failed() + c.timeouts();
        RunReport.Stats erfolg = r.statistics() == null ? null : r.statistics().successful();

        w.open("div", "class", "live num", "role", "list", "aria-label", Texts.get("lauf.zaehler.liste"));
        tile(w, "lauf.konvertiert", Format.count(c.converted()),
                Texts.get("lauf.konvertiert.hint", Format.one(ernte)), false);
        // The findings value is highlighted only when there is at least one finding.
        tile(w, "lauf.befunde", Format.count(befunde),
                Texts.get("lauf.befunde.hint", c.failed(), c.timeouts()), befunde > 0);
        tile(w, "lauf.durchsatz", Format.count(Math.round(c.throughputPerHour())),
                Texts.get("lauf.durchsatz.hint"), false);
        // Shows the median of successful calls; without successful statistics the value is the
        // empty-value text and the hint stays empty.
        tile(w, "lauf.antwortzeit", erfolg == null ? DASH : Format.seconds(erfolg.p50()),
                erfolg == null ? "" : Texts.get("lauf.antwortzeit.hint", Format.seconds(erfolg.p95()), Format.seconds(erfolg.p99())),
                false);
        w.close("div");

        w.open("p", "class", "statline num");
        w.el("span", Texts.get("lauf.auftraege") + " " + Format.count(c.jobsDone()) + " "
                + Texts.get("lauf.auftraege.wert", Format.count(c.jobsTotal())));
        w.el("span", Texts.get("lauf.versuche") + " " + Format.count(c.attempts()));
        w.el("span", Texts.get("lauf.wiederholungen") + " " + Format.count(c.retries()));
        w.el("span", Texts.get("lauf.abgebrochen") + " " + Format.count(c.aborted()));
        w.el("span", Texts.get("lauf.laufzeit") + " " + Format.duration(c.runtimeSeconds()));
        w.close("p");
    }

    /**
     * sig adds the "sigv" class to the value, which marks it as significant.
     */
    private static void tile(HtmlWriter w, String labelKey, String value, String hint, boolean sig) {
        w.open("div", "role", "listitem")
                .el("div", Texts.get(labelKey), "class", "lbl")
                .el("div", value, "class", sig ? "val sigv" : "val")
                .el("div", hint, "class", "hint")
                .close("div");
    }

    // ------------------------------------------------------------------------------------- Abschnitt

    /** Abschnittsüberschrift mit optionalem Hinweis rechts. */
    static void section(HtmlWriter w, String title, String hint) {
        // Shared with RunCharts, so both files produce the same heading markup.
        w.open("div", "class", "sh").el("h2", title);
        if (hint != null) {
            w.el("span", hint, "class", "hint");
        }
        w.close("div");
    }

    // ------------------------------------------------------------------------------------------ Fehler

    /**
     * Fehlergruppierung: eine Zeile je Meldung, gezählt, mit den ersten Dateien darunter.
     */
    private static void errors(HtmlWriter w, RunReport r, ErrorGroups.Result errors) {
        section(w, Texts.get("lauf.fehler"), null);
        List<ErrorGroups.Group> groups = errors.groups();
        // With no groups the section keeps its heading and shows only a note, even when overflow
        // is positive.
        if (groups.isEmpty()) {
            w.el("p", Texts.get("lauf.fehler.keine"), "class", "muted");
            return;
        }

        w.open("table", "class", "mx errs num", "aria-label", Texts.get("lauf.fehler.tabelle"));
        w.open("colgroup").raw("<col><col style=\"width:150px\"><col style=\"width:90px\">").close("colgroup");
        w.open("thead").open("tr")
                .el("th", Texts.get("lauf.fehler.meldung"))
                .el("th", Texts.get("lauf.fehler.status"))
                .el("th", Texts.get("lauf.fehler.anzahl"), "class", "r")
                .close("tr").close("thead").open("tbody");
        // Die ersten 200 Gruppen werden gezeigt, der Rest nur als Zahl in der Zeile «weitere».
        for (ErrorGroups.Group g : groups.stream().limit(200).toList()) {
            w.open("tr").open("td", "class", "msg");
            // An empty message, already stripped by ErrorGroups, is shown as a placeholder text.
            w.text(g.message().isEmpty() ? Texts.get("lauf.fehler.ohne.meldung") : g.message());
            // Lists up to three file names per group, as collected by ErrorGroups, separated by
            // middle dots.
            w.el("span", Texts.get("lauf.fehler.erste") + ": " + String.join(" · ", g.first()), "class", "first sub");
            w.close("td").open("td");
            // The status text is looked up directly, without the "!" fallback that state applies.
            w.el("span", Texts.get("lauf.fehler.status." + g.status()),
                    "class", "kind " + kindClass(g.status()));
            w.close("td").el("td", Format.count(g.count()), "class", "r").close("tr");
        }
        // Groups beyond the first 200 are reported only as a number: 230 groups leave 30 in the
        // "further" row.
        if (groups.size() > 200) {
            w.open("tr").el("td", Texts.get("lauf.fehler.weitere", groups.size() - 200),
                    "colspan", "3", "class", "sub").close("tr");
        }
        // Overflow counts jobs whose messages came after ErrorGroups reached its group limit,
        // which is separate from the rows hidden above.
        if (errors.overflow() > 0) {
            w.open("tr").el("td", Texts.get("lauf.fehler.ueberlauf", errors.overflow()),
                    "colspan", "3", "class", "sub").close("tr");
        }
        w.close("tbody").close("table");
    }

    private static String kindClass(String status) {
        // Maps the status to a CSS class: "timeout" gives t, "abgebrochen" gives a, and any other
        // status, null included, gives f.
        return "timeout".equals(status) ? "t" : "abgebrochen".equals(status) ? "a" : "f";
    }

}
