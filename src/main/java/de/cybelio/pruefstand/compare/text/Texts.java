package de.cybelio.pruefstand.compare.text;

import de.cybelio.pruefstand.workspace.text.Messages;

/**
 * Meldungen des Vergleichs.
 *
 * <p>Meldungen aus dem Bundle {@code de.cybelio.pruefstand.compare.messages}.
 */
public final class Texts {

  /**
   * The bundle is loaded once, at class initialization, and shared by all callers.
   */
  private static final Messages MESSAGES =
      new Messages("de.cybelio.pruefstand.compare.messages");

  private Texts() {
  }

  /** Meldung zum Schlüssel, ggf. mit Platzhaltern. */
  public static String get(String key, Object... arguments) {
    return MESSAGES.get(key, arguments);
  }
}
