/*
 * Renders section 2 of the HTML report. It shows a status count strip and a per-run comparison
 * table and, only when an assessment exists, a second table of assessment quotas next to it. Hints
 * about stale and orphaned assessments follow at the end. Per-run values come from the result
 * summary keyed by run abbreviation, and quotas come from the assessment keyed the same way. The
 * shared `row` and `header` helpers keep one cell per source in each row. Every helper writes a
 * dash when its data is missing.
 */
package de.cybelio.pruefstand.report.html;

import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Quota;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.compare.model.SourceSummary;
import de.cybelio.pruefstand.report.text.Texts;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Abschnitt 2, Zusammenfassung: Statusleiste, Vergleichstabelle je Lauf und, falls Bewertungen
 * vorliegen, die Bewertungsquoten.
 */
final class SummarySection {

    private SummarySection() {}

    /**
     * Placeholder text written for every missing value in this section.
     */
    private static final String DASH = Texts.get("wert.leer");

    /** Zeilenfolge der Kategorien. */
    private static final List<String> CATEGORIES =
            List.of("groesse", "qualitaet", "konformitaet", "barrierefreiheit");

    /** Die vier Urteile in ihrer festen Zeilenfolge. */
    private static final List<String> VERDICTS =
            List.of("besser", "gleichwertig", "schlechter", "unbrauchbar");

    /**
     * Short alias for `Texts.get` to keep the many lookups compact.
     */
    private static String t(String key, Object... args) {
        return Texts.get(key, args);
    }

    /**
     * Order of output: heading, status strip, the side-by-side block and then the stale/orphan
     * hints, all inside one `section` element.
     */
    static void write(HtmlWriter w, ComparisonResult result) {
        w.open("section", "class", "keep");
        SectionHead.write(w, "2", t("zus.titel"), t("zus.hinweis"));

        writeStrip(w, result);

        // Vergleichstabelle und Bewertungsquoten nebeneinander.
        w.open("div", "class", "two");
        writePerRun(w, result);
        // Quotas read `result.assessment()` without null checks, so they must only be written
        // inside this guard.
        if (result.assessment() != null) writeQuotas(w, result);
        w.close("div");

        writeStale(w, result);
        w.close("section");
    }

    // ---------------------------------------------------------------- Statusleiste

    private static void writeStrip(HtmlWriter w, ComparisonResult result) {
        // Counts files per status. Statuses are resolved through `StatusStyle.of`, so unknown
        // status strings add to the not-evaluable count.
        Map<StatusStyle, Integer> counts = new EnumMap<>(StatusStyle.class);
        for (FileEntry file : result.files()) counts.merge(StatusStyle.of(file.status()), 1, Integer::sum);

        w.open("div", "class", "strip num", "role", "list",
                "aria-label", t("zus.status.liste"));
        w.open("div", "role", "listitem")
                .el("span", t("zus.dateien"), "class", "l")
                .el("span", Format.count(result.files().size()), "class", "v")
                .close("div");
        // Writes an item for every status, including those with no files, so all `data-count`
        // targets exist.
        for (StatusStyle style : StatusStyle.values()) {
            int n = counts.getOrDefault(style, 0);
            // Status ohne Dateien bleiben im DOM, werden aber verborgen.
            w.open("div", "role", "listitem", "data-zero", "", "hidden", n == 0 ? "" : null);
            w.open("span", "class", "l", "style", "color:" + color(style))
                    .icon(style.icon()).text(style.label()).close("span");
            w.el("span", Format.count(n), "class", "v", "data-count", style.id()).close("div");
        }
        w.close("div");
    }

    /**
     * Identical and equivalent share one colour, deviating has its own, and not evaluable and
     * incomplete fall to the default.
     */
    private static String color(StatusStyle style) {
        return switch (style) {
            case EQUIVALENT, IDENTICAL -> "var(--ink)";
            case DEVIATING -> "var(--sig)";
            default -> "var(--stamp)";
        };
    }

    // ---------------------------------------------------------------- Vergleichstabelle je Lauf

