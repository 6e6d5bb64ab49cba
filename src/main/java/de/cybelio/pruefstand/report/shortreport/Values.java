/*
 * Turns a source's run data and summary into the short display strings of the report's number
 * facts. Each method walks the nullable chain from Source to its RunData and then to parameters,
 * counters, response times, target or host, and returns DASH as soon as a link is missing. Numbers
 * are formatted through Format, and wordier values go through Texts templates. The private helpers
 * parameters and counters share the null check on the run, so callers need no call order.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.compare.model.RunData;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceSummary;
import de.cybelio.pruefstand.report.html.Format;
import de.cybelio.pruefstand.report.text.Texts;
import de.cybelio.pruefstand.workspace.HostInfo;
import de.cybelio.pruefstand.workspace.format.RunReport;

import java.util.List;

/// Wertbildung für die kurzen Zahlenfakten: fehlt ein Wert, steht dort der Leerwert [#DASH].
final class Values {

  /**
   * Read once when the class loads and shared by every method as the empty value; targetUrl and
   * letters return an empty string instead.
   */
  static final String DASH = Texts.get("wert.leer");

  private Values() {}

  static String label(Source s) {
    return blank(s.label()) ? DASH : s.label();
  }

  static String targetName(Source s) {
    RunData run = s.run();
    return run == null || run.target() == null || blank(run.target().name())
           ? DASH
           : run.target().name();
  }

  static String targetUrl(Source s) {
    RunData run = s.run();
    return run == null || run.target() == null || blank(run.target().url())
           ? ""
           : run.target().url();
  }

  static String folder(Source s) {
    var link = s.link();
    // A missing link or a "file:" link falls back to the local path, so only other links are shown
    // as they are; if the chosen text is blank the result is DASH.
    String shown = link == null || link.startsWith("file:") ? s.path() : link;
    return blank(shown) ? DASH : shown;
  }

  static String period(Source s) {
    RunData run = s.run();
    return run == null || run.start() == null ? DASH : Format.period(run.start(), run.end());
  }

  static String load(Source s) {
    var p = parameters(s);
    if (p == null) {
      return DASH;
    }
    // A run counts as time-bound only when it has zero iterations and a positive duration; zero
    // iterations with zero duration still takes the workers-and-iterations template, showing 0
    // iterations.
    return p.iterations() == 0 && p.duration() > 0
           ? Texts.get("laeufe.last.dauer", p.workers(), p.duration())
           : Texts.get("laeufe.last.wert", p.workers(), p.iterations());
  }

  static String workers(Source s) {
    var p = parameters(s);
    return p == null ? DASH : Format.count(p.workers());
  }

  static String iterations(Source s) {
    var p = parameters(s);
    if (p == null) {
      return DASH;
    }
    return p.iterations() == 0 && p.duration() > 0
           ? Texts.get("kurz.laeufe.dauer", p.duration())
           : Format.count(p.iterations());
  }

  static String order(Source s) {
    var p = parameters(s);
    return p == null ? DASH : Format.order(p);
  }

  static String jobs(Source s) {
    var c = counters(s);
    // Total jobs and converted jobs, joined by a middle dot; errors below uses the same form for
    // failed and timed-out jobs.
    return c == null ? DASH : Format.count(c.jobsTotal()) + " \u00b7 " + Format.count(c.converted());
  }

  static String errors(Source s) {
    var c = counters(s);
    return c == null
           ? DASH
           : Format.count(c.failed()) + " \u00b7 " + Format.count(c.timeouts());
  }

  static String responseTimes(Source s) {
    RunData run = s.run();
    RunData.ResponseTimes times = run == null ? null : run.responseTimes();
    // All three percentiles must be present; if any one is null, nothing is shown rather than a
    // partial triple.
    if (times == null || times.p50() == null || times.p95() == null || times.p99() == null) {
      return DASH;
    }
    return Format.one(times.p50()) + " / " + Format.one(times.p95()) + " / "
        + Format.one(times.p99()) + " s";
  }

  static String p95(Source s) {
    RunData run = s.run();
    RunData.ResponseTimes times = run == null ? null : run.responseTimes();
    return times == null || times.p95() == null
           ? DASH
           : Format.seconds(times.p95().doubleValue());
  }

  static String failed(Source s) {
    var c = counters(s);
    return c == null ? DASH : Format.count(c.failed());
  }

  static Double throughput(Source s) {
    RunData run = s.run();
    return run == null ? null : run.throughputPerHour();
  }

  static String throughputCount(Source s) {
    Double v = throughput(s);
    // The hourly throughput is rounded to a whole number before counting, so 1234.5 becomes 1235.
    return v == null ? DASH : Format.count(Math.round(v));
  }

  static String throughputText(Source s) {
    Double v = throughput(s);
    return v == null ? DASH : Texts.get("laeufe.durchsatz.wert", Format.count(Math.round(v)));
  }

  static String host(Source s) {
    RunData run = s.run();
    HostInfo host = run == null ? null : run.host();
    if (host == null) {
      return DASH;
    }
    // Memory is divided by 1024 three times and rounded to whole gibibytes, so 17179869184 bytes
    // gives 16.
    return Texts.get("laeufe.rechner.wert", host.operatingSystem(), host.cores(),
                     Format.count(Math.round(host.memoryBytes() / 1024.0 / 1024 / 1024)));
  }

  /// Die Größe einer Quelle; außerhalb der Referenz zusammen mit der Bezugsgröße, wenn es eine gibt.
  static String size(SourceSummary summary, boolean reference) {
    if (summary == null || summary.bytes() == null) {
      return DASH;
    }
    // The reference itself, or a source with no reference size, shows only its own size; otherwise
    // the template receives the reference size first and the own size second.
    if (reference || summary.referenceBytes() == null) {
      return Format.size(summary.bytes());
    }
    return Texts.get("zus.groesse.wert", Format.size(summary.referenceBytes()), Format.size(summary.bytes()));
  }

  /// Wie [#size], aber als „vorher → nachher", mit der Einheit nur einmal, wenn beide Größen dieselbe
  /// Einheit haben; sonst die volle Form.
  static String compactSize(SourceSummary summary, boolean reference) {
    String full = size(summary, reference);
    if (reference || summary == null || summary.bytes() == null || summary.referenceBytes() == null) {
      return full;
    }
    String before = Format.size(summary.referenceBytes());
    String after = Format.size(summary.bytes());
    // The unit is the text from the last space of the before value, space included; if Format.size
    // gave "1,2 MB" and "0,9 MB", the result would be "1,2 → 0,9 MB", while "1,2 MB" and "900 KB"
    // keep the full form.
    String unit = before.substring(before.lastIndexOf(' '));
    return after.endsWith(unit)
           ? before.substring(0, before.length() - unit.length()) + " → " + after
           : full;
  }

  /// Die Größenänderung in Prozent oder der Leerwert — die Referenz selbst hat keine.
  static String delta(SourceSummary summary, boolean reference) {
    return reference || summary == null || summary.deltaPercent() == null
           ? DASH
           : Format.signed(summary.deltaPercent()) + " %";
  }

  /// Die Zeit einer Zeile: Summe · Median, oder der Leerwert ohne Zeiten.
  static String duration(SourceSummary summary) {
    if (summary == null || summary.durationSum() == null) {
      return DASH;
    }
    // A sum without a median still shows the sum, with DASH after the dot in place of the median.
    return Format.duration(summary.durationSum()) + " \u00b7 "
        + (summary.durationMedian() == null
           ? DASH
           : Format.seconds(summary.durationMedian().doubleValue()));
  }

  /// Ein Anteil in Prozent mit einer Nachkommastelle.
  static String percent(Double value) {
    return value == null ? DASH : Format.one(value.doubleValue()) + " %";
  }

  /// Aufzählung mit Kommas und „und" vor dem letzten Eintrag.
  static String letters(List<String> letters) {
    // Two or more entries all but the last are joined with commas and passed with the last to the
    // template, so "A", "B", "C" become "A, B" and "C".
    if (letters.isEmpty()) {
      return "";
    }
    if (letters.size() == 1) {
      return letters.get(0);
    }
    String head = String.join(", ", letters.subList(0, letters.size() - 1));
    return Texts.get("kurz.und", head, letters.get(letters.size() - 1));
  }

  private static RunReport.Parameters parameters(Source s) {
    return s.run() == null ? null : s.run().parameters();
  }

  private static RunReport.Counters counters(Source s) {
    return s.run() == null ? null : s.run().counters();
  }

  private static boolean blank(String text) {
    return text == null || text.isBlank();
  }
}
