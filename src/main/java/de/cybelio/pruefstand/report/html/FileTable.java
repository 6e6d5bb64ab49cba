/*
 * Renders section 3 of the HTML report: filter controls, a bar for hidden difference keys, and a
 * table holding one tbody group per compared file, each followed by a collapsible detail tbody.
 * write fixes the order of these parts. For each file, writeFile lines up that file's SourceFile
 * entries with the sources list by index, picks the reference entry, works out which metric
 * columns can be merged and computes group-level sort values, then writes one row per source. The
 * sources list order therefore sets both row order and the indexes used by writeRow, Merged and
 * writeFileCell. The data-* attributes written here carry status, run, verdict, keys and sort
 * values for each group and row.
 */
package de.cybelio.pruefstand.report.html;

import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.analysis.pdf.PdfMetrics;
import de.cybelio.pruefstand.compare.model.Assessment;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.DifferenceEntry;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Percent;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.report.text.Texts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/** Sektion 3, Dateitabelle mit 10 Spalten. Eine Gruppe je Datei, darin eine Zeile
 *  je Lauf. Sortieren per Spaltenkopf, Filtern nach Status, Lauf und Urteil.
 *  Unterschiede der Vergleiche je Zeile. */
final class FileTable {

  /**
   * Status ids whose filter toggles start pressed; writeControls compares them with
   * StatusStyle.id(), so each string must match an id exactly.
   */
  static final List<String> DEFAULT_ON =
      List.of("abweichend", "nicht_auswertbar", "unvollstaendig");
  /**
   * Placeholder text for a value that is present but empty, read once when the class loads.
   */
  private static final String DASH = Texts.get("wert.leer");
  /**
   * Must equal the number of header cells writeHead emits (file, status, run, size, delta, pages,
   * PDF/A, dpi, duration, differences); it is used as the colspan of the empty hint and of each
   * detail row.
   */
  private static final int COLUMNS = 10;

  private final ComparisonResult result;
  private final List<Source> sources;
  /**
   * True when the result carries an assessment; this switches on the verdict filter, the header
   * subtitle, data-verdict on rows and the verdict line per pair.
   */
  private final boolean assessments;
  /**
   * Built once and reused for the detail block of every file.
   */
  private final DetailBlock details;

  FileTable(ComparisonResult result) {
    this.result = result;
    this.sources = result.sources();
    this.assessments = result.assessment() != null;
    this.details = new DetailBlock(result);
  }

  /**
   * Files are written in result.files() order, and the loop index becomes data-i, which ties each
   * file group to its detail tbody.
   */
  void write(HtmlWriter w) {
    w.open("section", "class", "sec-files");
    SectionHead.write(w, "3", Texts.get("dateien.titel"), Texts.get("dateien.sortieren"));
    writeControls(w);
    writeHiddenBar(w);
    w.open("p", "class", "printonly hint", "style", "margin:6pt 0").text(Texts.get("dateien.druck")).close("p");
    w.open("div", "style", "margin-top:12px");
    w.open("table", "class", "ft num", "id", "files", "aria-label",
        Texts.get("dateien.tabelle.sortiert", Texts.get("dateien.spalte.datei"),
            Texts.get("dateien.sortiert.auf")));
    writeHead(w);
    for (int i = 0; i < result.files().size(); i++) {
      writeFile(w, i, result.files().get(i));
    }
    // A separate hidden tbody spanning all columns, holding the no-files hint.
    w.open("tbody", "id", "empty", "hidden", "").open("tr")
        .el("td", Texts.get("dateien.keine"), "colspan", String.valueOf(COLUMNS), "class", "empty-hint")
        .close("tr").close("tbody");
    w.close("table").close("div").close("section");
  }

