/*
 * Defines the rows of the per-file detail table and how each row reads one source's value.
 * `groups` builds six groups in a fixed order from the comparison parameters. Each group holds
 * `Spec` records that pair a label and comparison keys with a `Value` function. `DetailBlock`
 * calls each function once per source and drops a row when every source yields an empty or null
 * value. For that reason the helpers here return `""` for "no value" and the report's dash for "a
 * value that is empty", such as an empty list.
 */
package de.cybelio.pruefstand.report.html;

import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.analysis.pdf.PdfMetrics;
import de.cybelio.pruefstand.analysis.verapdf.RuleViolation;
import de.cybelio.pruefstand.analysis.verapdf.ValidationResult;
import de.cybelio.pruefstand.compare.model.ComparisonParameters;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.report.text.Texts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The rows of the detail table: fixed groups of metric rows and how each reads a source's value.
 */
final class DetailRows {
  /** The report's mark for an empty value. */
  private static final String DASH = Texts.get("wert.leer");

  /** Most violated rules listed for one source. */
  static final int MAX_RULES = 20;

  /**
   * `titleKey` is a text key, not a label; `DetailBlock` resolves it with `Texts.get` when it
   * writes the divider row.
   */
  record Group(String titleKey, List<Spec> rows) {}

  /**
   * One metric row: the label, the comparison keys it stands for, whether it is set in a monospaced
   * font, and how a source's value is read.
   */
  record Spec(String label, List<String> keys, boolean mono, Value value) {}

  /** How a row reads one source's value; {@code pdf} may be null. */
  @FunctionalInterface
  interface Value {
    /**
     * `DetailBlock` calls this only for a source that has the file, and passes a null `metrics`
     * only to `ERROR`; every other row dereferences `metrics` without a check.
     */
    String of(SourceFile file, FileMetrics metrics, PdfMetrics pdf);
  }

  /** The error row: why a file could not be read, or that it is no PDF. */
  static final Value ERROR = (file, metrics, pdf) -> {
    // Without metrics the file's own message is the only cause to show; `DetailBlock` turns the
    // empty result into null so that source's cell stays blank.
    if (metrics == null) {
      return file.message() != null ? file.message() : "";
    }
    // A read error wins over the no-PDF mark.
    if (metrics.error() != null) return metrics.error();
    // `Boolean.FALSE.equals` keeps an unknown PDF flag (null) from being shown as "no PDF".
    return Boolean.FALSE.equals(metrics.pdf()) ? Texts.get("wert.kein.pdf") : "";
  };

  /** The text row: the words only this source has, against the words it is missing. */
  static final Value ONLY_HERE = (file, metrics, pdf) -> {
    // An unknown count of new words gives no value, so the row drops out when no source has
    // counts; an unknown missing count counts as 0.
    if (file.newWordCount() == null) return "";
    int missing = file.missingWordCount() == null ? 0 : file.missingWordCount();
    // Both counts zero give the literal `"0"`; for example, 3 new and a null missing count render
    // the "only here" text with 3 and 0.
    return file.newWordCount() == 0 && missing == 0
        ? "0"
        : Texts.get("wert.nur.hier", Format.count(file.newWordCount()), Format.count(missing));
  };

  private DetailRows() {}

