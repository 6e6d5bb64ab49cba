package de.cybelio.pruefstand.report.html;

import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.analysis.verapdf.RuleViolation;
import de.cybelio.pruefstand.compare.model.Assessment;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.report.text.Texts;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The detail table of one file: the metric rows per source in groups from {@link DetailRows}, the
 * optics row, the violated rules of the claimed conformance level, and below that the text excerpts
 * and verdicts.
 */
final class DetailBlock {
  /** The report's mark for an empty value. */
  private static final String DASH = Texts.get("wert.leer");

  private final ComparisonResult result;
  private final List<Source> sources;
  private final int referenceIndex;

  DetailBlock(ComparisonResult result) {
    this.result = result;
    this.sources = result.sources();
    // The reference column is the last source marked as reference; with none marked, the first
    // source is used.
    int reference = 0;
    for (int i = 0; i < sources.size(); i++) {
      if (sources.get(i).isReference()) reference = i;
    }
    this.referenceIndex = reference;
  }

  void write(HtmlWriter w, FileEntry entry) {
    // One entry per source in source order, so index i matches sources.get(i) and referenceIndex
    // in every loop below.
    List<SourceFile> pairs = align(entry);
    w.open("div", "class", "dhead")
        .open("h3")
        .text(Texts.get("detail.titel") + " · ")
        .el("span", entry.path(), "class", "mono")
        .close("h3");

    // The rows are rendered first so the hint can name the rows left out for lack of values.
    List<String> omitted = new ArrayList<>();
    // The rows go into their own buffer first so that `omitted` is complete before the hint above
    // the table is written.
    StringBuilder rows = new StringBuilder();
    HtmlWriter body = new HtmlWriter(rows);
    for (DetailRows.Group group : DetailRows.groups(result.parameters())) {
      writeGroup(body, group, pairs, omitted);
    }
    // The optics row adds its label to `omitted` in the same way when it is left out.
    if (OpticsRow.present(result)) {
      OpticsRow.write(body, result, sources, pairs, referenceIndex, omitted);
    }

    w.el(
            "span",
            Texts.get("detail.hinweis")
                + (omitted.isEmpty()
                    ? ""
                    : " " + Texts.get("detail.hinweis.leer", String.join(", ", omitted))),
            "class",
            "hint")
        .close("div");

    w.open("table", "class", "dtab num", "aria-label", Texts.get("detail.tabelle"));
    // columns() leaves the tbody open, so the buffered rows must come right after it and the tbody
    // is closed here.
    columns(w);
    w.raw(rows.toString())
        .close("tbody")
        .close("table");
    writeRules(w, pairs);
    writeBoxes(w, pairs);
  }

  private void columns(HtmlWriter w) {
    w.open("colgroup")
        .raw("<col style=\"width:24%\">");
    // One col per source, matching the one cell per source that every row writes.
    sources.forEach(s -> w.raw("<col>"));
    w.close("colgroup")
        .open("thead")
        .open("tr")
        .el("th", Texts.get("detail.kennzahl"));
    for (Source source : sources) {
      w.open("th");
      Chips.run(w, source.abbreviation());
      if (source.isReference()) w.text(" ").el("span", Texts.get("laeufe.referenz"), "class", "ref");
      if (source.label() != null && !source.label().isBlank()) {
        w.el("span", source.label(), "class", "thsub");
      }
      w.close("th");
    }
    w.close("tr")
        .close("thead")
        .open("tbody");
  }

  /** The file's entry per source, in source order; null where a source lacks the file. */
  private List<SourceFile> align(FileEntry entry) {
    // Only the first entry with a matching abbreviation counts; a source without one gets null,
    // never a shorter list.
    List<SourceFile> out = new ArrayList<>();
    for (Source source : sources) {
      out.add(
          entry.perSource().stream()
              .filter(p -> source.abbreviation().equals(p.abbreviation()))
              .findFirst()
              .orElse(null));
    }
    return out;
  }

  /**
   * One group of metric rows under a divider row. Rows without a value in any source are left out
   * and their labels collected in {@code omitted}; a group without rows is left out entirely.
   */
  private void writeGroup(
      HtmlWriter w, DetailRows.Group group, List<SourceFile> pairs, List<String> omitted) {
    StringBuilder rows = new StringBuilder();
    HtmlWriter body = new HtmlWriter(rows);
    for (DetailRows.Spec row : group.rows()) {
      List<String> cells = values(row, pairs);
      // Empty strings count as "no value", but the dash does not, so a row where a source reports
      // "none" stays visible.
      if (cells.stream().allMatch(v -> v == null || v.isEmpty())) {
        omitted.add(row.label());
        continue;
      }
      // The reference column shows the dash in the "only here" row.
      if (row.value() == DetailRows.ONLY_HERE && cells.get(referenceIndex) != null) {
        cells.set(referenceIndex, DASH);
      }
      writeRow(body, row, cells, pairs);
    }
    // A group whose rows were all left out writes no divider row either.
    if (rows.length() == 0) return;
    w.open("tr", "class", "grp")
        .el("td", Texts.get(group.titleKey()), "colspan", String.valueOf(sources.size() + 1))
        .close("tr");
    w.raw(rows.toString());
  }