  private void writeControls(HtmlWriter w) {
    // Counts files per status for the toggle badges, e.g. statuses identical, deviating, deviating
    // give IDENTICAL=1 and DEVIATING=2; statuses with no files show 0 through getOrDefault.
    Map<StatusStyle, Integer> counts = new EnumMap<>(StatusStyle.class);
    result.files().forEach(f -> counts.merge(StatusStyle.of(f.status()), 1, Integer::sum));
    w.open("div", "class", "ctrl noprint");
    w.open("div", "class", "fbar", "role", "group", "aria-label", Texts.get("dateien.filter.status"),
        "id", "status-filter", "tabindex", "-1");
    w.el("span", Texts.get("dateien.filter.status.label"), "class", "flbl");
    // One toggle per StatusStyle constant, in enum declaration order, pressed only if its id is in
    // DEFAULT_ON.
    for (StatusStyle s : StatusStyle.values()) {
      boolean on = DEFAULT_ON.contains(s.id());
      w.open("button", "class", "tg", "type", "button", "aria-pressed", String.valueOf(on),
          "data-status-toggle", s.id());
      w.raw("<span class=\"ck\"><svg aria-hidden=\"true\"><use href=\"#i-check\"/></svg></span>");
      w.raw("<svg class=\"ico\" aria-hidden=\"true\" style=\"color:" + color(s)
          + "\"><use href=\"#" + s.icon() + "\"/></svg>");
      w.text(s.label() + " ")
          .el("span", Format.count(counts.getOrDefault(s, 0)), "class", "n",
              "data-filter-count", s.id());
      w.close("button");
    }
    w.close("div");
    w.open("div", "class", "fbar", "style", "margin-top:10px");
    runFilter(w);
    if (assessments) {
      verdictFilter(w);
    }
    // Empty live region with id "shown"; this code writes no text into it.
    w.el("span", "", "class", "hint", "id", "shown", "role", "status",
        "aria-live", "polite", "style", "margin-left:auto");
    w.close("div").close("div");
  }

  private void runFilter(HtmlWriter w) {
    // Only non-reference sources can be chosen; with fewer than two there is nothing to pick, so
    // no run filter is written.
    List<Source> comparisons = sources.stream().filter(s -> !s.isReference()).toList();
    if (comparisons.size() < 2) {
      return;
    }
    w.el("span", Texts.get("dateien.filter.lauf"), "class", "flbl", "id", "run-label");
    w.open("div", "class", "seg", "role", "radiogroup", "aria-labelledby", "run-label",
        "id", "run-filter");
    // The "all" option has an empty value and starts checked; radio gives only the checked option
    // tabindex 0, so the group is one tab stop.
    radio(w, "", Texts.get("dateien.filter.alle"), true);
    comparisons.forEach(s -> radio(w, s.abbreviation(), s.abbreviation(), false));
    w.close("div");
  }

  private static void radio(HtmlWriter w, String value, String label, boolean checked) {
    w.el("button", label, "type", "button", "role", "radio",
        "aria-checked", String.valueOf(checked), "data-run-filter", value,
        "tabindex", checked ? "0" : "-1");
  }

  private void verdictFilter(HtmlWriter w) {
    w.el("label", Texts.get("dateien.filter.urteil"), "class", "flbl", "for", "verdict-filter",
        "style", "margin-left:14px");
    w.open("select", "class", "sel", "id", "verdict-filter");
    w.el("option", Texts.get("dateien.filter.urteil.alle"), "value", "");
    // These option values are the verdict strings; each label comes from "urteil." plus the value,
    // and "none" stands for rows without a current verdict, which writeRow marks with an empty
    // data-verdict.
    for (String verdict : List.of("besser", "gleichwertig", "schlechter", "unbrauchbar")) {
      w.el("option", Texts.get("urteil." + verdict), "value", verdict);
    }
    w.el("option", Texts.get("dateien.filter.urteil.nicht"), "value", "none");
    w.close("select");
  }

  /**
   * Icon colour per status: identical and equivalent use ink, deviating uses sig, and every other
   * status uses stamp.
   */
  private static String color(StatusStyle s) {
    return switch (s) {
      case IDENTICAL, EQUIVALENT -> "var(--ink)";
      case DEVIATING -> "var(--sig)";
      default -> "var(--stamp)";
    };
  }

