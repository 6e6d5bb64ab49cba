/*
 * Holds one run's figures and answers lookups by id: status counts come from the id's position in
 * ReportData.STATUS_ORDER, and category counts come from the summary's map.
 */
package de.cybelio.pruefstand.report.shortreport;

import de.cybelio.pruefstand.compare.model.Quota;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceSummary;

import java.util.Map;

/** Kennzahlen je Lauf. */
record RunFigures(Source source, SourceSummary summary, int present, int[] pairStatus, int opticsDiffer,
		int opticsCompared, int deviating, Quota quota) {

	/** Kürzel des Laufs. */
	String letter() {
		return source.abbreviation();
	}

	boolean reference() {
		return source.isReference();
	}

	int status(String id) {
		int index = ReportData.STATUS_ORDER.indexOf(id);
		// An id outside STATUS_ORDER yields 0, so pairStatus must be indexed in that same order.
		return index < 0 ? 0 : pairStatus[index];
	}

	int category(String id) {
		Map<String, Integer> categories = summary == null ? Map.of() : summary.categories();
		return categories.getOrDefault(id, 0);
	}
}