  /**
   * The metric rows in their groups; the target row only when a target level is set, the title row
   * only when text excerpts are enabled or no parameters are known.
   */
  static List<Group> groups(ComparisonParameters parameters) {
    // Unknown parameters (null) keep the title row, just as enabled text excerpts do.
    boolean title = parameters == null || parameters.textExcerpts();
    String level = parameters == null ? null : parameters.targetLevel();

    List<Spec> document = new ArrayList<>();
    // `m` is non-null here, since only the error row is called without metrics.
    document.add(
        new Spec(
            Texts.get("zeile.groesse"), art("dateigroesse"), false,
            (f, m, p) -> m.size() == null ? "" : Format.kb(m.size().longValue())));
    // The error row has no comparison keys, so `DetailBlock` never attaches `data-keys` to it.
    document.add(new Spec(Texts.get("zeile.fehler"), List.of(), false, ERROR));
    document.add(
        new Spec(
            Texts.get("zeile.version"), art("version"), false,
            (f, m, p) -> text(p, p == null ? null : p.pdfVersion())));
    document.add(
        new Spec(
            Texts.get("zeile.seiten"), art("seitenzahl"), false,
            (f, m, p) -> p == null ? "" : number(p.pages())));
    document.add(
        new Spec(
            Texts.get("zeile.formate"), List.of(), false,
            (f, m, p) -> list(p == null ? null : p.pageFormats())));

    List<Spec> conformance = new ArrayList<>();
    conformance.add(
        new Spec(
            Texts.get("zeile.pdfa"), art("pdfa"), false,
            (f, m, p) -> p == null ? "" : nullToEmpty(p.pdfaClaimed())));
    // This row reads the metrics' validations rather than the PDF metrics, so it can show a value
    // even when `p` is null.
    conformance.add(
        new Spec(
            Texts.get("zeile.validierung"), art("stufe", "pdfa"), false,
            (f, m, p) -> validation(m.validations() == null ? null : m.validations().claimed())));
    // The only monospaced row; its value has one rule per line, and `DetailBlock.writeValue` turns
    // the newlines into `<br>`.
    conformance.add(new Spec(Texts.get("zeile.regeln"), List.of(), true, DetailRows::rules));
    // The target row and its label both depend on a non-blank target level.
    if (level != null && !level.isBlank()) {
      conformance.add(
          new Spec(
              Texts.get("zeile.soll", level), art("soll"), false, DetailRows::target));
    }
    conformance.add(
        new Spec(
            Texts.get("zeile.outputintent"),
            art("outputintent"),
            false,
            (f, m, p) -> list(p == null ? null : p.outputIntents())));
    // Two flags share one cell through `parts`, so a missing half shows the dash while the other
    // half stays.
    conformance.add(
        new Spec(
            Texts.get("zeile.xmp.verschluesselt"), art("xmp", "verschluesselung"), false,
            (f, m, p) -> p == null ? "" : parts(yesNo(p.xmp()), yesNo(p.encrypted()))));
    conformance.add(
        new Spec(
            Texts.get("zeile.js.dateien"), art("javascript", "dateien"), false,
            (f, m, p) -> p == null ? "" : parts(yesNo(p.javascript()), number(p.embeddedFiles()))));
    conformance.add(
        new Spec(
            Texts.get("zeile.transparenz"), art("transparenz"), false,
            (f, m, p) -> p == null ? "" : yesNo(p.transparency())));

    // `List.of` makes these groups fixed; the conditional groups use `ArrayList` so rows can be
    // added.
    List<Spec> images =
        List.of(
            new Spec(
                Texts.get("zeile.bilder"), art("bildanzahl", "bilddaten"), false,
                DetailRows::images),
            new Spec(
                Texts.get("zeile.aufloesung"), art("aufloesung"), false,
                DetailRows::resolution),
            new Spec(
                Texts.get("zeile.kompression"), List.of(), false,
                (f, m, p) -> list(p == null ? null : p.compression())),
            new Spec(
                Texts.get("zeile.farbraeume"), art("farbtiefe"), false,
                (f, m, p) ->
                    p == null
                        ? ""
                        : parts(
                            list(p.colorSpaces()),
                            number(p.colorDepthMin()))));

    // The word-count row and the "only here" row carry the same text key, so both point at the
    // same text difference.
    List<Spec> text =
        List.of(
            new Spec(
                Texts.get("zeile.schriften"), List.of(), false,
                (f, m, p) -> list(p == null ? null : p.fonts())),
            new Spec(
                Texts.get("zeile.nicht.eingebettet"), List.of(), false,
                (f, m, p) -> list(p == null ? null : p.fontsNotEmbedded())),
            new Spec(
                Texts.get("zeile.woerter"), art("text"), false,
                (f, m, p) -> p == null ? "" : number(p.words())),
            new Spec(Texts.get("zeile.nur.hier"), art("text"), false, ONLY_HERE),
            new Spec(
                Texts.get("zeile.lesezeichen"),
                art("lesezeichen", "links", "formularfelder"),
                false,
                (f, m, p) ->
                    p == null
                        ? ""
                        : parts(
                            number(p.bookmarks()),
                            number(p.links()),
                            number(p.formFields()))));

    List<Spec> accessibility = new ArrayList<>();
    accessibility.add(
        new Spec(
            Texts.get("zeile.tagged"), art("tagged"), false,
            (f, m, p) -> p == null ? "" : yesNo(p.tagged())));
    accessibility.add(
        new Spec(
            Texts.get("zeile.sprache"), art("sprache"), false,
            (f, m, p) -> p == null ? "" : text(p, p.language())));
    // The title row is added only when `title` is set.
    if (title) {
      accessibility.add(
          new Spec(
              Texts.get("zeile.titel"), art("titel"), false,
              (f, m, p) -> p == null ? "" : nullToEmpty(p.title())));
    }
    // PDF/UA comes from `m.validations().pdfua()`, formatted the same way as the claimed PDF/A
    // validation.
    accessibility.add(
        new Spec(
            Texts.get("zeile.pdfua"), art("pdfua"), false,
            (f, m, p) -> validation(m.validations() == null ? null : m.validations().pdfua())));

    List<Spec> origin =
        List.of(
            new Spec(
                Texts.get("zeile.erstellt.mit"), List.of(), false,
                (f, m, p) -> p == null ? "" : nullToEmpty(p.creator())),
            new Spec(
                Texts.get("zeile.erzeugt.von"), List.of(), false,
                (f, m, p) -> p == null ? "" : nullToEmpty(p.producer())),
            new Spec(
                Texts.get("zeile.dauer"), List.of(), false,
                (f, m, p) -> {
                  // No duration gives no value.
                  if (m.durationSeconds() == null) return "";
                  // A null attempt count shows only the seconds; 1 uses the singular "try" text
                  // and any other count the plural text with the count.
                  Integer n = m.durationCount();
                  return n == null
                      ? Format.seconds(m.durationSeconds())
                      : n == 1
                          ? Texts.get("wert.versuch", Format.seconds(m.durationSeconds()))
                          : Texts.get("wert.versuche", Format.seconds(m.durationSeconds()), n);
                }));

    // This order is the order of the groups in the table.
    return List.of(
        new Group(
            "detail.gruppe.dokument", document),
        new Group(
            "detail.gruppe.konformitaet", conformance),
        new Group(
            "detail.gruppe.bilder", images),
        new Group(
            "detail.gruppe.text", text),
        new Group(
            "detail.gruppe.barrierefreiheit",
            accessibility),
        new Group(
            "detail.gruppe.herkunft", origin));
  }