  /**
   * The bar starts hidden, and its list container hk-list is written empty.
   */
  private void writeHiddenBar(HtmlWriter w) {
    w.open("div", "class", "hk-bar", "id", "hk-bar",
        "role", "region", "aria-label", Texts.get("ausgeblendet.region"), "tabindex", "-1", "hidden", "");
    w.icon("i-eyeoff").el("span", Texts.get("ausgeblendet.titel"));
    w.open("span", "id", "hk-list", "style", "display:contents").close("span");
    w.el("span", Texts.get("ausgeblendet.speicher"), "class", "hint", "id", "hk-storage", "hidden", "");
    w.el("button", Texts.get("ausgeblendet.alle"), "class", "lnk noprint", "type", "button",
        "id", "hk-all", "style", "margin-left:auto");
    w.close("div");
  }

  /**
   * Header order must match the cell order in writeRow; the run and differences columns get no
   * sort button.
   */
  private void writeHead(HtmlWriter w) {
    w.open("thead").open("tr");
    sortable(w, "c-file", "path", Texts.get("dateien.spalte.datei"), null);
    sortable(w, "c-st", "status", Texts.get("dateien.spalte.status"), null);
    w.el("th", Texts.get("dateien.spalte.lauf"), "class", "c-lk");
    sortable(w, "c-kb r", "kb", Texts.get("dateien.spalte.groesse"), null);
    sortable(w, "c-d r", "delta", Texts.get("dateien.spalte.delta"), null);
    sortable(w, "c-pg r", "pages", Texts.get("dateien.spalte.seiten"), null);
    sortable(w, "c-pa", "pdfa", Texts.get("dateien.spalte.pdfa"),
        Texts.get("dateien.spalte.pdfa.unter"));
    sortable(w, "c-dpi r", "dpi", Texts.get("dateien.spalte.dpi"), null);
    sortable(w, "c-du r", "dur", Texts.get("dateien.spalte.dauer"), null);
    w.open("th", "class", "c-df").text(Texts.get("dateien.spalte.unterschiede"));
    if (assessments) {
      w.el("span", Texts.get("dateien.spalte.unterschiede.unter"), "class", "thsub");
    }
    w.close("th").close("tr").close("thead");
  }

  /**
   * The key becomes data-sort and matches a data-* attribute on the group tbody (path, status, kb,
   * delta, pages, pdfa, dpi, dur); only "path" starts as ascending with an arrow.
   */
  private static void sortable(HtmlWriter w, String cssClass, String key, String label, String sub) {
    boolean initial = "path".equals(key);
    w.open("th", "class", cssClass, "aria-sort", initial ? "ascending" : "none")
        .open("button", "type", "button", "data-sort", key).text(label)
        .raw(" <span class=\"dir\" aria-hidden=\"true\">" + (initial ? "↑" : "") + "</span>")
        .close("button");
    if (sub != null) {
      w.el("span", sub, "class", "thsub");
    }
    w.close("th");
  }

  private void writeFile(HtmlWriter w, int index, FileEntry entry) {
    StatusStyle status = StatusStyle.of(entry.status());
    // pairs[i] belongs to sources[i]; it is null when no perSource entry has that abbreviation,
    // and the first match wins if there are duplicates.
    List<SourceFile> pairs = new ArrayList<>();
    for (Source source : sources) {
      pairs.add(entry.perSource().stream()
          .filter(p -> source.abbreviation().equals(p.abbreviation())).findFirst().orElse(null));
    }
    // Defaults to the first non-null pair, but the loop below overrides this with the pair at any
    // reference source's position, even a null one. Example: sources [R(ref), A, B] with pairs
    // [null, a, b] give a first, then null.
    SourceFile reference = pairs.stream().filter(p -> p != null).findFirst().orElse(null);
    for (int i = 0; i < sources.size(); i++) {
      if (sources.get(i).isReference()) {
        reference = pairs.get(i);
      }
    }
    Merged merged = new Merged(pairs);

    // The group tbody carries index, status and path; sortAttributes adds the numeric sort values,
    // so sorting moves the whole group.
    List<String> attrs = new ArrayList<>(List.of(
        "class", "fg " + status.groupClass(),
        "data-i", String.valueOf(index), "data-status", status.id(), "data-path", entry.path()));
    attrs.addAll(sortAttributes(pairs, reference));
    w.open("tbody", attrs.toArray(String[]::new));
    for (int i = 0; i < sources.size(); i++) {
      writeRow(w, entry, status, pairs, i, reference, merged);
    }
    w.close("tbody");

    // The detail tbody shares data-i with its group so the two can be matched.
    w.open("tbody", "class", "detg", "data-i", String.valueOf(index));
    w.open("tr", "class", "det").open("td", "colspan", String.valueOf(COLUMNS));
    w.open("details", "class", "dd").open("summary").icon("i-chev").text(Texts.get("detail.titel"))
        .el("span", " · " + entry.path(), "class", "sr").close("summary");
    details.write(w, entry);
    w.close("details").close("td").close("tr").close("tbody");
  }

