package de.cybelio.pruefstand.report.html;

import de.cybelio.pruefstand.compare.model.Percent;
import de.cybelio.pruefstand.report.text.Texts;
import de.cybelio.pruefstand.workspace.format.RunReport;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Zahlen- und Zeitformate für Anzeige und Berichte (deutsche Schreibweise, echtes
 * Minuszeichen vor negativen Prozentänderungen).
 */
public final class Format {

  private static final DecimalFormatSymbols GERMAN = DecimalFormatSymbols.getInstance(Locale.GERMAN);
  private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
  private static final char MINUS = '−'; // Minuszeichen, kein Bindestrich

  private Format() {}

  /** Ganze Zahl mit Tausendertrennung in deutscher Schreibweise (z. B. für KB-Werte). */
  public static String count(long value) {
    // DecimalFormat is not thread-safe, so each call builds its own instance and only the symbols
    // are shared.
    return new DecimalFormat("#,##0", GERMAN).format(value);
  }

  /** Prozentanteil mit einer Nachkommastelle oder der Leerwert-Anzeige bei fehlender Basis. */
  public static String share(long part, long base) {
    // A null from Percent.of yields the empty-value text instead of a number.
    Double share = Percent.of(part, base);
    return share == null ? Texts.get("wert.leer") : one(share) + " %";
  }

  /** Mit einer Nachkommastelle in deutscher Schreibweise. */
  public static String one(double value) {
    return new DecimalFormat("#,##0.0", GERMAN).format(value);
  }

  /** Kilobyte mit Tausendertrennung in deutscher Schreibweise, ohne Einheit. */
  public static String kb(long bytes) {
    // Rounds half up: 512 bytes give 1, 511 give 0.
    return count(Math.round(bytes / 1024.0));
  }

  /** Lesbare Größe: {@code 412 KB}, ab 1 MB dann {@code 1,3 MB}. */
  public static String size(long bytes) {
    // The boundary is 1 MiB (1048576 bytes); 1048575 bytes still print "1.024 KB".
    if (bytes < 1024 * 1024) {
      return kb(bytes) + " KB";
    }
    // Example: 1363149 bytes give "1,3 MB".
    return one(bytes / (1024.0 * 1024.0)) + " MB";
  }

  /** Zahl mit ein bis zwei Nachkommastellen, mit Komma als Dezimaltrennzeichen (z. B. für %-Zeilen). */
  public static String share(double value) {
    // One or two decimals, HALF_EVEN rounding: 12.0 gives "12,0", 1.234 gives "1,23". Not the same
    // as share(long, long).
    return new DecimalFormat("#,##0.0#", GERMAN).format(value);
  }

  /** Worttext für die Abgleichsreihenfolge aus den Laufparametern. */
  public static String order(RunReport.Parameters parameters) {
    // Null parameters fall through to name order.
    String order = parameters == null ? null : parameters.order();
    if ("gemischt".equals(order)) {
      return parameters.seed() == null
          ? Texts.get("reihenfolge.gemischt")
          : Texts.get("reihenfolge.gemischt.seed", String.valueOf(parameters.seed()));
    }
    // Any order other than "gemischt" or "liste", including null, is shown as name order.
    return Texts.get("liste".equals(order) ? "reihenfolge.liste" : "reihenfolge.name");
  }

  /** Prozentänderung: positiv mit „+", negativ mit „−" (Minuszeichen), Null ohne Vorzeichen. */
  public static String signed(double percent) {
    // Math.abs leaves the sign to MINUS or "+", so DecimalFormat's own hyphen never appears.
    String value = one(Math.abs(percent));
    // The check runs on the rounded text, not on percent, so -0.04 also prints "0,0" without a
    // sign instead of "−0,0"; -0.3 prints "−0,3".
    if ("0,0".equals(value)) { // Null ohne Vorzeichen
      return value;
    }
    return percent < 0 ? MINUS + value : "+" + value;
  }

  /** Dauer in Sekunden mit einer Nachkommastelle, z. B. {@code 12,3 s}. */
  public static String seconds(double value) {
    return one(value) + " s";
  }

  /**
   * Dauer lesbar: unter einer Minute in Sekunden, ab einer Minute im Uhrformat (z. B. {@code 2:55 min}),
   * ab einer Stunde mit Stunden (z. B. {@code 1:02:03 h}).
   */
  public static String duration(double seconds) {
    // The unit is chosen after rounding to whole seconds: 59.6 becomes "1:00 min", while 59.4
    // stays "59,4 s" from the unrounded value.
    long total = Math.round(seconds);
    if (total >= 3_600) {
      // Example: 3723 s gives "1:02:03 h".
      return String.format(Locale.GERMAN, "%d:%02d:%02d h", total / 3_600, (total % 3_600) / 60, total % 60);
    }
    if (total >= 60) {
      return String.format(Locale.GERMAN, "%d:%02d min", total / 60, total % 60);
    }
    return seconds(seconds);
  }

  public static String dateTime(OffsetDateTime time) {
    // Formats in the value's own offset, without conversion; null gives an empty string.
    return time == null ? "" : DATE_TIME.format(time);
  }

  /**
   * Lesbarer Zeitraum: am selben Tag Datum und Zeitbereich ({@code TT.MM.JJJJ HH:mm–HH:mm});
   * über Mitternacht das volle Datum-Zeit-Paar. Fehlt das Ende, nur der Beginn.
   */
  public static String period(OffsetDateTime start, OffsetDateTime end) {
    if (start == null) {
      return "";
    }
    if (end == null) {
      return dateTime(start);
    }
    // "Same day" compares each value's local date in its own offset.
    if (start.toLocalDate().equals(end.toLocalDate())) {
      // Same day uses an unspaced dash; the multi-day form uses a spaced one.
      return DATE.format(start) + " " + TIME.format(start) + "–" + TIME.format(end);
    }
    return dateTime(start) + " – " + dateTime(end);
  }
}