  /** The violated rules of the claimed conformance level, empty when not validated. */
  static List<RuleViolation> claimedRules(FileMetrics metrics) {
    // Any missing link in the chain gives an empty list, which `DetailBlock.writeRules` treats as
    // nothing to show.
    if (metrics != null && metrics.validations() != null && metrics.validations().claimed() != null) {
      return metrics.validations().claimed().rules();
    }
    return List.of();
  }

  /** The violated rules, one per line, at most {@link #MAX_RULES} and a line for the rest. */
  private static String rules(SourceFile file, FileMetrics metrics, PdfMetrics pdf) {
    ValidationResult claimed = metrics.validations() == null ? null : metrics.validations().claimed();
    // A null `compliant` means no verdict was reached, so the row gets no value for this source.
    if (claimed == null || claimed.compliant() == null) return "";
    // Validated with no rules gives the dash: a present but empty value.
    if (claimed.rules().isEmpty()) return DASH;
    // The test number is appended only above 1; for example, clause `6.1.2` with test 3 and count
    // 5 gives `6.1.2-3 (5×)`, and with test 1 it gives `6.1.2 (5×)`.
    List<String> lines =
        claimed.rules().stream()
            .limit(MAX_RULES)
            .map(r -> r.clause() + (r.testNumber() > 1 ? "-" + r.testNumber() : "") + " (" + r.count() + "×)")
            .collect(Collectors.toCollection(ArrayList::new));
    // With 23 rules, 20 lines are listed, followed by one "more" line that names 3.
    if (claimed.rules().size() > MAX_RULES) {
      lines.add(Texts.get("detail.regeln.weitere", claimed.rules().size() - MAX_RULES));
    }
    return String.join("\n", lines);
  }