  /** Kennzahlspalten, deren Wert ueber alle Laeufe gleich ist, werden verbunden. */
  private final class Merged {
    final Column size;
    final Column pages;
    final Column pdfa;
    final Column dpi;
    final Column duration;

    /** Spalte der Datei: zusammengefasst oder je Lauf zu zeigen. */
    record Column(boolean merged, String value) {
    }

    /**
     * Each formatter mirrors the one writeRow uses for the same column, so a merged value looks
     * exactly like the per-run value it replaces.
     */
    Merged(List<SourceFile> pairs) {
      size = column(pairs, m -> m.size() == null ? DASH : Format.kb(m.size()));
      pages = column(pairs, m -> m.pdfMetrics() == null || m.pdfMetrics().pages() == null
          ? DASH : Format.count(m.pdfMetrics().pages()));
      pdfa = column(pairs, m -> pdfa(m, m.pdfMetrics()));
      dpi = column(pairs, m -> m.pdfMetrics() == null || m.pdfMetrics().resolutionMinDpi() == null
          ? DASH : Format.count(Math.round(m.pdfMetrics().resolutionMinDpi())));
      duration = column(pairs, m -> m.durationSeconds() == null
          ? DASH : Format.seconds(m.durationSeconds()));
    }

    /**
     * Values are compared as formatted strings, so two sizes that format alike are merged. A null
     * pair, missing metrics or any state other than "vorhanden" stops merging, and so does a
     * differing value. Merging also needs more than one pair, e.g. three runs all showing "12"
     * pages give Column(true, "12"), while a single source never merges.
     */
    private Column column(List<SourceFile> pairs, Function<FileMetrics, String> value) {
      String first = null;
      for (SourceFile pair : pairs) {
        if (pair == null || pair.metrics() == null || !"vorhanden".equals(pair.state())) {
          return new Column(false, null); // eine fehlende Datei heisst: nicht zusammenfassen
        }
        String current = value.apply(pair.metrics());
        if (first != null && !first.equals(current)) {
          return new Column(false, null);
        }
        first = current;
      }
      return new Column(pairs.size() > 1 && first != null, first);
    }
  }

