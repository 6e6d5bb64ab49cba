package de.cybelio.pruefstand.corpus.text;

import de.cybelio.pruefstand.workspace.text.Messages;

/**
 * Zugriff auf die Meldungstexte von {@code de.cybelio.pruefstand.corpus}.
 */
public final class Texts {

  /**
   * This is the bundle base name, and every key passed to get is looked up in it.
   */
  private static final Messages MESSAGES =
      new Messages("de.cybelio.pruefstand.corpus.messages");

  private Texts() {
  }

  /**
   * Formatierter Meldungstext zum Schlüssel; {@code args} belegen die Platzhalter des Musters.
   */
  public static String get(String key, Object... args) {
    return MESSAGES.get(key, args);
  }
}
