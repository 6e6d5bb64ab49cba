/*
 * Formats keyed messages with arguments for the run.plan package, using the shared run message
 * bundle.
 */
package de.cybelio.pruefstand.run.plan;

import de.cybelio.pruefstand.workspace.text.Messages;

/** Meldungen des Pakets {@code run.plan}. */
final class Texts {

  private static final Messages MESSAGES = new Messages("de.cybelio.pruefstand.run.messages");

  private Texts() {}

  static String get(String key, Object... args) {
    return MESSAGES.get(key, args);
  }
}