  private static String validation(ValidationResult result) {
    // No result gives no value; a null `compliant` shows the stored error text, or nothing if
    // there is none.
    if (result == null) return "";
    if (result.compliant() == null) return nullToEmpty(result.error());
    if (result.compliant()) return Texts.get("wert.konform");
    // One violated rule uses the singular text, none uses the text without a count, and more use
    // the plural text with the count.
    return result.rules().size() == 1
        ? Texts.get("wert.nicht.konform.regel")
        : result.rules().isEmpty()
            ? Texts.get("wert.nicht.konform")
            : Texts.get("wert.nicht.konform.regeln", result.rules().size());
  }

  private static String target(SourceFile file, FileMetrics metrics, PdfMetrics pdf) {
    // Only a decided target validation shows reached or missed; otherwise the value stays empty.
    ValidationResult target = metrics.validations() == null ? null : metrics.validations().target();
    if (target != null && target.compliant() != null) {
      return Texts.get(target.compliant() ? "wert.erreicht" : "wert.verfehlt");
    }
    return "";
  }

  private static String images(SourceFile file, FileMetrics metrics, PdfMetrics pdf) {
    // Without an image count there is nothing to show, even if an image data size is known.
    if (pdf == null || pdf.images() == null) return "";
    // Without a data size only the count is shown; otherwise the count and the size in KB.
    return pdf.imageDataBytes() == null
        ? String.valueOf(pdf.images())
        : Texts.get("wert.bilder", pdf.images(), Format.kb(pdf.imageDataBytes().longValue()));
  }

  private static String resolution(SourceFile file, FileMetrics metrics, PdfMetrics pdf) {
    if (pdf == null || pdf.resolutionMinDpi() == null) return "";
    // Resolutions are rounded to whole DPI, for example 71.6 to 72; a missing maximum repeats the
    // minimum, as in `72 – 72`.
    long min = Math.round(pdf.resolutionMinDpi().doubleValue());
    long max = pdf.resolutionMaxDpi() == null ? min : Math.round(pdf.resolutionMaxDpi().doubleValue());
    return min + " – " + max;
  }

  /** Comparison keys of the given difference kinds. */
  private static List<String> art(String... kinds) {
    // Each kind is looked up as `"art." + kind` in the comparison texts, the same table that
    // `DetailBlock.hasTextDifference` uses for the text key.
    return Arrays.stream(kinds)
        .map(kind -> de.cybelio.pruefstand.compare.text.Texts.get("art." + kind))
        .toList();
  }

  private static String list(List<String> values) {
    // A null list means unknown and gives no value, while an empty list gives the dash.
    if (values == null) return "";
    return values.isEmpty() ? DASH : String.join(", ", values);
  }

  /** Joins the parts; empty parts show the dash, and all parts empty give an empty value. */
  private static String parts(String... values) {
    // The parts must not be null; every helper here returns `""` instead of null.
    List<String> out = new ArrayList<>();
    for (String v : values) if (!v.isEmpty()) out.add(v);
    // All parts empty give `""`, so the row can still be dropped; otherwise each empty part
    // becomes the dash, for example `("yes text", "")` becomes `yes text · –`.
    if (out.isEmpty()) return "";
    return Arrays.stream(values).map(v -> v.isEmpty() ? DASH : v).collect(Collectors.joining(" · "));
  }

  private static String yesNo(Boolean flag) {
    // An unknown flag gives no value rather than "no".
    return flag == null ? "" : Texts.get(flag ? "wert.ja" : "wert.nein");
  }

  private static String number(Integer n) {
    // An unknown count gives no value, while 0 is formatted as a real count.
    return n == null ? "" : Format.count(n);
  }

  private static String text(PdfMetrics p, String s) {
    // The PDF metrics are checked as well, so callers can pass a field read from a null `p`.
    return p == null || s == null ? "" : s;
  }

  private static String nullToEmpty(String s) {
    // Blank strings count as no value, just like null.
    return s == null || s.isBlank() ? "" : s;
  }

}
