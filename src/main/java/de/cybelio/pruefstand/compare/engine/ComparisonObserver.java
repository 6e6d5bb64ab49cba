package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.FileEntry;

/**
 * Beobachtet einen Abgleich von {@link ComparisonEngine#run}. Die Aufrufe kommen aus den
 * Arbeits-Threads des Abgleichs; wer sie blockiert, hält den Abgleich auf.
 */
public interface ComparisonObserver {

	/** Die Datei an Position {@code index} ist fertig verglichen. */
	default void fileCompared(int index, FileEntry entry) {
	}

	/** Fortschritt der Analysephase. */
	default void progress(int done, int total) {
	}

	/** Fortschritt je Phase; die Analysephase wird an {@link #progress(int, int)} weitergereicht. */
	default void progress(ComparisonPhase phase, int done, int total) {
		// Only analysis progress is forwarded, so optics progress is dropped unless this method is
		// overridden. Calls arrive while ComparisonProgress holds its lock, so a slow observer
		// delays the other workers.
		if (phase == ComparisonPhase.ANALYSIS)
		{
			this.progress(done, total);
		}
	}

	/** Der Abgleich ist abgeschlossen. */
	default void finished(ComparisonResult result) {
	}

	/**
	 * Der Abgleich ist fehlgeschlagen.
	 *
	 * @param details die Fehlerkette als Text
	 */
	default void failed(String details) {
	}

	/** Beobachter, der nichts tut. */
	ComparisonObserver NONE = new ComparisonObserver() {
	};
}
