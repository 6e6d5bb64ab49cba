package de.cybelio.pruefstand.figures.conformance;

import de.cybelio.pruefstand.analysis.verapdf.PdfaLevel;
import de.cybelio.pruefstand.workspace.format.KeyFigures;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Verdichtet die Ergebnisse einer Neubewertung zu {@link KeyFigures.Counts}-Blöcken: Gesamt, je {@link FormatGroup} und je Endung innerhalb der Gruppe.
 */
final class ConformanceTally {

	/** Reihenfolge der Stufen innerhalb einer Verteilung: erreichte PDF/A-Stufen aufsteigend, dahinter „kein PDF/A“. */
	private static final Comparator<String> LEVEL_ORDER =
			Comparator.comparingInt(ConformanceTally::rank).thenComparing(Comparator.naturalOrder());

	/**
	 * Decides whether target counts are reported as numbers or as null.
	 */
	private final boolean withTarget;
	private final Counter total = new Counter();
	/**
	 * EnumMap keeps groups in declaration order; only groups that occurred appear.
	 */
	private final Map<FormatGroup, Counter> groups = new EnumMap<>(FormatGroup.class);
	/**
	 * TreeMap lists the extensions of a group alphabetically.
	 */
	private final Map<FormatGroup, Map<String, Counter>> extensions = new EnumMap<>(FormatGroup.class);

	/**
	 * @param withTarget ob eine Soll-Stufe festgelegt war; sonst bleibt die Soll-Zahl {@code null}
	 */
	ConformanceTally(boolean withTarget) {
		this.withTarget = withTarget;
	}

	void add(FileOutcome outcome) {
		total.add(outcome);
		groups.computeIfAbsent(outcome.group(), g -> new Counter()).add(outcome);
		extensions.computeIfAbsent(outcome.group(), g -> new TreeMap<>())
				.computeIfAbsent(outcome.extension(), e -> new Counter()).add(outcome);
	}

	KeyFigures.Counts total() {
		return new KeyFigures.Counts(total.files, total.converted, total.pdf, total.valid, total.claimedInvalid, total.unverifiable,
				target(total), ordered(total.levels));
	}

	List<KeyFigures.GroupCounts> groups() {
		var out = new ArrayList<KeyFigures.GroupCounts>();
		groups.forEach((group, n) -> out.add(new KeyFigures.GroupCounts(group.code(), n.files, n.converted, n.pdf,
				n.valid, n.claimedInvalid, n.unverifiable, target(n), ordered(n.levels), extensions(group))));
		return out;
	}

	private List<KeyFigures.ExtensionCounts> extensions(FormatGroup group) {
		var out = new ArrayList<KeyFigures.ExtensionCounts>();
		// Never null here, because add fills groups and extensions for the same group together.
		extensions.get(group).forEach((extension, n) -> out.add(new KeyFigures.ExtensionCounts(extension, n.files,
				n.converted, n.pdf, n.valid, n.claimedInvalid, n.unverifiable, target(n), ordered(n.levels))));
		return out;
	}

	private Long target(Counter n) {
		// Without a target the count is null, not 0, so it cannot be read as no file meeting the
		// target.
		return withTarget ? n.atLeastTarget : null;
	}

	/** Stufen sortiert ausgeben: aufsteigend mit „kein PDF/A“ zuletzt, statt zufälliger Hash-Reihenfolge. */
	static Map<String, Long> ordered(Map<String, Long> levels) {
		var out = new LinkedHashMap<String, Long>();
		levels.keySet().stream().sorted(LEVEL_ORDER).forEach(level -> out.put(level, levels.get(level)));
		return out;
	}

	/** Erreichte Stufen nach ihrer Aufzählungsreihenfolge, unbekannte Texte danach, {@link FileOutcome#NO_PDFA} zuletzt. */
	private static int rank(String level) {
		// Known levels rank by enum ordinal, unknown texts just before NO_PDFA, NO_PDFA last;
		// equal ranks fall back to natural string order.
		if (FileOutcome.NO_PDFA.equals(level)) {
			return Integer.MAX_VALUE;
		}
		return PdfaLevel.parse(level).map(Enum::ordinal).orElse(Integer.MAX_VALUE - 1);
	}

	/** Rohzählung des Gesamtbestands, einer Gruppe oder einer Endung. */
	private static final class Counter {
		/**
		 * Booleans of one outcome are counted independently, so claimedInvalid, valid and
		 * unverifiable may overlap.
		 */
		long files, converted, pdf, valid, claimedInvalid, unverifiable, atLeastTarget;
		final Map<String, Long> levels = new HashMap<>();

		void add(FileOutcome outcome) {
			files++;
			converted += outcome.converted() ? 1 : 0;
			pdf += outcome.pdf() ? 1 : 0;
			valid += outcome.valid() ? 1 : 0;
			claimedInvalid += outcome.claimedInvalid() ? 1 : 0;
			unverifiable += outcome.unverifiable() ? 1 : 0;
			atLeastTarget += outcome.atLeastTarget() ? 1 : 0;
			// Files without a result have a null level and are left out, so the distribution can
			// sum to fewer than files.
			if (outcome.level() != null) {
				levels.merge(outcome.level(), 1L, Long::sum);
			}
		}
	}
}