  /** Je Lauf eine Zeile; Datei- und Statusspalte sowie gleiche Kennzahlen ueberspannen die Zeilen. */
  private void writeRow(HtmlWriter w, FileEntry entry, StatusStyle status, List<SourceFile> pairs,
      int i, SourceFile reference, Merged merged) {
    Source source = sources.get(i);
    SourceFile pair = pairs.get(i);
    boolean isReference = source.isReference();
    // Reference rows carry no pair status; a missing pair or a null pairStatus counts as
    // INCOMPLETE.
    String pairStatus = isReference ? null : pairStatus(pair);
    // Keys are written only for non-reference rows that have a pair.
    String keys = isReference || pair == null ? null : keysJson(pair);
    // A stale or absent verdict gives an empty string, so such rows fall under the "none" choice
    // of the verdict filter.
    String verdict = pair != null && pair.assessment() != null && pair.assessment().verdict() != null
        && !pair.assessment().stale() ? pair.assessment().verdict() : "";

    // Reference rows pass null for data-ps and data-keys, and data-verdict is null on reference
    // rows or when there are no assessments.
    w.open("tr", "data-run", source.abbreviation(), "data-ps", pairStatus, "data-keys", keys,
        "data-verdict", isReference || !assessments ? null : verdict);
    // Only the first row writes the file and status cells, with a rowspan over all source rows;
    // later rows leave them out.
    if (i == 0) {
      writeFileCell(w, entry, pairs);
      w.open("td", "class", "c-st", "rowspan", String.valueOf(sources.size()));
      Chips.status(w, status, "state");
      w.close("td");
    }
    w.open("td", "class", "c-lk");
    Chips.run(w, source.abbreviation());
    w.close("td");

    FileMetrics metrics = pair == null ? null : pair.metrics();
    PdfMetrics pdf = metrics == null ? null : metrics.pdfMetrics();
    // No metrics (missing pair or unmeasured file) gives an empty cell, while metrics without a
    // size give the dash.
    valueCell(w, i, merged.size, "r", metrics == null ? "" : metrics.size() == null
        ? DASH : Format.kb(metrics.size()));
    // Delta cell: the reference row shows the dash, a row without metrics stays empty, and any
    // other row shows its percent change against the reference.
    w.open("td", "class", "r").text(
        isReference || metrics == null ? (isReference ? DASH : "") : delta(metrics, reference))
        .close("td");
    valueCell(w, i, merged.pages, "r", metrics == null ? "" : pdf == null || pdf.pages() == null
        ? DASH : Format.count(pdf.pages()));
    valueCell(w, i, merged.pdfa, "pa", metrics == null ? "" : pdfa(metrics, pdf));
    valueCell(w, i, merged.dpi, "r", metrics == null ? "" : pdf == null || pdf.resolutionMinDpi() == null
        ? DASH : Format.count(Math.round(pdf.resolutionMinDpi())));
    valueCell(w, i, merged.duration, "r", metrics == null ? "" : metrics.durationSeconds() == null
        ? DASH : Format.seconds(metrics.durationSeconds()));

    w.open("td", "class", "c-df");
    if (isReference) {
      w.el("span", Texts.get("dateien.referenz"), "class", "ref");
    } else {
      differences(w, pair, pairStatus);
    }
    w.close("td").close("tr");
  }

  /** data-Sortierwerte der Gruppe, damit die Sortierung die Gruppe als Ganzes versetzt.
   *  Je Kennzahl das Maximum ueber alle Laeufe, beim Delta der groesste Betrag;
   *  PDF/A nach der Referenz. */
  private List<String> sortAttributes(List<SourceFile> pairs, SourceFile reference) {
    // NaN means no value seen yet; number turns a remaining NaN into a null attribute value.
    double kb = Double.NaN;
    double delta = Double.NaN;
    double pages = Double.NaN;
    double dpi = Double.NaN;
    double duration = Double.NaN;
    for (SourceFile pair : pairs) {
      FileMetrics m = pair == null ? null : pair.metrics();
      if (m == null) {
        continue;
      }
      PdfMetrics pdf = m.pdfMetrics();
      // Bytes become KiB for sorting, e.g. 2048 gives 2.0.
      kb = max(kb, m.size() == null ? null : m.size() / 1024.0);
      duration = max(duration, m.durationSeconds());
      if (pdf != null) {
        pages = max(pages, pdf.pages() == null ? null : pdf.pages().doubleValue());
        dpi = max(dpi, pdf.resolutionMinDpi());
      }
      // The reference pair itself, or a missing reference, adds no delta; the group keeps the
      // largest absolute change, e.g. 800 bytes against 1000 gives -20 and is stored as 20.
      Double change = pair == reference || reference == null ? null : deltaValue(m, reference);
      delta = change == null ? delta : max(delta, Math.abs(change));
    }
    FileMetrics ref = reference == null ? null : reference.metrics();
    return Arrays.asList("data-kb", number(kb), "data-delta", number(delta),
        "data-pages", number(pages), "data-dpi", number(dpi), "data-dur", number(duration),
        "data-pdfa", ref == null ? null : pdfa(ref, ref.pdfMetrics()));
  }

