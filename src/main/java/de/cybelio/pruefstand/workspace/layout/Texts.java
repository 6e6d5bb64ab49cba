/*
 * Resolves message texts by key, filling in the given arguments through one shared Messages
 * instance; the class is package-private, so only this package uses it.
 */
package de.cybelio.pruefstand.workspace.layout;

import de.cybelio.pruefstand.workspace.text.Messages;

/** Zugriff auf die Meldungstexte des Arbeitsplatz-Moduls. */
final class Texts {

	private static final Messages MESSAGES =
			new Messages("de.cybelio.pruefstand.workspace.messages");

	private Texts() {
	}

	static String get(String key, Object... args) {
		return MESSAGES.get(key, args);
	}
}