  /**
   * The row's cell per source: null where the source lacks the file or has no metrics, except for
   * the error row, which then shows the file's message.
   */
  private List<String> values(DetailRows.Spec row, List<SourceFile> pairs) {
    List<String> values = new ArrayList<>();
    for (SourceFile pair : pairs) {
      // Only when metrics is non-null do the other rows get it, so their readers may dereference
      // it. Only pdf can still be null.
      FileMetrics metrics = pair == null ? null : pair.metrics();
      if (pair == null) {
        values.add(null);
        continue;
      }
      if (metrics == null) {
        // Without metrics, only the error row reads the file itself; an empty message becomes null
        // so the row can still be left out.
        values.add(row.value() == DetailRows.ERROR ? nullIfEmpty(row.value().of(pair, null, null)) : null);
        continue;
      }
      values.add(row.value().of(pair, metrics, metrics.pdfMetrics()));
    }
    return values;
  }

  private static boolean hasTextDifference(SourceFile pair) {
    // The key comes from the comparison's texts, not the report's, because it must equal the keys
    // the differences carry. art() builds the same "art.text" key for the text rows.
    String key = de.cybelio.pruefstand.compare.text.Texts.get("art.text");
    return pair != null && pair.differences().stream().anyMatch(d -> key.equals(d.key()));
  }

  private static String nullIfEmpty(String text) {
    return text != null && !text.isEmpty() ? text : null;
  }

  private void writeRow(HtmlWriter w, DetailRows.Spec row, List<String> values, List<SourceFile> pairs) {
    /* Mark the row where a non-reference value differs from the reference; missing values on either
     * side do not count as a difference. */
    String reference = values.get(referenceIndex);
    // Compares the rendered strings. Values formatted alike therefore count as equal.
    boolean differs = false;
    for (int i = 0; i < values.size(); i++) {
      String value = values.get(i);
      differs |= i != referenceIndex && value != null && reference != null && !value.equals(reference);
    }
    // This replaces the string comparison. Otherwise the dash put into the reference cell would
    // mark the row whenever another source had a count.
    if (row.value() == DetailRows.ONLY_HERE) {
      // The "only here" row differs whenever any source has a text difference.
      differs = pairs.stream().anyMatch(DetailBlock::hasTextDifference);
    }

    // The comparison keys are attached as a JSON array only when the row differs and stands for at
    // least one key.
    w.open("tr", "class", differs ? "diff" : null, "data-keys", differs && !row.keys().isEmpty() ? keysJson(row.keys()) : null);
    w.open("th", "class", "k", "scope", "row");
    if (differs) w.icon("i-alert");
    w.text(row.label());
    if (differs)
      /*
       * No color or icon alone names the difference: this label is spoken by the screen reader
       * together with the cells, which carry the values themselves.
       */
      w.el("span", " (" + Texts.get("detail.abweichend") + ")", "class", "sr");
    w.close("th");
    for (String value : values) {
      w.open("td", "class", row.mono() ? "mono" : null);
      // A null value leaves the cell blank, while an empty string shows the dash.
      if (value != null) writeValue(w, value);
      w.close("td");
    }
    w.close("tr");
  }

  /** Renders a value, keeping line breaks; "empty" spelled out. */
  private static void writeValue(HtmlWriter w, String value) {
    if (value.isEmpty()) {
      w.text(DASH);
      return;
    }
    // Multi-line values, such as the rule list joined with "\n", become one escaped text per line
    // with raw breaks between them.
    String[] lines = value.split("\n");
    for (int i = 0; i < lines.length; i++) {
      if (i > 0) w.raw("<br>");
      w.text(lines[i]);
    }
  }

  private static String keysJson(List<String> keys) {
    return Json.array(keys);
  }

  /** Per source, the violated rules of the claimed conformance level, at most {@link DetailRows#MAX_RULES}. */
  private void writeRules(HtmlWriter w, List<SourceFile> pairs) {
    for (int i = 0; i < sources.size(); i++) {
      SourceFile pair = pairs.get(i);
      // claimedRules() also covers missing metrics or validations. A non-empty list therefore
      // means pair.metrics() and the claimed validation are not null below.
      List<RuleViolation> rules = pair == null ? List.of() : DetailRows.claimedRules(pair.metrics());
      if (!rules.isEmpty()) {
        Source source = sources.get(i);
        String level = pair.metrics().validations().claimed().level();
        w.open("div", "class", "dbox", "style", "margin-top:14px");
        w.open("h4")
            .text(Texts.get("detail.regeln", source.abbreviation(), level == null ? "" : level))
            .close("h4");
        w.open("table", "class", "rules num").open("thead").open("tr");
        w.el("th", Texts.get("detail.regel.klausel"), "style", "width:96px");
        w.el("th", Texts.get("detail.regel.test"), "style", "width:48px");
        w.el("th", Texts.get("detail.regel.beschreibung"));
        w.el("th", Texts.get("detail.regel.anzahl"), "class", "r", "style", "width:64px");
        w.close("tr").close("thead").open("tbody");
        // With 27 violated rules, 20 rows are listed and one row names the remaining 7.
        rules.stream()
            .limit(DetailRows.MAX_RULES)
            .forEach(
                rule ->
                    w.open("tr")
                        .el("td", rule.clause(), "class", "mono")
                        .el("td", String.valueOf(rule.testNumber()))
                        .el("td", rule.description(), "lang", "en")
                        .el("td", Format.count(rule.count()), "class", "r")
                        .close("tr"));
        if (rules.size() > DetailRows.MAX_RULES) {
          w.open("tr")
              .el(
                  "td",
                  Texts.get("detail.regeln.weitere", rules.size() - DetailRows.MAX_RULES),
                  "colspan",
                  "4",
                  "class",
                  "sub")
              .close("tr");
        }
        w.close("tbody").close("table").close("div");
      }
    }
  }

