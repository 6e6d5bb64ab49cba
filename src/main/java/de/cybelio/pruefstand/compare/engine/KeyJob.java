/*
 * Builds the comparison row for one file key across all run sources. call first analyzes each
 * source's entry for the key, keeping entries and results in source order, so index 0 is the
 * reference. It then pairs each later source with the reference, compares the two only when both
 * files are present, assigns a pair status, and derives the file status from all pair statuses.
 * Cancellation is checked between sources and after the analyses, and a cancelled job returns null
 * rather than a partial row. A failed analysis is captured in its Side instead of being thrown, so
 * one bad file does not stop the row.
 */
package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.analysis.AnalysisOptions;
import de.cybelio.pruefstand.analysis.AnalyzedFile;
import de.cybelio.pruefstand.analysis.FileMetrics;
import de.cybelio.pruefstand.compare.Tolerances;
import de.cybelio.pruefstand.compare.input.SourceEntry;
import de.cybelio.pruefstand.compare.model.FileEntry;
import de.cybelio.pruefstand.compare.model.SourceFile;
import de.cybelio.pruefstand.compare.rules.Difference;
import de.cybelio.pruefstand.compare.rules.DifferenceRules;
import de.cybelio.pruefstand.compare.rules.PairComparison;
import de.cybelio.pruefstand.compare.rules.TextResult;
import de.cybelio.pruefstand.compare.status.PairStatus;
import de.cybelio.pruefstand.compare.status.StatusRules;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Ein Schlüssel des Abgleichs: analysiert die Datei jeder Quelle einmal, vergleicht jede
 * Vergleichsquelle mit der Referenz (Quelle 0) und baut daraus die Dateizeile.
 */
final class KeyJob implements Callable<FileEntry> {

	/**
	 * The key under which each source's file index holds this file.
	 */
	private final String key;
	private final List<RunSource> sources;
	private final AnalysisOptions options;
	private final Tolerances tolerances;
	/**
	 * Passed to DifferenceRules.compare along with the tolerances.
	 */
	private final boolean excerpts;
	private final LinkBuilder links;
	private final Cancellation cancel;

	KeyJob(String key, List<RunSource> sources, AnalysisOptions options, Tolerances tolerances, boolean excerpts,
			LinkBuilder links, Cancellation cancel) {
		this.key = key;
		this.sources = sources;
		this.options = options;
		this.tolerances = tolerances;
		this.excerpts = excerpts;
		this.links = links;
		this.cancel = cancel;
	}

	/** Die Dateizeile, oder {@code null} bei Abbruch. */
	@Override
	public FileEntry call() {
		// Both lists are filled in step with sources, so index i always refers to the same source
		// in all three.
		List<SourceEntry> entries = new ArrayList<>();
		List<Side> sides = new ArrayList<>();
		for (RunSource source : sources) {
			if (cancel.requested()) {
				return null;
			}
			// A source without this key yields null; the null is kept so the indexes stay aligned,
			// and state later reports it as missing.
			SourceEntry entry = source.files().entries().get(key);
			entries.add(entry);
			sides.add(analyze(source, entry));
		}
		// An analysis cut short by a cancel request yields no row at all.
		if (cancel.requested()) {
			return null;
		}

		List<SourceFile> perSource = new ArrayList<>();
		List<PairStatus> statuses = new ArrayList<>();
		// The reference gets no status and no pair, so its differences list is empty and its text
		// counts stay null.
		perSource.add(sourceFile(0, entries.get(0), sides.get(0), null, null));
		for (int i = 1; i < sources.size(); i++) {
			// The rules run only when both sides are present; otherwise the status follows from the
			// entries alone.
			PairComparison pair = present(entries.get(0)) && present(entries.get(i))
					? compare(sides.get(0), sides.get(i))
					: null;
			// When either side is not present, the pair is null and StatusRules decides from the
			// two entries alone.
			PairStatus status = StatusRules.pairStatus(entries.get(0), entries.get(i), pair);
			statuses.add(status);
			perSource.add(sourceFile(i, entries.get(i), sides.get(i), status, pair));
		}
		// The row's file status combines the pair statuses of all comparison sources.
		return new FileEntry(path(entries), key, StatusRules.fileStatus(statuses).id(), perSource);
	}

