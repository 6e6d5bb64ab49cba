/*
 * Lifecycle states of a run, each with a short code string.
 */
package de.cybelio.pruefstand.run.engine;

public enum RunState {

	RUNNING("laeuft"), FINISHED("beendet"), ABORTED("abgebrochen");

	private final String code;

	RunState(String code) {
		this.code = code;
	}

	public String code() {
		return code;
	}
}