  /** The boxes below the table: text excerpts (when enabled and present) and verdicts (when assessed). */
  private void writeBoxes(HtmlWriter w, List<SourceFile> pairs) {
    // Excerpts need known parameters with excerpts enabled. The box is only opened when some
    // source actually has missing or new words.
    boolean excerpts = result.parameters() != null && result.parameters().textExcerpts();
    boolean words =
        excerpts
            && pairs.stream()
                .anyMatch(p -> p != null && (!p.missingWords().isEmpty() || !p.newWords().isEmpty()));
    boolean verdicts = result.assessment() != null;
    if (!words && !verdicts) return;
    w.open("div", "class", "dsub");
    if (words) writeWords(w, pairs);
    if (verdicts) writeVerdicts(w, pairs);
    w.close("div");
  }

  private void writeWords(HtmlWriter w, List<SourceFile> pairs) {
    w.open("div", "class", "dbox");
    for (int i = 0; i < sources.size(); i++) {
      Source source = sources.get(i);
      SourceFile pair = pairs.get(i);
      // The reference has nothing to differ from, and a source without the file has no excerpt.
      if (source.isReference() || pair == null) continue;
      if (pair.missingWords().isEmpty() && pair.newWords().isEmpty()) {
        w.open("div", "class", "hint", "style", "margin-top:8px");
        Chips.run(w, source.abbreviation());
        w.text(" " + Texts.get("detail.auszuege.gleich")).close("div");
      } else {
        w.open("h4").text(Texts.get("detail.auszuege", source.abbreviation())).close("h4");
        wordList(w, Texts.get("detail.auszuege.fehlen", source.abbreviation()), pair.missingWords());
        wordList(w, Texts.get("detail.auszuege.neu", source.abbreviation()), pair.newWords());
      }
    }
    w.close("div");
  }

  private static void wordList(HtmlWriter w, String caption, List<String> words) {
    // An empty word list writes neither caption nor box.
    if (words.isEmpty()) return;
    w.el("div", caption, "class", "hint", "style", "margin:8px 0 4px");
    w.open("div", "class", "words");
    words.forEach(word -> w.el("span", word));
    w.close("div");
  }

  private void writeVerdicts(HtmlWriter w, List<SourceFile> pairs) {
    w.open("div", "class", "dbox").open("h4").text(Texts.get("detail.urteile") + " ");
    Chips.byUser(w);
    w.close("h4");
    w.open("div", "style", "display:grid;grid-template-columns:auto 1fr;gap:8px 10px;align-items:baseline");
    for (int i = 0; i < sources.size(); i++) {
      Source source = sources.get(i);
      SourceFile pair = pairs.get(i);
      // A source without the file still gets a verdict chip, which receives null.
      if (source.isReference()) continue;
      Chips.run(w, source.abbreviation());
      w.open("div");
      Assessment assessment = pair == null ? null : pair.assessment();
      Chips.verdict(w, assessment == null ? null : assessment.verdict());
      if (assessment != null) verdictDetails(w, assessment);
      w.close("div");
    }
    w.close("div").close("div");
  }

  static void verdictDetails(HtmlWriter w, Assessment assessment) {
    if (assessment.stale()) {
      w.text(" ").el("span", "(" + Texts.get("dateien.veraltet") + ")", "class", "hint");
    }
    if (assessment.note() != null && !assessment.note().isBlank()) {
      // The note is set in typographic quotation marks.
      w.el("div", "\u201e" + assessment.note() + "\u201c", "class", "dnote", "style", "margin-top:2px");
    }
    if (assessment.changed() != null) {
      w.el("div", Texts.get("detail.geaendert", changed(assessment.changed())), "class", "hint");
    }
  }

  /** The change time formatted, or as stored when it is no ISO date-time. */
  private static String changed(String iso) {
    try {
      return Format.dateTime(OffsetDateTime.parse(iso));
    } catch (DateTimeParseException e) {
      return iso;
    }
  }
}
