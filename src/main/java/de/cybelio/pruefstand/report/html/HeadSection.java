/*
 * Writes the report head: writeBar emits the top header with brand, result id and print button,
 * and write emits the title block, the stamp chip, the certificate band and a print note. write
 * works out the file count and the reference source once and hands both to writeCert, so the
 * subtitle and the band show the same values. The band is a list of listitem divs, most built
 * through cell. The tolerance, target, PDF/UA, excerpt and optics rows appear only when the result
 * carries parameters.
 */
package de.cybelio.pruefstand.report.html;

import de.cybelio.pruefstand.compare.model.ComparisonParameters;
import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.report.text.Texts;
import de.cybelio.pruefstand.workspace.Version;

/**
 * Kopfbereich des Berichts: Kopfleiste mit „Drucken"-Knopf,
 * Titelblock und Prüfstempel-Chip sowie Zertifikatsband mit den Abgleichsangaben.
 */
final class HeadSection {

  private HeadSection() {}

  /**
   * Called before the main article is opened, so this header sits outside the sheet; the outer
   * span is closed explicitly because el only adds the inner mono span with the id.
   */
  static void writeBar(HtmlWriter w, ComparisonResult result) {
    w.open("header");
    w.raw("<div class=\"seal\" aria-hidden=\"true\">✓</div>");
    w.raw("<div class=\"brand\">Doconform <span>Prüfstand</span></div>");
    w.open("div", "class", "hr");
    w.open("span").text(Texts.get("bericht.kopf.rechts") + " ")
        .el("span", result.id(), "class", "mono").close("span");
    w.open("button", "class", "btn sm", "type", "button", "id", "print")
        .icon("i-print").text(Texts.get("bericht.drucken")).close("button");
    w.close("div").close("header");
  }

  static void write(HtmlWriter w, ComparisonResult result) {
    // A summary's file count takes precedence; without a summary the count falls back to the
    // number of file entries, e.g. 12 entries give 12.
    int files = result.summary() == null ? result.files().size() : result.summary().files();
    String created = Format.dateTime(result.created());
    // The first source flagged as reference wins; if none is flagged the first source is used, and
    // with no sources at all reference is null.
    Source reference = result.sources().stream().filter(Source::isReference).findFirst()
        .orElse(result.sources().isEmpty() ? null : result.sources().get(0));

    w.open("div", "class", "head");
    w.open("div");
    w.open("div", "class", "eyebrow").text(Texts.get("bericht.eyebrow") + " · ")
        .el("span", result.id(), "class", "mono").close("div");
    w.el("h1", Texts.get("bericht.titel"));
    // A null reference puts an empty abbreviation into the subtitle instead of failing.
    w.el("div",
        Texts.get("bericht.untertitel", files, result.sources().size(), reference == null ? "" : reference.abbreviation(), created),
        "class", "muted", "style", "margin-top:4px");
    w.close("div");
    w.open("div", "class", "stampchip").text(Texts.get("bericht.stempel") + " ")
        .el("span", Texts.get("bericht.stempel.laeufe", result.sources().size()), "class", "mono",
            "style", "letter-spacing:0;font-weight:400").close("div");
    w.close("div");

    // Receives the already derived count and reference so title and band cannot disagree.
    writeCert(w, result, files, reference);

    w.open("div", "class", "printnote", "style", "margin-top:12px");
    w.icon("i-print").el("span", Texts.get("bericht.druckhinweis")).close("div");
  }

  private static void writeCert(HtmlWriter w, ComparisonResult result, int files, Source reference) {
    ComparisonParameters p = result.parameters();
    w.open("div", "class", "cert num", "role", "list", "aria-label", Texts.get("kopf.angaben"));
    cell(w, "kopf.erstellt", Format.dateTime(result.created()), false);
    cell(w, "kopf.dateien", Texts.get("kopf.dateien.wert", files), false);
    // Built by hand rather than through cell because it has two parts; without a reference only
    // the label span is written, and a null label becomes empty text.
    w.open("div", "role", "listitem").el("span", Texts.get("kopf.referenz"), "class", "l");
    if (reference != null) {
      w.el("span", reference.abbreviation(), "class", "lk").text(" " + nullToEmpty(reference.label()));
    }
    w.close("div");
    // The storage path is derived from the result id, e.g. id x gives abgleiche/x/.
    cell(w, "kopf.ablage", "abgleiche/" + result.id() + "/", true);

    // Without parameters all tolerance, target, PDF/UA and excerpt rows are left out.
    if (p != null) {
      cell(w, "kopf.toleranz.groesse", Texts.get("kopf.toleranz.prozent", p.toleranceSize()), false);
      cell(w, "kopf.toleranz.aufloesung", Texts.get("kopf.toleranz.prozent", p.toleranceResolution()), false);
      cell(w, "kopf.toleranz.text", Texts.get("kopf.toleranz.text.wert", p.toleranceText()), false);
      // A blank target level counts the same as a missing one and shows the no-target text.
      boolean level = p.targetLevel() != null && !p.targetLevel().isBlank();
      cell(w, "kopf.soll", level ? Texts.get("kopf.soll.wert", p.targetLevel()) : Texts.get("kopf.soll.keine"), false);
      cell(w, "kopf.pdfua", Texts.get(p.pdfua() ? "kopf.pdfua.an" : "kopf.pdfua.aus"), false);
      cell(w, "kopf.auszuege", Texts.get(p.textExcerpts() ? "kopf.auszuege.an" : "kopf.auszuege.aus"), false);
    }
    // Versionen: Doconform-Prüfstand und verapdf.
    String version = result.versions() != null && result.versions().pruefstand() != null
        ? result.versions().pruefstand() : Version.current();
    // A stored version takes precedence; without versions or a stored value the running
    // Version.current() is shown, the same rule HtmlReport uses for the footer.
    cell(w, "kopf.pruefstand", version, true);
    // Missing versions or a missing verapdf value give an empty cell.
    cell(w, "kopf.verapdf", result.versions() == null ? "" : nullToEmpty(result.versions().verapdf()), true);
    // Optik über volle Band-Breite (eigene Zeile).
    if (p != null) {
      // Only with parameters; null optics settings show the off text, otherwise OpticsRow.settings
      // formats pages, dpi and threshold.
      w.open("div", "role", "listitem", "class", "wide").el("span", Texts.get("kopf.optik"), "class", "l")
          .text(p.opticsSettings() == null ? Texts.get("kopf.optik.aus") : OpticsRow.settings(p.opticsSettings()))
          .close("div");
    }
    w.close("div");
  }

  /**
   * Label always from Texts; mono wraps the value in its own span, otherwise it is written as
   * plain text.
   */
  private static void cell(HtmlWriter w, String labelKey, String value, boolean mono) {
    w.open("div", "role", "listitem").el("span", Texts.get(labelKey), "class", "l");
    if (mono) {
      w.el("span", value, "class", "mono");
    } else {
      w.text(value);
    }
    w.close("div");
  }

  private static String nullToEmpty(String text) {
    return text == null ? "" : text;
  }
}
