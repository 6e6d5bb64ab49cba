package de.cybelio.pruefstand.figures.conformance;

/**
 * Eine Neubewertung ist nicht zulässig.
 *
 * <p>Die Meldung ist ein fertiger Anwendertext.
 */
public final class EvaluationRejectedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is shown as is and no cause is attached.
	 */
	public EvaluationRejectedException(String message) {
		super(message);
	}
}
