package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.compare.model.FileEntry;

/**
 * Zählt den Fortschritt eines Abgleichs getrennt nach Analyse- und Optikphase und meldet ihn dem
 * Beobachter.
 */
final class ComparisonProgress {

	private final int total;

	private final ComparisonObserver observer;

	/** Wie viele der {@link #total} Dateien analysiert und verglichen sind. */
	private int done;

	/** Zahl der Dateien in der Optikphase. */
	private int opticsTotal;

	private int opticsDone;

	ComparisonProgress(int total, ComparisonObserver observer) {
		this.total = total;
		this.observer = observer;
	}

	int total() {
		return total;
	}

	/**
	 * Synchronized so concurrent workers count each file once and observers see done values rising
	 * one by one.
	 */
	synchronized void advance(int index, FileEntry entry) {
		done++;
		observer.fileCompared(index, entry);
		observer.progress(ComparisonPhase.ANALYSIS, done, total);
	}

	synchronized int done() {
		return done;
	}

	/** Beginnt die Optikphase mit {@code files} Dateien. */
	synchronized void startOptics(int files) {
		// Resets the optics count. For example, startOptics(5) reports 0 of 5 before any file is
		// done.
		opticsTotal = files;
		opticsDone = 0;
		observer.progress(ComparisonPhase.OPTICS, 0, files);
	}

	synchronized void advanceOptics() {
		opticsDone++;
		observer.progress(ComparisonPhase.OPTICS, opticsDone, opticsTotal);
	}
}