  /**
   * A null value leaves current unchanged; a NaN current takes the value; otherwise the larger of
   * the two wins.
   */
  private static double max(double current, Double value) {
    return value == null ? current : Double.isNaN(current) ? value : Math.max(current, value);
  }

  /**
   * Percent change against the reference size; a missing or zero reference size gives null, so
   * there is no division by zero. Example: 1500 against 1000 gives 50.0.
   */
  private static Double deltaValue(FileMetrics metrics, SourceFile reference) {
    FileMetrics ref = reference.metrics();
    return metrics.size() == null || ref == null || ref.size() == null || ref.size() == 0
        ? null : (double) (metrics.size() - ref.size()) * 100 / ref.size();
  }

  /**
   * Locale.ROOT keeps a dot as the decimal separator whatever the default locale, with three
   * decimals, e.g. 2.0 gives "2.000".
   */
  private static String number(double value) {
    return Double.isNaN(value) ? null : String.format(Locale.ROOT, "%.3f", value);
  }

  /**
   * A merged column is written only in row 0, with a rowspan of all sources and the merged value;
   * later rows write no cell for it. An unmerged column gets a plain cell with this row's value.
   */
  private void valueCell(HtmlWriter w, int row, Merged.Column column, String cssClass, String value) {
    if (column.merged() && row > 0) {
      return;
    }
    w.open("td", "class", cssClass, "rowspan", column.merged() ? String.valueOf(sources.size()) : null)
        .text(column.merged() ? column.value() : value).close("td");
  }

  /**
   * Uses the same guards as deltaValue, but formats a signed percent through Percent.change for
   * display.
   */
  private static String delta(FileMetrics metrics, SourceFile reference) {
    FileMetrics ref = reference == null ? null : reference.metrics();
    if (metrics.size() == null || ref == null || ref.size() == null || ref.size() == 0) {
      return DASH;
    }
    return Format.signed(Percent.change(metrics.size(), ref.size()));
  }

  /**
   * Shows "claimed / achieved", with the dash for a missing side and a single dash when both are
   * missing, e.g. claimed "2b" with no achieved level gives "2b / " followed by the dash.
   */
  private static String pdfa(FileMetrics metrics, PdfMetrics pdf) {
    String claimed = pdf == null ? null : pdf.pdfaClaimed();
    String achieved = metrics.pdfaAchieved();
    if (claimed == null && achieved == null) {
      return DASH;
    }
    return (claimed == null ? DASH : claimed) + " / " + (achieved == null ? DASH : achieved);
  }

  /**
   * One entry per source, in source order: a link only when the pair exists, its state is
   * "vorhanden" and safeHref accepts the link; otherwise a disabled marker.
   */
  private void writeFileCell(HtmlWriter w, FileEntry entry, List<SourceFile> pairs) {
    w.open("td", "class", "c-file", "rowspan", String.valueOf(sources.size()));
    w.el("div", entry.path(), "class", "path");
    w.open("div", "class", "flinks").el("span", Texts.get("dateien.oeffnen"));
    for (int j = 0; j < sources.size(); j++) {
      SourceFile pair = pairs.get(j);
      String abbreviation = sources.get(j).abbreviation();
      String href = pair == null || !"vorhanden".equals(pair.state()) ? null : safeHref(pair.link());
      if (href == null) {
        w.el("span", abbreviation, "class", "lk off", "role", "img",
            "title", Texts.get("dateien.fehlt.titel", abbreviation), "aria-label",
            Texts.get("dateien.fehlt.aria", abbreviation));
      } else {
        w.el("a", abbreviation, "class", "lk", "href", href,
            "title", Texts.get("dateien.oeffnen.titel", entry.path(), abbreviation));
      }
    }
    w.close("div").close("td");
  }

