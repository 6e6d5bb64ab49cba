/*
 * Looks up message texts for the guided setup by key, passing the key and its arguments to one
 * shared Messages instance.
 */
package de.cybelio.pruefstand.target.guided;

import de.cybelio.pruefstand.workspace.text.Messages;

/** Meldungstexte aus dem Bündel {@code de.cybelio.pruefstand.target.messages}. */
final class Texts {
  /**
   * Built once when the class loads and shared by every call.
   */
  private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.target.messages");

  private Texts() {}

  static String get(String key, Object... args) {
    return MESSAGES.get(key, args);
  }
}
