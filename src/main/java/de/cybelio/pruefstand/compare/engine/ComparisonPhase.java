package de.cybelio.pruefstand.compare.engine;

/**
 * Phase eines Abgleichs für die Fortschrittsmeldung über
 * {@link ComparisonObserver#progress(ComparisonPhase, int, int)}.
 */
public enum ComparisonPhase {
    /** Analyse und Vergleich der Dateien. */
    ANALYSIS("analyse"),
    /** Optischer Vergleich der Seiten. */
    OPTICS("optik");

    private final String id;

    ComparisonPhase(String id) {
        // The id is separate from the constant name, so renaming a constant leaves its id
        // unchanged.
        this.id = id;
    }

	public String id() {
		return id;
	}
}
