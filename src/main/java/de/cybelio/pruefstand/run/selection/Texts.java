/*
 * Looks up the selection's texts by key through one shared Messages instance, passing the
 * arguments straight through.
 */
package de.cybelio.pruefstand.run.selection;

import de.cybelio.pruefstand.workspace.text.Messages;

/** Texte der Auswahl aus der Sprachdatei. */
final class Texts {

  private static final Messages MESSAGES =
      new Messages("de.cybelio.pruefstand.run.messages");

  private Texts() {
  }

  static String get(String key, Object... args) {
    return MESSAGES.get(key, args);
  }
}
