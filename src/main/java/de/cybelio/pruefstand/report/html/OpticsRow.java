/*
 * Builds the optics row in a file's detail table, plus helpers that the head band and the file
 * table call. write first checks whether any source pair has optics; if none has, the row name
 * goes into omitted and nothing is written, otherwise a group row and one data row follow. A pair
 * differs when its stored aboveThreshold flag is set or any page share exceeds the threshold,
 * which comes from the parameters or the default. The per-source cells list the pages via page,
 * and href turns image paths into encoded relative links, but only for paths below optik/.
 */
package de.cybelio.pruefstand.report.html;

import de.cybelio.pruefstand.compare.model.ComparisonParameters;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.Optics;
import de.cybelio.pruefstand.compare.model.OpticsPage;
import de.cybelio.pruefstand.compare.model.OpticsParameters;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.report.text.Texts;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Optikprüfung im Dateidetail: pro Seite der Differenzanteil mit verlinktem Bild als Beleg,
 * Seiten über der Schwelle ausgezeichnet.
 */
final class OpticsRow {

  /**
   * Resolved once when the class is initialised and reused for every reference cell.
   */
  private static final String DASH = Texts.get("wert.leer");
  private static final String PREFIX = "optik/";

  private OpticsRow() {}

  /** Optik war in den Einstellungen aktiv oder liegt für mindestens eine Datei vor. */
  static boolean present(ComparisonResult result) {
    // True as soon as settings exist or any per-source entry of any file carries optics.
    return (result.parameters() != null && result.parameters().opticsSettings() != null)
        || result.files().stream().flatMap(f -> f.perSource().stream())
            .anyMatch(p -> p.optics() != null);
  }

  /** Schwelle in Prozent; ohne Einstellungen 0,5. */
  static double threshold(ComparisonParameters parameters) {
    // Without parameters or without optics settings the default constant is used.
    return parameters != null && parameters.opticsSettings() != null
        ? parameters.opticsSettings().thresholdPercent() : OpticsParameters.DEFAULT_THRESHOLD_PERCENT;
  }

  /** Einstellungen als Kurztext: Seiten, dpi und Schwelle. */
  static String settings(OpticsParameters p) {
    // Threshold goes through Format.share, so 0.5 appears as 0,5 with one or two decimals.
    return Texts.get("kopf.optik.wert", p.pages(), p.dpi(), Format.share(p.thresholdPercent()));
  }

  /**
   * pairs is indexed like the source columns; referenceIndex marks the reference column and a null
   * entry means that source has no such file.
   */
  static void write(HtmlWriter w, ComparisonResult result, List<Source> sources,
      List<SourceFile> pairs, int referenceIndex, List<String> omitted) {
    double threshold = threshold(result.parameters());
    boolean any = pairs.stream().anyMatch(p -> p != null && p.optics() != null);
    if (!any) {
      omitted.add(Texts.get("optik.zeile")); // in keinem Lauf vorhanden
      return;
    }
    // Only pairs that have optics are tested, so a missing file never counts as a difference.
    boolean differs = pairs.stream()
        .anyMatch(p -> p != null && p.optics() != null && above(p.optics(), threshold));

    // colspan covers the header column plus one per source, e.g. 3 sources give 4.
    w.open("tr", "class", "grp").el("td", Texts.get("optik.gruppe"),
        "colspan", String.valueOf(sources.size() + 1)).close("tr");
    // data-keys is a JSON array holding the optics kind text from the compare-side Texts class,
    // not from the report Texts used for the labels.
    w.open("tr", "class", differs ? "diff" : null,
        "data-keys",
        differs ? Json.array(List.of(de.cybelio.pruefstand.compare.text.Texts.get("art.optik"))) : null);
    w.open("th", "class", "k", "scope", "row");
    if (differs) {
      w.icon("i-alert");
    }
    w.text(Texts.get("optik.zeile"));
    if (differs) {
      // The screen-reader span repeats in words what the alert icon shows.
      w.el("span", " (" + Texts.get("detail.abweichend") + ")", "class", "sr");
    }
    // Unterhalb des Namens die eingesetzten Einstellungen.
    OpticsParameters settings = result.parameters() == null ? null : result.parameters().opticsSettings();
    // Under the name the settings in use, or the off text when none are set.
    w.el("span", Texts.get("optik.zeile.unter", settings == null ? Texts.get("kopf.optik.aus") : settings(settings)),
        "class", "thsub");
    w.close("th");
    for (int i = 0; i < pairs.size(); i++) {
      SourceFile pair = pairs.get(i);
      w.open("td");
      // The reference column gets the dash even if it has optics data; pairs without optics leave
      // the cell empty.
      if (pair != null && i == referenceIndex) {
        w.text(DASH); // die Referenz wird nicht gegen sich selbst geprüft
      } else if (pair != null && pair.optics() != null) {
        cell(w, pair.optics(), threshold);
      }
      w.close("td");
    }
    w.close("tr");
  }

