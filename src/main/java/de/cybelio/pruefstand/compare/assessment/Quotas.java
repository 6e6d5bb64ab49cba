package de.cybelio.pruefstand.compare.assessment;

import de.cybelio.pruefstand.compare.model.ComparisonResult;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.Percent;
import de.cybelio.pruefstand.compare.model.Quota;
import de.cybelio.pruefstand.compare.model.Source;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.compare.status.PairStatus;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reine Quotenberechnung je Quelle gegen einen gelesenen Bewertungsbestand. */
final class Quotas {

	private Quotas() {
	}

	/** Die Quoten je Quelle, nach Kürzel; die Referenz kommt nicht vor. */
	static Map<String, Quota> compute(ComparisonResult result, List<AssessmentEntry> entries,
			boolean identicalAsEquivalent) {
		var index = new ResultIndex(result);
		// Bei doppelten Schlüsseln gilt der spätere Eintrag.
		Map<String, AssessmentEntry> byKey = new LinkedHashMap<>();
		for (var entry : entries) {
			var key = ResultIndex.entryKey(entry.path(), entry.sourceId());
			// Entries without a path or source id have no key and are ignored.
			if (key != null) {
				byKey.put(key, entry);
			}
		}
		Map<String, Quota> out = new LinkedHashMap<>();
		for (var source : result.sources()) {
			if (!source.isReference()) {
				out.put(source.abbreviation(), quota(result, index, source, byKey, identicalAsEquivalent));
			}
		}
		return out;
	}

	/**
	 * Die Quote einer Quelle. Paare ohne Zustand zählen nicht; identische Paare zählen nur, wenn sie
	 * als gleichwertig gelten, und veraltete Bewertungen gelten als unbewertet.
	 */
	private static Quota quota(ComparisonResult result, ResultIndex index, Source source,
			Map<String, AssessmentEntry> byKey, boolean identicalAsEquivalent) {
		// Indexed by Verdict ordinal and sized for the four verdicts counted below; a further
		// Verdict constant would need a larger array.
		int[] tally = new int[4];
		int assessed = 0;
		int unassessed = 0;
		int identical = 0;
		for (var file : result.files()) {
			var pair = index.sourceFile(file, source).orElse(null);
			if (pair == null || pair.pairStatus() == null) {
				continue; // kein bewertbares Paar
			}
			// Identical pairs are never counted as assessed or unassessed, only optionally as
			// identical.
			if (PairStatus.IDENTICAL.id().equals(pair.pairStatus())) {
				if (identicalAsEquivalent) {
					identical++; // zählt als „gut“
				}
				continue;
			}
			var entry = byKey.get(ResultIndex.entryKey(file.path(), source.sourceId()));
			// A stale entry counts as unassessed even when it has a verdict.
			var verdict = entry == null || index.stale(entry) ? null : entry.verdictValue();
			if (verdict == null) {
				unassessed++;
			} else {
				assessed++;
				tally[verdict.ordinal()]++;
			}
		}
		// For example, 3 better, 1 equivalent, 2 worse and 4 identical counted as equivalent give
		// good 4 of 6 assessed, and 8 of 10 with the identical pairs included.
		int good = tally[Verdict.BETTER.ordinal()] + tally[Verdict.EQUIVALENT.ordinal()];
		return new Quota(assessed, unassessed, tally[Verdict.BETTER.ordinal()],
				tally[Verdict.EQUIVALENT.ordinal()], tally[Verdict.WORSE.ordinal()],
				tally[Verdict.UNUSABLE.ordinal()], good, Percent.of(good, assessed),
				identical, Percent.of(good + identical, assessed + identical));
	}
}
