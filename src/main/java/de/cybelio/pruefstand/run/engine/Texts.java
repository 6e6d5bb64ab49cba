package de.cybelio.pruefstand.run.engine;

import de.cybelio.pruefstand.workspace.text.Messages;

import java.util.Locale;

/** Meldungen des Pakets {@code run.engine}. */
final class Texts {

  private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.run.messages");

  private Texts() {}

  static String get(String key, Object... args) {
    return MESSAGES.get(key, args);
  }

  /** Eine Zahl deutsch, mit Tausenderpunkten. */
  static String number(long value) {
    // Locale.GERMANY groups digits with dots, so 1234567 becomes "1.234.567".
    return String.format(Locale.GERMANY, "%,d", value);
  }
}