  /**
   * Strictly greater than: a page at 0.5 % with threshold 0.5 is not above.
   */
  private static boolean above(Optics optics, double threshold) {
    return Boolean.TRUE.equals(optics.aboveThreshold())
        || optics.pages().stream().anyMatch(p -> aboveThreshold(p, threshold));
  }

  private static boolean aboveThreshold(OpticsPage page, double threshold) {
    return page.sharePercent() != null && page.sharePercent() > threshold;
  }

  /** Seitenweise Auflistung, dazu gegebenenfalls die Meldung der Prüfung. */
  static void cell(HtmlWriter w, Optics optics, double threshold) {
    // With no pages no list is written, only the message if there is one.
    if (!optics.pages().isEmpty()) {
      w.open("ul", "class", "opl");
      for (OpticsPage page : optics.pages()) {
        page(w, page, threshold);
      }
      w.close("ul");
    }
    if (optics.message() != null && !optics.message().isBlank()) {
      // The hint class is applied only when a page list precedes the message; with no pages both
      // attribute name and value are null.
      w.el("div", optics.message(), optics.pages().isEmpty() ? null : "class",
          optics.pages().isEmpty() ? null : "hint");
    }
  }

  private static void page(HtmlWriter w, OpticsPage page, double threshold) {
    String seite = Texts.get("optik.seite", page.page());
    w.open("li").el("span", seite, "class", "pn").open("span");
    // Without a measured share the page shows its hint text, or nothing.
    if (page.sharePercent() == null) {
      w.text(page.hint() == null ? "" : page.hint());
    } else if (aboveThreshold(page, threshold)) {
      w.open("span", "class", "ovm").icon("i-alert")
          .text(Format.share(page.sharePercent()) + " %")
          .el("span", " " + Texts.get("optik.ueber"), "class", "sr").close("span");
    } else {
      w.text(Format.share(page.sharePercent()) + " %");
    }
    w.close("span");
    // Pages whose image path fails href get no link at all.
    String href = href(page.image());
    if (href != null) {
      w.open("a", "class", "lnk", "href", href)
          .text(Texts.get("optik.bild"))
          .el("span", " " + seite, "class", "sr")
          .close("a");
    }
    w.close("li");
  }

  /** Relativer Link oder {@code null}, wenn kein geprüfter {@code optik/}-Verweis vorliegt. */
  static String href(String image) {
    // Rejects null, paths outside optik/, the bare prefix and any backslash.
    if (image == null || !image.startsWith(PREFIX) || image.length() == PREFIX.length()
        || image.contains("\\")) {
      return null;
    }
    var out = new StringBuilder();
    // Limit -1 keeps trailing empty segments, so optik/a/ is rejected, as is optik/../x.
    for (String segment : image.split("/", -1)) {
      if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
        return null; // kein Ziel außerhalb der Ablage
      }
      if (!out.isEmpty()) {
        out.append('/');
      }
      // URLEncoder turns a space into +, which is then replaced by %20: Seite 1.png becomes
      // Seite%201.png; a literal + was already encoded as %2B.
      out.append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
    }
    return out.toString();
  }
}