    private static void writePerRun(HtmlWriter w, ComparisonResult result) {
        List<Source> sources = result.sources();
        // The target-level row is added only when the parameters name a non-blank level, and that
        // level becomes part of the row label.
        String level = result.parameters() == null ? null : result.parameters().targetLevel();
        boolean hasLevel = level != null && !level.isBlank();

        w.open("table", "class", "mx num", "aria-label", t("zus.lauf.tabelle"));
        // The label column takes 34% of the width. Run columns share the rest.
        w.open("colgroup").raw("<col style=\"width:34%\">");
        sources.forEach(s -> w.raw("<col>"));
        w.close("colgroup");
        header(w, t("zus.lauf"), sources, true);

        w.open("tbody");
        row(w, sources, t("zus.groesse"), (c, s) -> size(c, result, s));
        row(w, sources, t("zus.pdfa"), (c, s) ->
                c.text(summaryOf(result, s) == null ? DASH
                        : Format.count(summaryOf(result, s).pdfaCompliant())));
        if (hasLevel) {
            row(w, sources, t("zus.soll", level), (c, s) ->
                    c.text(summaryOf(result, s) == null ? DASH
                            : Format.count(summaryOf(result, s).targetReached())));
        }
        row(w, sources, t("zus.dauer"), (c, s) -> duration(c, summaryOf(result, s)));

        // The group row spans the label column plus one column per source, for example 4 columns
        // for 3 runs.
        w.open("tr", "class", "grp").el("td", t("zus.kategorien"),
                "colspan", String.valueOf(sources.size() + 1)).close("tr");
        for (String category : CATEGORIES) {
            row(w, sources, Chips.category(category), (c, s) ->
                    categoryCell(c, result, s, category));
        }
        w.close("tbody").close("table");
    }

    /**
     * The reference column always shows a dash because the reference is what the sizes are
     * compared against. Both byte values are required, and the signed percentage delta is shown
     * only when present.
     */
    private static void size(HtmlWriter c, ComparisonResult result, Source s) {
        SourceSummary summary = summaryOf(result, s);
        if (s.isReference() || summary == null || summary.bytes() == null
                || summary.referenceBytes() == null) {
            c.text(DASH);
            return;
        }
        c.text(t("zus.groesse.wert", Format.size(summary.referenceBytes()),
                Format.size(summary.bytes())));
        if (summary.deltaPercent() != null)
            c.el("div", Format.signed(summary.deltaPercent()) + " %", "class", "sub");
    }

    /**
     * Shows the sum and the median as "sum · median". A missing median becomes a dash while the
     * sum is still shown.
     */
    private static void duration(HtmlWriter c, SourceSummary summary) {
        if (summary == null || summary.durationSum() == null) {
            c.text(DASH);
            return;
        }
        // Summe und Median.
        c.text(Format.duration(summary.durationSum()) + " \u00b7 "
                + (summary.durationMedian() == null ? DASH
                        : Format.seconds(summary.durationMedian())));
    }

    private static void categoryCell(HtmlWriter c, ComparisonResult result, Source s, String category) {
        SourceSummary summary = summaryOf(result, s);
        if (s.isReference() || summary == null) {
            c.text(DASH);
            return;
        }
        // A category missing from the summary counts as 0.
        int n = summary.categories().getOrDefault(category, 0);
        // data-cat-cell traegt Laufkuerzel und Kategorie.
        c.el("span", Format.count(n), "data-cat-cell", s.abbreviation() + "|" + category);
    }

    // ---------------------------------------------------------------- Bewertungsquoten

    private static void writeQuotas(HtmlWriter w, ComparisonResult result) {
        // The reference is excluded, so the quota table has one column per comparison run only.
        List<Source> comparisons = result.sources().stream().filter(s -> !s.isReference()).toList();

        w.open("table", "class", "mx num", "aria-label", t("zus.bewertung.tabelle"));
        w.open("colgroup").raw("<col style=\"width:40%\">");
        comparisons.forEach(s -> w.raw("<col>"));
        w.close("colgroup");
        w.open("caption", "style", "text-align:left;padding:0 0 6px");
        Chips.byUser(w);
        w.close("caption");
        header(w, t("zus.bewertung.kopf"), comparisons, false);

        w.open("tbody");
        row(w, comparisons, t("zus.bewertung.quote"),
                (c, s) -> quotaHead(c, quota(result, s)));
        // Verdict rows are built inline rather than through `row` because their label is a chip,
        // not plain text.
        for (String verdict : VERDICTS) {
            w.open("tr").open("th", "class", "k", "scope", "row");
            Chips.verdict(w, verdict);
            w.close("th");
            for (Source s : comparisons) {
                Quota quota = quota(result, s);
                w.open("td").text(quota == null ? DASH : verdictShare(quota, verdict)).close("td");
            }
            w.close("tr");
        }
        // Nicht bewertet, bezogen auf bewertete und nicht bewertete zusammen.
        row(w, comparisons, t("zus.bewertung.nicht"), (c, s) -> {
            Quota quota = quota(result, s);
            c.text(quota == null ? DASH
                    : t("zus.bewertung.nicht.wert", Format.count(quota.unassessed()),
                            Format.count(quota.unassessed() + quota.assessed())));
        });
        // This row is added only when identical files are counted as equivalent.
        if (result.assessment().identicalAsEquivalent()) {
            row(w, comparisons, t("zus.bewertung.identisch"),
                    (c, s) -> withIdentical(c, quota(result, s)));
        }
        w.close("tbody").close("table");
    }