	/** Analysiert die Datei einer Quelle, sofern sie eindeutig vorliegt; Dauern aus der Vorgangstabelle. */
	private Side analyze(RunSource source, SourceEntry entry) {
		// Missing, failed and ambiguous entries are not analyzed; such a Side has no message, so
		// sourceFile falls back to the entry's own message.
		if (!present(entry)) {
			return new Side(null, null, false, null);
		}
		AnalyzedFile analyzed;
		try {
			analyzed = source.analyzer().analyze(entry.file(), options);
		} catch (RuntimeException e) {
			// Only this side is lost; the pair then counts as not evaluable.
			return new Side(null, null, false, ErrorChain.of(e));
		}
		FileMetrics metrics = analyzed.metrics();
		// Recorded durations for this key replace the duration fields of the metrics with their
		// median and count; without recorded durations the analyzed metrics stay as they are, and
		// null metrics are never touched.
		if (metrics != null) {
			metrics = source.durations().forKey(key)
					.map(d -> analyzed.metrics().withDuration(d.medianSeconds(), d.count()))
					.orElse(metrics);
		}
		return new Side(metrics, analyzed.text(), analyzed.textTruncated(), null);
	}

	private PairComparison compare(Side reference, Side comparison) {
		// compare runs only when both entries are present, so null metrics here mean the analysis
		// of that side failed; the boolean names which side that was.
		if (reference.metrics() == null) {
			return DifferenceRules.failed(true, reference.message());
		}
		if (comparison.metrics() == null) {
			return DifferenceRules.failed(false, comparison.message());
		}
		PairComparison pair = DifferenceRules.compare(reference.metrics(), reference.text(), comparison.metrics(),
				comparison.text(), tolerances, excerpts);
		// A text dropped for its length leaves no text comparison, only the note.
		return reference.textTruncated() || comparison.textTruncated() ? DifferenceRules.textTooLong(pair) : pair;
	}

	private SourceFile sourceFile(int index, SourceEntry entry, Side side, PairStatus status, PairComparison pair) {
		TextResult text = pair == null ? null : pair.text();
		// The entry's message, for example why a file is failed or ambiguous, takes precedence
		// over an analysis error, and a missing entry carries no message.
		String message = entry == null ? null : entry.message() != null ? entry.message() : side.message();
		// The text counts are narrowed to int and stay null where no pair exists, so SourceFile
		// leaves them out of the JSON. Optics and assessment start as null here; SourceFile sets
		// them through withOptics and withAssessment.
		return new SourceFile(
				sources.get(index).abbreviation(),
				state(entry),
				entry == null ? null : entry.relativePath(),
				entry == null ? null : links.file(entry.file()),
				message,
				side.metrics(),
				status == null ? null : status.id(),
				pair == null ? List.of() : pair.differences().stream().map(Difference::entry).toList(),
				text == null ? null : (int) text.missingCount(),
				text == null ? null : (int) text.newCount(),
				text == null ? null : text.missingSamples(),
				text == null ? null : text.newSamples(),
				null,
				null);
	}

	private static String state(SourceEntry entry) {
		if (entry == null) {
			return SourceFile.MISSING;
		}
		// A switch expression over the enum without a default must cover every state, so adding a
		// state to SourceEntry.State fails compilation until it is mapped here.
		return switch (entry.state()) {
			case PRESENT -> SourceFile.PRESENT;
			case FAILED -> SourceFile.FAILED;
			case AMBIGUOUS -> SourceFile.AMBIGUOUS;
		};
	}

	private static boolean present(SourceEntry entry) {
		// Only PRESENT counts, so failed and ambiguous files are neither analyzed nor compared.
		return entry != null && entry.state() == SourceEntry.State.PRESENT;
	}

	/** Der Pfad der Zeile: der relative Pfad der ersten Quelle, die die Datei führt. */
	private static String path(List<SourceEntry> entries) {
		// Null entries are skipped: if the reference lacks the file and source B has "a/x.pdf",
		// the row path is "a/x.pdf"; with no entry at all the path is null.
		return entries.stream().filter(e -> e != null).map(SourceEntry::relativePath).findFirst().orElse(null);
	}

	/** Das Analyseergebnis einer Seite; {@code message} nennt, warum keine Messwerte vorliegen. */
	private record Side(FileMetrics metrics, String text, boolean textTruncated, String message) {
	}
}
