package de.cybelio.pruefstand.figures.conformance;

/**
 * Fortschritt der Neubewertung eines Laufs.
 *
 * <p>Die Meldungen kommen aus Hintergrund-Threads; wer eine Anzeige anfasst, muss selbst auf den passenden Thread wechseln.
 */
@FunctionalInterface
public interface ConformanceProgress {
	/**
	 * Ignores done counts and, through the default method, failures as well.
	 */
	ConformanceProgress NONE = (done, total) -> {
	};

	/**
	 * Eine Datei des Laufs wurde geprüft.
	 */
	void fileDone(int done, int total);

	/**
	 * Eine Datei war nicht prüfbar. Die Datei zählt trotzdem als konvertiert.
	 */
	default void fileFailed(String file, String message) {
	}
}