    /**
     * Requires a non-null assessment. A run without an entry yields null, which callers show as a
     * dash.
     */
    private static Quota quota(ComparisonResult result, Source s) {
        return result.assessment().quotas().get(s.abbreviation());
    }

    /**
     * The bold percentage is hidden from screen readers, which instead get the full sentence in
     * the `sr` span and the bar's label.
     */
    private static void quotaHead(HtmlWriter c, Quota quota) {
        if (quota == null || quota.goodPercent() == null) {
            c.text(DASH);
            return;
        }
        int good = quota.good();
        double percent = quota.goodPercent();
        String sentence = t("zus.bewertung.quote.satz", Format.one(percent),
                Format.count(good), Format.count(quota.assessed()));
        c.el("b", Format.one(percent) + " %", "aria-hidden", "true");
        c.el("span", sentence, "class", "sr");
        c.el("div", t("zus.bewertung.von", Format.count(good), Format.count(quota.assessed())),
                "class", "sub");
        c.open("div", "class", "qbar", "style", "margin-top:4px", "role", "img", "aria-label", sentence)
                .raw("<i style=\"width:" + String.format(Locale.ROOT, "%.1f", percent) + "%\"></i>")
                .close("div");
    }

    /**
     * Any verdict other than the first three is counted as unusable. The share is taken relative
     * to the assessed count.
     */
    private static String verdictShare(Quota quota, String verdict) {
        int n = switch (verdict) {
            case "besser" -> quota.better();
            case "gleichwertig" -> quota.equivalent();
            case "schlechter" -> quota.worse();
            default -> quota.unusable();
        };
        return Format.count(n) + " \u00b7 " + Format.share(n, quota.assessed());
    }

    /** Quote gleichwertig oder besser einschliesslich mitgezaehlter identischer Dateien. */
    private static void withIdentical(HtmlWriter c, Quota quota) {
        // A dash is also shown when no identical files were counted, since the value would add
        // nothing to the quota row.
        if (quota == null || quota.equivalentOrBetterPercent() == null || quota.identicalCounted() == 0) {
            c.text(DASH);
            return;
        }
        c.text(Format.one(quota.equivalentOrBetterPercent()) + " %");
        c.el("div", t("zus.bewertung.identisch.dazu",
                Format.count(quota.identicalCounted())), "class", "sub");
    }

    /**
     * Counts stale assessments across every file and every source, independent of whether an
     * overall assessment exists. Each hint is written only when its count is above zero.
     */
    private static void writeStale(HtmlWriter w, ComparisonResult result) {
        long stale = result.files().stream()
                .flatMap(f -> f.perSource().stream())
                .map(SourceFile::assessment)
                .filter(a -> a != null && a.stale())
                .count();
        // Without an assessment or an orphan list, the orphan count is 0.
        int orphaned = result.assessment() != null && result.assessment().orphaned() != null
                ? result.assessment().orphaned().size() : 0;
        if (stale > 0) {
            w.el("div", t("zus.bewertung.veraltet", stale), "class", "hint",
                    "style", "margin-top:8px");
        }
        if (orphaned > 0) {
            w.el("div", t("zus.bewertung.verwaist", orphaned), "class", "hint",
                    "style", "margin-top:8px");
        }
    }

    // ---------------------------------------------------------------- Hilfen

    private static SourceSummary summaryOf(ComparisonResult result, Source source) {
        // Returns null when there is no summary at all. Callers treat null as missing data.
        return result.summary() == null ? null : result.summary().perSource().get(source.abbreviation());
    }

    /**
     * `withReference` controls whether the reference run gets its marker, which the quota table
     * turns off.
     */
    private static void header(HtmlWriter w, String first, List<Source> sources, boolean withReference) {
        w.open("thead").open("tr").el("th", first);
        for (Source source : sources) {
            w.open("th");
            Chips.run(w, source.abbreviation());
            if (withReference && source.isReference()) {
                w.text(" ").el("span", t("laeufe.referenz"), "class", "ref");
            }
            w.close("th");
        }
        w.close("tr").close("thead");
    }

    /**
     * Unlike the row helper in section 1, this takes an already resolved label, so category chips
     * and parameterised texts can be passed in.
     */
    private static void row(HtmlWriter w, List<Source> sources, String label, BiConsumer<HtmlWriter, Source> cell) {
        w.open("tr").el("th", label, "class", "k", "scope", "row");
        for (Source source : sources) {
            w.open("td");
            cell.accept(w, source);
            w.close("td");
        }
        w.close("tr");
    }

}