  /** Gibt den Link nur zurueck, wenn er kein javascript:-, data:- oder vbscript:-Schema
   *  traegt; sonst null. Leerzeichen und Steuerzeichen werden fuer die Pruefung entfernt,
   *  da Browser sie im Schema ignorieren. */
  static String safeHref(String link) {
    if (link == null || link.isBlank()) {
      return null;
    }
    // Removes every character from 0x00 to 0x20 and DEL anywhere in the string, then lowercases,
    // e.g. " Java Script:x" becomes "javascript:x" and is refused; an accepted link is returned as
    // given.
    String lower = link.replaceAll("[\\x00-\\x20\\x7f]", "").toLowerCase(Locale.ROOT);
    return lower.startsWith("javascript:") || lower.startsWith("data:")
        || lower.startsWith("vbscript:") ? null : link;
  }

  private static String pairStatus(SourceFile pair) {
    return pair == null || pair.pairStatus() == null ? StatusStyle.INCOMPLETE.id() : pair.pairStatus();
  }

  /** Schluessel der Unterschiede des Paars als JSON-Array, fuer das Ausblenden per Schluessel. */
  private static String keysJson(SourceFile pair) {
    // Keys keep the order in which they first appear, with duplicates dropped; an empty list
    // returns "[]" without calling Json.
    List<String> keys = pair.differences().stream().map(DifferenceEntry::key).distinct().toList();
    return keys.isEmpty() ? "[]" : Json.array(keys);
  }

  /**
   * The pair status chip is always written; a null pair stops right after it.
   */
  private void differences(HtmlWriter w, SourceFile pair, String pairStatus) {
    StatusStyle style = StatusStyle.of(pairStatus);
    Chips.status(w, style, "ps");
    if (pair == null) {
      return;
    }
    if (!pair.differences().isEmpty()) {
      w.open("ul", "class", "dl");
      for (DifferenceEntry difference : pair.differences()) {
        w.open("li", "data-key", difference.key(), "data-cat", difference.category());
        w.open("span", "class", "t")
            .el("span", Chips.category(difference.category()) + " \u00b7", "class", "cg")
            .text(" " + difference.text()).close("span");
        // Hide buttons per difference key are offered only on deviating pairs.
        if (style == StatusStyle.DEVIATING) {
          String title = Texts.get("dateien.ausblenden", difference.key());
          w.open("button", "class", "hide", "type", "button", "title", title, "aria-label", title)
              .icon("i-eyeoff").close("button");
        }
        w.close("li");
      }
      w.close("ul");
    }
    // Hidden placeholder holding an icon and an empty span.
    w.open("div", "class", "hid", "hidden", "").icon("i-eyeoff").el("span", "").close("div");
    // The no-differences note is visible and marked data-always only for an equivalent pair with
    // no differences; in every other case it is written hidden.
    w.el("div", Texts.get("dateien.keine.unterschiede"), "class", "sub nov",
        "data-always", style == StatusStyle.EQUIVALENT && pair.differences().isEmpty() ? "" : null,
        "hidden", style == StatusStyle.EQUIVALENT && pair.differences().isEmpty() ? null : "");
    // A failure message is shown only when the file state is not "vorhanden" and a message exists.
    if (!"vorhanden".equals(pair.state()) && pair.message() != null) {
      w.el("div", Texts.get("dateien.fehlgeschlagen", pair.message()), "class", "fail",
          "style", "margin-top:3px");
    }
    if (assessments) {
      verdictLine(w, pair);
    }
  }

  /**
   * Chips.verdict gets null when there is no assessment; the stale marker and the quoted note
   * appear only when a verdict exists, and a blank note is skipped.
   */
  private static void verdictLine(HtmlWriter w, SourceFile pair) {
    w.open("div", "class", "jl").el("span", Texts.get("dateien.urteil"), "class", "jlbl");
    Assessment assessment = pair.assessment();
    Chips.verdict(w, assessment == null ? null : assessment.verdict());
    if (assessment != null && assessment.verdict() != null) {
      if (assessment.stale()) {
        w.el("span", "(" + Texts.get("dateien.veraltet") + ")", "class", "hint");
      }
      if (assessment.note() != null && !assessment.note().isBlank()) {
        w.el("span", "\u201e" + assessment.note() + "\u201c", "class", "note");
      }
    }
    w.close("div");
  }
}
