/*
 * Renders a comparison result into one HTML document, either written atomically to a file or
 * returned as a string. Both entry points feed the same private render, which writes the head with
 * style, icons and script marker, then the bar, the sheet sections in a fixed order and the
 * footer. At the end come a JSON config block and the inline script; the script takes labels,
 * status styles, storage key and default selection from that block. The config block is written
 * before the script, so it already exists in the document when the script runs.
 */
package de.cybelio.pruefstand.report.html;

import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.report.text.Texts;
import de.cybelio.pruefstand.workspace.Version;
import de.cybelio.pruefstand.workspace.io.AtomicFiles;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Erzeugt den Abgleichsbericht als eine einzige, selbstenthaltene HTML-Datei.
 * Alles Lokalisierte liegt im Bericht vor; das begleitende Skript bringt keinen Text
 * mit, sondern bekommt Bezeichnungen und Zustände aus dem JSON-Block {@code report-config}.
 */
public final class HtmlReport {

  /** Speicherschlüssel für ausgeblendete Einträge. */
  public static final String STORAGE_KEY = "DoconformPruefstand.ausgeblendet";

  private HtmlReport() {}

  /** Berichtsdatei als UTF-8-mit-BOM, atomar geschrieben. */
  public static void write(ComparisonResult result, Path file) throws IOException {
    // The BOM bytes go straight onto the raw stream before the UTF-8 writer wraps it, so they
    // precede all text.
    AtomicFiles.write(file, (OutputStream out) -> {
      out.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
      // Closing the writer at the end of the block flushes the buffered HTML into out while still
      // inside the callback.
      try (var writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
        render(result, new HtmlWriter(writer));
      } catch (UncheckedIOException e) {
        throw e.getCause();
      }
    });
  }

  /** Rendert als String, ohne Datei. */
  public static String render(ComparisonResult result) {
    // A StringWriter keeps everything in memory, so this path needs no file and no BOM.
    var out = new StringWriter();
    render(result, new HtmlWriter(out));
    return out.toString();
  }

  /**
   * Order of calls is the order in the document; moving a section call moves it on the page.
   */
  private static void render(ComparisonResult result, HtmlWriter w) {
    String title = Texts.get("bericht.titel") + " – " + result.id();
    w.raw("<!DOCTYPE html>\n<html lang=\"de\"><head><meta charset=\"utf-8\">");
    w.raw("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
    w.raw("<meta name=\"color-scheme\" content=\"light dark\">");
    w.raw(Assets.scriptMarker(Assets.inlineScript()));
    w.el("title", title);
    w.open("style").raw(Assets.style()).close("style");
    w.raw("</head><body>\n").raw(Assets.icons()).raw("\n<div class=\"page\">\n");

    HeadSection.writeBar(w, result);
    w.open("main").open("article", "class", "sheet");
    HeadSection.write(w, result);
    RunsSection.write(w, result);
    SummarySection.write(w, result);
    new FileTable(result).write(w);
    w.close("article").close("main");

    w.open("footer", "class", "foot");
    // Without an assessment the span is still written, just empty.
    w.open("span").text(result.assessment() != null ? Texts.get("bericht.fuss.bewertung") : "").close("span");
    w.el("span", Texts.get("bericht.fuss.erstellt", footerVersion(result)));
    w.close("footer").close("div");

    // forScript escapes every < so text inside the JSON cannot end the script element early.
    w.open("script", "type", "application/json", "id", "report-config")
        .raw(Json.forScript(config())).close("script");
    w.open("script").raw(Assets.inlineScript()).close("script");
    w.raw("</body></html>\n");
  }

  /**
   * Same fallback as the head band: stored version first, otherwise Version.current().
   */
  private static String footerVersion(ComparisonResult result) {
    return result.versions() != null && result.versions().pruefstand() != null
        ? result.versions().pruefstand() : Version.current();
  }

  /** Zustände aus dem {@link StatusStyle}-Modell und die Texte für das Skript. */
  private static Map<String, Object> config() {
    // LinkedHashMap keeps the enum order of StatusStyle.values() in the JSON output.
    Map<String, Object> statuses = new LinkedHashMap<>();
    for (StatusStyle style : StatusStyle.values()) {
      statuses.put(style.id(), Map.of("label", style.label(), "icon", style.icon(),
          "cls", style.stateClass(), "group", style.groupClass()));
    }
    Map<String, Object> text = new LinkedHashMap<>();
    text.put("shown", Texts.get("skript.gezeigt"));
    text.put("shownOne", Texts.get("skript.gezeigt.eine"));
    text.put("tableLabel", Texts.get("dateien.tabelle"));
    // The placeholders {col}, {dir} and {key} are passed in literally, so the script receives them
    // unfilled and can substitute its own values.
    text.put("tableSorted", Texts.get("dateien.tabelle.sortiert", "{col}", "{dir}"));
    text.put("asc", Texts.get("dateien.sortiert.auf"));
    text.put("desc", Texts.get("dateien.sortiert.ab"));
    text.put("hiddenNote", Texts.get("skript.ausgeblendet"));
    text.put("restore", Texts.get("ausgeblendet.wieder", "{key}"));
    text.put("restoreTitle", Texts.get("ausgeblendet.wieder.titel"));
    text.put("diff", Texts.get("detail.abweichend"));
    text.put("diffHidden", Texts.get("detail.ausgeblendet"));

    // Keys here are the names the script reads; renaming one breaks the script side.
    Map<String, Object> config = new LinkedHashMap<>();
    config.put("storageKey", STORAGE_KEY);
    config.put("defaultOn", FileTable.DEFAULT_ON);
    config.put("statuses", statuses);
    config.put("text", text);
    return config;
  }
}
