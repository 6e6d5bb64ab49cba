/*
 * Formats numbers and lists for rule texts with German symbols, which use a dot between thousands
 * and a comma before decimals. Each number method builds a fresh DecimalFormat from the shared
 * symbols. signedPercent builds on percent, and set builds on sequence.
 */
package de.cybelio.pruefstand.compare.rules;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/** Zahlen und Listen in den Texten der Regeln, in deutscher Schreibweise. */
final class Fmt {

  private static final DecimalFormatSymbols GERMAN = DecimalFormatSymbols.getInstance(Locale.GERMAN);

  /** Minuszeichen, kein Bindestrich. */
  private static final char MINUS = '\u2212';

  private Fmt() {}

  /** Ganze Zahl mit Tausendertrennung. */
  static String count(long value) {
    // DecimalFormat is not thread-safe, so each call builds its own instance.
    return new DecimalFormat("#,##0", GERMAN).format(value);
  }

  /** Bytes als ganze Kilobyte, ohne Einheit. */
  static String kb(long bytes) {
    // Divides as a double and rounds half up, so 1536 bytes (1.5) prints "2" and 511 bytes prints
    // "0".
    return count(Math.round(bytes / 1024.0));
  }

  /** Zahl mit höchstens einer Nachkommastelle, etwa eine Auflösung. */
  static String decimal(double value) {
    // The optional digit drops a zero fraction: 300.0 prints "300" and 1234.5 prints "1.234,5".
    return new DecimalFormat("#,##0.#", GERMAN).format(value);
  }

  /** Prozentwert mit einer Nachkommastelle, ohne Zeichen. */
  static String percent(double value) {
    return new DecimalFormat("#,##0.0", GERMAN).format(value);
  }

  /** Prozentänderung mit Vorzeichen: „+12,5“, „−3,0“; null ohne Vorzeichen. */
  static String signedPercent(double value) {
    String text = percent(Math.abs(value));
    // The sign follows the rounded text, so -0.04 prints "0,0" without a sign.
    if (text.equals(percent(0))) {
      return text;
    }
    return (value < 0 ? MINUS : '+') + text;
  }

  /** Flächenanteil mit ein bis zwei Nachkommastellen. */
  static String share(double value) {
    // At least one and at most two decimals: 12.0 prints "12,0" and 0.5 prints "0,5".
    return new DecimalFormat("#,##0.0#", GERMAN).format(value);
  }

  /** Die Werte in ihrer Reihenfolge, mit Komma getrennt; ohne Werte {@code none}. */
  static String sequence(List<String> values, String none) {
    return values.isEmpty() ? none : String.join(", ", values);
  }

  /** Die Werte als Menge: sortiert, ohne Doppelte; ohne Werte {@code none}. */
  static String set(List<String> values, String none) {
    // TreeSet sorts in natural String order (case-sensitive, uppercase first) and drops
    // duplicates, so ["b", "a", "b"] gives "a, b". A null element throws inside the TreeSet.
    return sequence(List.copyOf(new TreeSet<>(values)), none);
  }
}
